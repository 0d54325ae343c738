package com.melletix.k9.controller;

import com.melletix.k9.mail.IMessage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The attachment downloads of one account, each under the key of its message and file name, so a
 * view built again for the same attachment follows the download already running.
 */
public class AttachmentDownloadingManager {
    private final Map<String, AttachmentDownloadingManager$AttachmentTracker> trackers =
            new ConcurrentHashMap<String, AttachmentDownloadingManager$AttachmentTracker>();

    public static String buildTrackerKey(IMessage message, String fileName) {
        return message.getFolder().getName() + "/" + message.getUid() + "/" + fileName;
    }

    public AttachmentDownloadingManager$AttachmentTracker getTracker(String key) {
        return trackers.get(key);
    }

    public void putTracker(String key, AttachmentDownloadingManager$AttachmentTracker tracker) {
        trackers.put(key, tracker);
    }
}
