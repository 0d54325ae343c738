/*
 * Callbacks for per-message loading, a total count and per-folder progress, each carrying current
 * and maximum counts.
 */
package com.melletix.k9.controller;

import com.melletix.k9.mail.IMessage;

public interface MessageRetrievalListener {
    public void onMessageLoaded(IMessage message, int current, int maxCount);
    public void onCount(int maxCount);
    public void onFolderProgress(String folderName, int current, int maxCount);
}
