package com.melletix.k9.activity.misc;

/**
 * Marker interface for non-configuration instances.
 */
public interface NonConfigurationInstance {
}
