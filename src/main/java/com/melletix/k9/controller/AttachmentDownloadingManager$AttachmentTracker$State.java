package com.melletix.k9.controller;

/**
 * Where one attachment download stands.
 */
public enum AttachmentDownloadingManager$AttachmentTracker$State {
    PREPARING,
    DOWNLOADING,
    DOWNLOADING_INDETER,
    DOWNLOADED,
    FAILED
}
