/*
 * Bridges push events for one account's Exchange calendar store to EasCalendarController. Pushed
 * arrivals, flag changes and removals all go to onCalendarsPushed, and the final flag is false
 * only for arrivals. syncFolder starts a background sync and blocks the caller until the listener
 * sees a folder rename or stats update, or until the timeout passes. Push state is read from the
 * matching folder in the account's local store, and push-status changes are fanned out to every
 * controller listener.
 */
package com.melletix.k9.controller;

import android.app.Application;
import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.helper.power.TracingPowerManager;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IItem;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.store.exchange.EasCalendarStore;
import com.melletix.k9.service.SleepService;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class EasCalendarControllerPushReceiver implements PushReceiver {
    final Account account;
    final Application application;
    final EasCalendarController controller;

    public EasCalendarControllerPushReceiver(Application application, Account account, EasCalendarController controller) {
        this.account = account;
        this.controller = controller;
        this.application = application;
    }

    @Override
    public Context getContext() {
        return application;
    }

    @Override
    public void syncFolder(final Folder folder) {
        MLog.info(MLog.getTag(this), "Error when processing syncFolder(" + folder.getName() + ")");
        // A count of one lets the first of either callback release the wait.
        final CountDownLatch latch = new CountDownLatch(1);
        MessagingListener listener = new MessagingListener() {
            @Override
            public void onFolderRenamed(Account account, String oldName, String newFolder) {
                latch.countDown();
            }

            @Override
            public void onFolderStatsUpdated(Account account, String folderName, int unreadMessageCount, int totalMessageCount) {
                latch.countDown();
            }
        };
        controller.synchronizeFolderInBackground(folder.getName(), listener, folder);
        MLog.info(MLog.getTag(this), "Error when processing syncFolder(" + folder.getName() + ") about to await latch release");
        try {
            // The boolean result is ignored, so a timeout and a release carry on the same way.
            latch.await(10 * 1000, CommandManager.TIMEOUT_UNIT);
            MLog.info(MLog.getTag(this), "Error when processing syncFolder(" + folder.getName() + ") got latch release");
        } catch (Exception e) {
            // An interrupt or other failure while waiting is logged and the method returns.
            MLog.error(MLog.getTag(this), "Interrupted while awaiting latch release: " + e.getMessage());
        }
    }

    @Override
    public void messagesArrived(Folder source, final List<? extends IItem> messages) {
        // The source must be an EasCalendarFolder or the cast throws, and the raw List passes the
        // items on unchecked.
        controller.onCalendarsPushed((EasCalendarStore.EasCalendarFolder)source, (List)messages, false);
    }

    @Override
    public void messagesFlagsChanged(Folder source, final List<? extends IItem> messages) {
        controller.onCalendarsPushed((EasCalendarStore.EasCalendarFolder)source, (List)messages, true);
    }

    @Override
    public void messagesRemoved(Folder folder, final List<? extends IItem> messages) {
        controller.onCalendarsPushed((EasCalendarStore.EasCalendarFolder)folder, (List)messages, true);
    }

    @Override
    public String getPushState(String folderName) {
        Folder folder = null;
        String pushState = null;
        // Any failure while reading is logged and null is returned.
        try {
            folder = account.getLocalStore().getFolder(folderName);
            folder.open(Folder.OpenMode.READ_WRITE);
            pushState = folder.getPushState();
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "Unable to get push state from account " + account.getDisplayName() + ", folder " + folderName + ": " + e.getMessage());
        } finally {
            // The folder is closed even when opening it failed, as long as getFolder returned one.
            if (folder != null) {
                folder.close();
            }
        }
        return pushState;
    }

    @Override
    public void pushError(String errorMessage, Exception e) {
        if (errorMessage == null && e != null) {
            e.getMessage();
        }
    }

    @Override
    public void notifyPushStatus(final String folderName, final boolean isEnabled) {
        for (ActionsListener listener : controller.getListeners()) {
            listener.onFolderSyncEnabled(account, folderName, isEnabled);
        }
    }

    @Override
    public void keepWakeLockAlive(TracingPowerManager.TracingWakeLock wakeLock, long deltaTimeoutMs) {
        // Hands the wait to SleepService with the given wake lock and delta.
        SleepService.sleep(K9.app, deltaTimeoutMs, wakeLock, 45000L);
    }
}
