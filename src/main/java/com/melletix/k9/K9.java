/*
 * Runs as the Android application object: onCreate publishes the instance in static fields, makes
 * one shared MessagingController, and loads the global settings from the shared preferences named
 * PREFERENCES_NAME into static fields. It then starts the theme, the temporary-file directory, the
 * S/MIME configuration provider and the lock screen. The static getters return those fields, which
 * hold their declared defaults until loadPrefs has run. Per-account work goes through a
 * CommandManager kept per account uuid and created on first request, and the typed getters fetch
 * each controller from it by ControllerType. Open account databases are kept in a map by uuid.
 */
package com.melletix.k9;

import com.melletix.k9.mail.internet.BinaryTempFileBody;
import pl.meldetro.securephone.android.RemoteAndroidConfigurationProvider;
import pl.meldetro.securephone.lockscreen.LockscreenManager;
import pl.meldetro.smimelib.SmimeLibrary;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import com.melletix.k9.controller.AbstractController.ControllerType;
import com.melletix.k9.controller.CommandManager;
import com.melletix.k9.controller.EasCalendarController;
import com.melletix.k9.controller.EasContactsController;
import com.melletix.k9.controller.EasNotesController;
import com.melletix.k9.controller.EasTasksController;
import com.melletix.k9.controller.AccountServices;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.mail.store.LockableDatabase;

import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pl.meldetro.securephone.activity.theme.ThemeManager;

/**
 * The application. Its one instance is {@link #app}; the global settings are read from the
 * shared preferences of {@link Preferences} when the application starts.
 */
public class K9 extends Application {

    /** The running application; set once in onCreate. The same object under both names. */
    public static K9 app;
    /**
     * Assigned in the same statement as app, so both are null before onCreate and refer to the
     * same object afterwards.
     */
    public static K9 exchangeController;

    public static final int DEFAULT_DISPLAY_COUNT = 25;

    /** The shared preferences holding the global settings (see {@link Preferences#getSharedPreferences()}). */
    public static final String PREFERENCES_NAME = "SecureMail.Main";

    /** Attachments of these types can be viewed, unless listed as unviewable. */
    public static String[] viewableAttachmentTypes = new String[] { "*/*" };
    public static String[] unviewableAttachmentTypes = new String[] { "application/octet-stream" };
    public static String[] downloadableAttachmentTypes = new String[] { "*/*" };
    public static String[] undownloadableAttachmentTypes = new String[] {};

    /**
     * Each default here matches the fallback loadPrefs uses for a missing key, so a setting reads
     * the same before and after loading when its key is absent.
     */
    private static boolean debug = false;
    private static boolean useVolumeKeysForListNavigation = false;
    private static boolean undoEnabled = true;
    private static boolean undoDeleteEnabled = true;
    private static boolean singleAccountMode = false;
    private static boolean checkboxVisible = false;
    private static boolean confirmSpam = false;
    private static boolean confirmMarkAllAsRead = true;
    private static boolean quietTimeEnabled = false;
    private static String quietTimeStarts = "21:00";
    private static String quietTimeEnds = "7:00";
    private static int previewLines = 2;
    /**
     * Computed when the class is first loaded. loadPrefs passes the current value as its own
     * default, so a missing key keeps it.
     */
    private static String attachmentDefaultPath = Environment.getExternalStorageDirectory().toString();
    /**
     * Final: loadPrefs fills this one object in place instead of replacing it, so a reference
     * obtained from getFontSizes stays current after a reload.
     */
    private static final FontSizes fontSizes = new FontSizes();

    private static boolean cryptoError = false;
    private static boolean decryptionFailed = false;

