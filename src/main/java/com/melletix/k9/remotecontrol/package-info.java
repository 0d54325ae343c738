/**
 * Marks every type in this remote control package as deprecated.
 */
@Deprecated
package com.melletix.k9.remotecontrol;
