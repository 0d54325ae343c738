package com.melletix.k9.helper;

/**
 * Told how far a long transfer has come.
 */
public interface ProgressCallback {

    void progressChanged(long totalCount, double actualSize);
}
