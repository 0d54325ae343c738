/*
 * Answers whether external storage is mounted for writing. It builds the filter and receiver an
 * activity registers to hear media changes, and each broadcast is turned into a fresh availability
 * check for the given listener.
 */
package pl.meldetro.securephone.android.activity.wizard.backup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

/**
 * Whether the memory card the backup lives on can be written, and word when that changes.
 */
public class SdCardStateHelper {

    public interface SdCardStateListener {
        void onSdCardStateChanged(boolean available);
    }

    public static boolean isSdCardAvailable() {
        // Only MEDIA_MOUNTED counts; a read-only mount, a removed card or a shared card all read
        // as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI as their data, so without the file scheme this filter
        // would match none of them.
        filter.addDataScheme("file");
        return filter;
    }

    /**
     * The receiver ignores which action arrived and re-reads the storage state, so an eject
     * followed by an unmount both simply report false.
     */
    public static BroadcastReceiver createReceiver(final SdCardStateListener listener) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onSdCardStateChanged(isSdCardAvailable());
            }
        };
    }
}
