package com.melletix.k9.activity;

/**
 * What a batch action does with the chosen messages' folder.
 */
public enum FolderOperation {
    MOVE, COPY, ARCHIVE, DELETE, SPAM
}
