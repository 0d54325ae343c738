/*
 * Sorts the migration state into a MigrationUtils$MigrationStatus value. It probes a file under a
 * fixed content URI, asks SecurePhoneHelper whether the companion app is installed, and asks the
 * remote client whether it is logged in. getMigrationStatus uses canAccessMigrationFile as its
 * first gate. isAlreadyMigrated separately reads a boolean flag from the default shared
 * preferences. All methods are static and keep no state beyond the constant URI and path list.
 */
package pl.meldetro.securephone.migration;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.IOException;

import pl.meldetro.securephone.android.AndroidConfigurationProvider;
import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.remote.client.SecurePhoneClient;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper;

public class MigrationUtils {

    /**
     * Root URI; relative paths such as files/OwnKeyStore are appended to it with
     * Uri.withAppendedPath to address single files.
     */
    private final static Uri migrationFileUri = Uri.parse("content://pl.meldetro.securemail.migrationfileprovider/");

    // list of files to be migrated
    public static final String[] migrationFiles = new String[] {
            "files/OwnKeyStore",
            "files/OwnKeyStoreWrapper",
            "shared_prefs/protect.xml",
            "files/OthersCertStore",
            "files/RootCertStore"
    };


    /**
     * Returns true only if the provider grants a read descriptor for files/OwnKeyStore; the
     * descriptor is closed at once because only access is tested. An IOException (such as a
     * missing file) or a SecurityException (a denied permission) is logged and gives false.
     */
    public static boolean canAccessMigrationFile(Context context) {
        boolean result = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(migrationFileUri, "files/OwnKeyStore");
            resolver.openFileDescriptor(uri, "r").close();
            result = true;
        } catch (IOException e) {
            MLog.e("MigrationUtils", e.getMessage());
        } catch (SecurityException se) {
            MLog.e("MigrationUtils", se.getMessage());
        }
        return result;
    }

    /**
     * A missing key yields false, so an app that never wrote the flag reads as not migrated.
     */
    public static boolean isAlreadyMigrated(Context context) {
        //check for migration flag
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("already_migrated", false);
    }

    /**
     * Decision order: an unreadable probe file gives NOTHING_TO_DO; a readable file without the
     * companion app gives SP_NOT_INSTALLED; otherwise a logged-in client gives PERFORMED and a
     * logged-out one NOT_PERFORMED.
     */
    public static MigrationUtils$MigrationStatus getMigrationStatus(Context context) {
        MigrationUtils$MigrationStatus result = null;
        if (canAccessMigrationFile(context)) {
            if (SecurePhoneHelper.isSecurePhoneInstalled(context)) {
                // The global provider must be a RemoteAndroidConfigurationProvider here; the cast
                // sits outside the try, so a cast failure is not mapped to a status.
                SecurePhoneClient client = ((RemoteAndroidConfigurationProvider) AndroidConfigurationProvider.getInstance()).getClient();
                // If client is null or isLoggedIn fails, the Exception catch below turns it into
                // NOTHING_TO_DO.
                try {
                    // whenever received result, securephone is installed, and logged in or out
                    result = client.isLoggedIn() ? MigrationUtils$MigrationStatus.PERFORMED : MigrationUtils$MigrationStatus.NOT_PERFORMED;
                } catch (Exception e) {
                    // there was some error - treat this case as nothing to do
                    result = MigrationUtils$MigrationStatus.NOTHING_TO_DO;
                }
            } else {
                result = MigrationUtils$MigrationStatus.SP_NOT_INSTALLED;
            }
        } else {
            result = MigrationUtils$MigrationStatus.NOTHING_TO_DO;
        }
        return result;
    }

}
