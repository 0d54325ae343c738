package com.melletix.k9.mail.store;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where account databases and attachments are kept. Two storage providers: the internal
 * storage of the application and the external storage (memory card); each is known by its id.
 */
public class StorageManager {

    /** Told when a storage goes away or comes back. */
    public interface StorageListener {
        void onUnmount(String providerId);

        void onMount(String providerId);
    }

    public static final String INTERNAL = "InternalStorage";
    public static final String EXTERNAL = "ExternalStorage";

    private static StorageManager instance;

    private final Context context;
    private final List<StorageListener> listeners = new ArrayList<StorageListener>();

    public static synchronized StorageManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new StorageManager(appContext);
        }
        return instance;
    }

    private StorageManager(Context context) {
        this.context = context;
    }

    public String getDefaultProviderId() {
        return INTERNAL;
    }

    /** The directory under which a provider keeps its files; null for an unknown provider. */
    private File getRoot(String providerId) {
        if (INTERNAL.equals(providerId)) {
            return context.getFilesDir().getParentFile();
        }
        if (EXTERNAL.equals(providerId)) {
            return new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName());
        }
        return null;
    }

    /** True when the provider is known and its storage is there to be written. */
    public boolean isReady(String providerId) {
        if (EXTERNAL.equals(providerId)) {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
        return INTERNAL.equals(providerId);
    }

    /** The database file of an account's store. */
    public File getDatabase(String uuid, String providerId) {
        File root = getRoot(providerId);
        return root == null ? null : new File(new File(root, "databases"), uuid + ".db");
    }

    /** The directory of an account's attachment files. */
    public File getAttachmentDirectory(String uuid, String providerId) {
        File root = getRoot(providerId);
        return root == null ? null : new File(new File(root, "databases"), uuid + ".db_att");
    }

    public synchronized void addListener(StorageListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(StorageListener listener) {
        listeners.remove(listener);
    }
}