    /** Open store databases by account uuid. */
    public final Map<String, LockableDatabase> accountDatabases = new ConcurrentHashMap<String, LockableDatabase>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else in onCreate runs, so the calls below can already reach the
        // instance through the static fields.
        app = exchangeController = this;
        // One controller made with a null second argument and stored under both static names. It
        // is separate from the per-account controllers that getCommandManager creates.
        messagingController = controller = new MessagingController(this, null);
        // Reloading later with another SharedPreferences goes through the same static method.
        loadPrefs(getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE));
        ThemeManager.getInstance().load(this);
        BinaryTempFileBody.setTempDirectory(getCacheDir());
        SmimeLibrary.setProvider(new RemoteAndroidConfigurationProvider(this));
        LockscreenManager.getInstance().init(this);
    }

    /** Reads the global settings. */
    public static void loadPrefs(SharedPreferences sprefs) {
        // Every value is replaced on each call. A key that is missing falls back to the literal
        // default written beside it.
        debug = sprefs.getBoolean("enableDebugLogging", false);
        useVolumeKeysForListNavigation = sprefs.getBoolean("useVolumeKeysForListNavigation", false);
        undoEnabled = sprefs.getBoolean("undoEnabled", true);
        undoDeleteEnabled = sprefs.getBoolean("undoDeleteEnabled", true);
        singleAccountMode = sprefs.getBoolean("singleAccountMode", false);
        checkboxVisible = sprefs.getBoolean("messageListCheckboxes", false);
        confirmSpam = sprefs.getBoolean("confirmSpam", false);
        confirmMarkAllAsRead = sprefs.getBoolean("confirmMarkAllAsRead", true);
        quietTimeEnabled = sprefs.getBoolean("quietTimeEnabled", false);
        quietTimeStarts = sprefs.getString("quietTimeStarts", "21:00");
        quietTimeEnds = sprefs.getString("quietTimeEnds", "7:00");
        previewLines = sprefs.getInt("messageListPreviewLines", 2);
        // The default is the field's current value, so an absent key leaves the path unchanged.
        attachmentDefaultPath = sprefs.getString("attachmentdefaultpath", attachmentDefaultPath);
        fontSizes.load(sprefs);
    }

    public static boolean isDebugEnabled() {
        return debug;
    }

    public static boolean useVolumeKeysForListNavigation() {
        return useVolumeKeysForListNavigation;
    }

    public static boolean isUndoEnabled() {
        return undoEnabled;
    }

    public static boolean isUndoDeleteEnabled() {
        return undoDeleteEnabled;
    }

    public static boolean isSingleAccountMode() {
        return singleAccountMode;
    }

    public static boolean isCheckboxVisible() {
        return checkboxVisible;
    }

    public static boolean confirmSpam() {
        return confirmSpam;
    }

    public static boolean confirmMarkAllAsRead() {
        return confirmMarkAllAsRead;
    }

    public static int getPreviewLines() {
        return previewLines;
    }

    public static FontSizes getFontSizes() {
        return fontSizes;
    }

    public static String getAttachmentDefaultPath() {
        return attachmentDefaultPath;
    }

    /**
     * True while the clock is inside the quiet time; a window whose end is before its start runs
     * over midnight.
     */
    public static boolean isQuietTime() {
        // Times are compared as minutes since midnight, taken from the device's local clock.
        if (!quietTimeEnabled) {
            return false;
        }
        Calendar now = Calendar.getInstance();
        int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = toMinutes(quietTimeStarts);
        int end = toMinutes(quietTimeEnds);
        // Equal start and end describe an empty window, so quiet time is never active.
        if (start == end) {
            return false;
        }
        // A window within one day. For example, 1:00 to 6:00 gives 60 to 360, and 3:00, which is
        // 180, is inside it.
        if (start < end) {
            return minutes >= start && minutes < end;
        }
        // The window crosses midnight. With the defaults, start is 21:00 (1260) and end is 7:00
        // (420): 23:30 (1410) and 6:59 (419) are quiet, while 12:00 (720) is not.
        return minutes >= start || minutes < end;
    }

    private static int toMinutes(String time) {
        // "7:00" becomes 7 * 60 + 0 = 420. A value without a colon throws
        // ArrayIndexOutOfBoundsException and a non-numeric part throws NumberFormatException;
        // either one leaves isQuietTime.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    public static String getUserAgent() {
        // The suffix is the device's Android release string.
        return "Android-SecureMail/" + android.os.Build.VERSION.RELEASE;
    }

    public static void setCryptoError(boolean error) {
        cryptoError = error;
    }

    public static void setDecryptionFailed(boolean failed) {
        decryptionFailed = failed;
    }

    /** A finished account setup sets the mail checks up for the new account. */
    public static void onSetupCompleted(android.content.Context context) {
        // The restart is requested with a null second argument.
        com.melletix.k9.service.MailService.restart(context, null);
    }

    /** The device id sent to Exchange servers: the Android id of this device. */
    public String getDeviceIdentifier() {
        String id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // When the platform returns no Android id, "0" is used instead, so the result is never
        // null.
        return "SecMail" + (id != null ? id : "0");
    }

    /** The open store database of the account, or null when none is open. */
    public LockableDatabase getAccountDatabase(String accountUuid) {
        // Reads the concurrent map directly, without the lock getCommandManager takes.
        return accountDatabases.get(accountUuid);
    }

    /** The command queues of the accounts by uuid. */
    public static final Map<String, CommandManager> commandManagers = new ConcurrentHashMap<String, CommandManager>();

    /**
     * The controller of no one account, for what is kept across accounts (command queues, pending
     * downloads); the same object under both names.
     */
    /** Per-account services: the attachment downloads running for each account. */
    public static final AccountServices accountServices = new AccountServices();

    /**
     * The shared controller from onCreate. Per-account controllers come from
     * getMessagingController.
     */
    public static MessagingController messagingController;
    public static MessagingController controller;

    /** The command queue of the account with the uuid, made with its controllers on first use. */
    public synchronized CommandManager getCommandManager(String accountUuid) {
        // The method is synchronized, so two threads asking for the same new uuid create only one
        // manager.
        CommandManager manager = commandManagers.get(accountUuid);
        if (manager == null) {
            // Whatever Preferences returns for the uuid is passed to the new manager unchecked.
            manager = new CommandManager(Preferences.getPreferences(this).getAccount(accountUuid));
            // Controllers are created before the manager goes into the map, so code that reads
            // commandManagers without the lock never sees a manager that has no controllers.
            manager.createControllers();
            commandManagers.put(accountUuid, manager);
        }
        return manager;
    }

    public MessagingController getController(Account account) {
        return getMessagingController(account);
    }

    public MessagingController getMessagingController(Account account) {
        // The cast expects the controller registered under MESSAGING_CONTROLLER to be a
        // MessagingController; any other type throws ClassCastException. The getters below follow
        // the same pattern for their own controller types.
        return (MessagingController) getCommandManager(account.getUuid())
                .getController(ControllerType.MESSAGING_CONTROLLER);
    }

    public EasContactsController getContactsController(Account account) {
        return (EasContactsController) getCommandManager(account.getUuid())
                .getController(ControllerType.EAS_CONTACTS_CONTROLLER);
    }

    public EasCalendarController getCalendarController(Account account) {
        return (EasCalendarController) getCommandManager(account.getUuid())
                .getController(ControllerType.EAS_CALENDAR_CONTROLLER);
    }

    public EasNotesController getNotesController(Account account) {
        return (EasNotesController) getCommandManager(account.getUuid())
                .getController(ControllerType.EAS_NOTES_CONTROLLER);
    }

    public EasTasksController getTasksController(Account account) {
        return (EasTasksController) getCommandManager(account.getUuid())
                .getController(ControllerType.EAS_TASKS_CONTROLLER);
    }

    public EasContactsController getEasContactsController(Account account) {
        return getContactsController(account);
    }

    public EasCalendarController getEasCalendarController(Account account) {
        return getCalendarController(account);
    }

    public EasNotesController getEasNotesController(Account account) {
        return getNotesController(account);
    }

    public EasTasksController getEasTasksController(Account account) {
        return getTasksController(account);
    }
}
