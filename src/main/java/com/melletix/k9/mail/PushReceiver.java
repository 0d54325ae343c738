/*
 * Declares the calls through which a pusher hands server changes to the app: folder syncs, items
 * arrived, changed or removed per folder, stored push state per folder name, errors, push status
 * and wake-lock extensions.
 */
package com.melletix.k9.mail;

import android.content.Context;

import com.melletix.k9.helper.power.TracingPowerManager.TracingWakeLock;

import java.util.List;

/**
 * Gets what a {@link Pusher} learns from the server.
 */
public interface PushReceiver {
    Context getContext();

    void syncFolder(Folder folder);

    void messagesArrived(Folder folder, List<? extends IItem> items);

    void messagesFlagsChanged(Folder folder, List<? extends IItem> items);

    void messagesRemoved(Folder folder, List<? extends IItem> items);

    String getPushState(String folderName);

    void pushError(String errorMessage, Exception e);

    void notifyPushStatus(String folderName, boolean enabled);

    void keepWakeLockAlive(TracingWakeLock wakeLock, long newTimeoutMillis);
}
