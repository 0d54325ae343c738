package pl.meldetro.securephone.android.activity.wizard.backup;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;

import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.android.crypto.SlotKeyFile;
import pl.meldetro.smimelib.SmimeLibrary;

/**
 * The software key store's backup: a PKCS#12 file of every software slot on the memory card,
 * protected by the backup password the user chose.
 */
public class KeystoreBackupManager {

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences("keystore_backup", Context.MODE_PRIVATE);
    }

    public static void configure(Context context, boolean enabled, String password) {
        preferences(context).edit().putBoolean("enabled", enabled).putString("password", password).commit();
    }

    static File backupFile(Context context) {
        return new File(context.getExternalFilesDir(null), "keystore_backup.p12");
    }

    /**
     * Writes the backup when backups are on; a failure is logged.
     */
    public static void backup(Context context) {
        SharedPreferences preferences = preferences(context);
        if (!preferences.getBoolean("enabled", false)) {
            return;
        }
        try {
            SlotKeyFile.write(SmimeLibrary.getKeyStoreManager().getKeystores(), preferences.getString("password", null),
                    backupFile(context));
        } catch (Exception e) {
            MLog.error(MLog.tag(KeystoreBackupManager.class), "Key store backup failed", e);
        }
    }

    /**
     * Puts the backed up keys back into their slots; a missing file or a wrong password throws.
     */
    public static void restore(Context context) throws Exception {
        SlotKeyFile.read(backupFile(context), preferences(context).getString("password", null),
                SmimeLibrary.getKeyStoreManager());
    }
}
