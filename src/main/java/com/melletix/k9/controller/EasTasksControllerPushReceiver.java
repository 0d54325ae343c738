/*
 * Bridges push notifications for one account's tasks folders to an EasTasksController. syncFolder
 * launches synchronizeFolder and blocks until the paired listener counts the latch down or the
 * wait times out. The three item-change callbacks forward their lists to onTasksPushed. Push state
 * is read from the account's local store, and push status changes are relayed to each controller
 * listener. All callbacks share the account and controller set at construction.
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
import com.melletix.k9.mail.store.exchange.EasTasksStore;
import com.melletix.k9.mail.store.exchange.EasTasksStore$EasTasksFolder;
import com.melletix.k9.service.SleepService;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Routes push events for one account's tasks folders to the EasTasksController; every folder
 * passed in must be an EasTasksStore$EasTasksFolder, or the casts below throw.
 */
public class EasTasksControllerPushReceiver implements PushReceiver {
    final Application application;
    final Account account;
    final EasTasksController controller;

    public EasTasksControllerPushReceiver(Application application, Account account, EasTasksController controller) {
        this.account = account;
        this.controller = controller;
        this.application = application;
    }

    @Override
    public Context getContext() {
        return application;
    }

    @Override
    public void syncFolder(Folder folder) {
        MLog.info(MLog.getTag(this), "Error when processing syncFolder(" + folder.getName() + ")");
        final CountDownLatch latch = new CountDownLatch(1);
        controller.synchronizeFolder(folder.getName(), new EasTasksControllerPushReceiver$1(this, latch), folder);

        MLog.info(MLog.getTag(this), "Error when processing syncFolder(" + folder.getName() + ") about to await latch release");


        try {
            // Waits at most 10000 units of CommandManager.TIMEOUT_UNIT. The false result of a
            // timeout is not checked, so the method proceeds as if released.
            latch.await(10000L, CommandManager.TIMEOUT_UNIT);
            MLog.info(MLog.getTag(this), "Error when processing syncFolder(" + folder.getName() + ") got latch release");
        }
        catch (Exception e) {
            // Catching Exception absorbs the InterruptedException that await may throw, and the
            // method returns normally.
            MLog.error(MLog.getTag(this), "Interrupted while awaiting latch release: " + e.getMessage());
        }
    }

    @Override
    public void messagesArrived(Folder folder, List<? extends IItem> tasks) {
        // Arrivals pass false; flag changes and removals both pass true with otherwise identical
        // arguments.
        controller.onTasksPushed((EasTasksStore$EasTasksFolder) folder, (List) tasks, false);
    }

    @Override
    public void messagesFlagsChanged(Folder folder, List<? extends IItem> tasks) {
        controller.onTasksPushed((EasTasksStore$EasTasksFolder) folder, (List) tasks, true);
    }

    @Override
    public void messagesRemoved(Folder folder, List<? extends IItem> tasks) {
        controller.onTasksPushed((EasTasksStore$EasTasksFolder) folder, (List) tasks, true);
    }

    @Override
    public String getPushState(String folderName) {
        Folder localFolder = null;
        try {
            // A failure at any of these three steps returns null via the catch. The finally block
            // closes the folder only when one was obtained.
            localFolder = account.getLocalStore().getFolder(folderName);
            localFolder.open(Folder.OpenMode.READ_WRITE);
            return localFolder.getPushState();

        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "Unable to get push state from account " + account.getDisplayName() +
                                                  ", folder " + folderName + ": " + e.getMessage());
            return null;
        } finally {
            if (localFolder != null) {
                localFolder.close();
            }
        }

    }

    @Override
    public void pushError(String errorMessage, Exception e) {
        if (errorMessage == null && e != null) {
            e.getMessage();
        }
    }

    @Override
    public void notifyPushStatus(String folder, boolean enabled) {
        // Every listener registered with the controller receives the account, folder and new push
        // state.
        for (ActionsListener l : controller.getListeners()) {
            l.onFolderSyncEnabled(account, folder, enabled);
        }
    }

    @Override
    public void keepWakeLockAlive(TracingPowerManager.TracingWakeLock wakeLock, long newTimeoutMillis) {
        // Relies on the static K9.app context rather than the stored application, handing the
        // timeout and wake lock to SleepService.
        SleepService.sleep(K9.app, newTimeoutMillis, wakeLock, 45000L);
    }

}
