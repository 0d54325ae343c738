/*
 * Keeps one sync adapter for the whole process and hands its binder to whoever binds; onCreate,
 * which Android runs before onBind, builds it.
 */
package com.melletix.k9.mail.exchange.contacts.account.sync;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.IBinder;

import com.melletix.k9.MLog;

public class SyncService extends Service {

    public static String TAG = "SyncService";

    private static final Object lock = new Object();
    private static SyncAdapter syncAdapter = null;
    private static ContentResolver contentResolver = null;

    @Override
    public void onCreate() {
        // Locking on a static object makes the null check and the creation atomic, so only the
        // first onCreate builds the adapter.
        synchronized (lock) {
            if (syncAdapter == null) {
                syncAdapter = new SyncAdapter(getApplicationContext(), true);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        MLog.debug("Service binded!");
        return syncAdapter.getSyncAdapterBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        MLog.debug("Service unbinded!");
        return super.onUnbind(intent);
    }
}
