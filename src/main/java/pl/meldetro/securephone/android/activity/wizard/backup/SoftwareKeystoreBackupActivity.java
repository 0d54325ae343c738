/*
 * Wizard step that turns keystore backup on or off and, when it is on, takes a backup password.
 * Two flags drive the screen: backup enabled, which starts true, and SD card available, which is
 * inherited and refreshed on resume. This activity observes both and recomputes which areas are
 * visible on every change. Next configures the backup manager and continues to the follow-up
 * intent. Back is shown only when the user arrived from the restore step, and it returns there.
 */
package pl.meldetro.securephone.android.activity.wizard.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.Observable;
import java.util.Observer;

import pl.meldetro.securephone.android.LayoutIds;
import pl.meldetro.securephone.android.ViewIds;

public class SoftwareKeystoreBackupActivity extends AbstractSoftwareKeystoreSettingsActivity
        implements View.OnClickListener, Observer {
    final KeystoreStateObservable backupStateObservable = new KeystoreStateObservable(true);

    @Override protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.software_keystore_backup_activity);
        setTitle("Software Keystore backup");

        boolean fromRestoreScreen = getIntent().getBooleanExtra("fromRestoreActivity", false);

        backupStateObservable.addObserver(this);

        stateObservable.addObserver(this);
        // Assigned here because the base class registers this receiver in onResume.
        keystoreReceiver = SdCardStateHelper.createReceiver(new BackupSdCardStateListener(this));

        // setup views
        CheckBox backupAsCheckbox = (CheckBox) findViewById(ViewIds.checkBox1);
        backupAsCheckbox.setChecked((Boolean) backupStateObservable.getValue());
        backupAsCheckbox.setOnCheckedChangeListener(new BackupEnabledListener(this));

        findViewById(ViewIds.next).setOnClickListener(this);

        findViewById(ViewIds.back).setVisibility(fromRestoreScreen ? View.VISIBLE : View.INVISIBLE);
        findViewById(ViewIds.back).setOnClickListener(this);

        updateViews();
        super.onCreate(savedInstanceState);
    }

    private void updateViews() {
        findViewById(ViewIds.software_keystore_backup_options_wrapper).setVisibility((Boolean) backupStateObservable.getValue() ? View.VISIBLE : View.GONE);

        // The SD card warning appears only when backup is enabled and the card is unavailable.
        // Enabled with no card gives VISIBLE, and disabled gives GONE whatever the card state.
        findViewById(
                ViewIds.software_keystore_backup_sdcard_warning_wrapper).setVisibility(
                !((Boolean) backupStateObservable.getValue()) || (Boolean) stateObservable.getValue() ? View.GONE : View.VISIBLE);
    }

    @Override public void update(Observable observable, Object data) {
        updateViews();
    }

    public static void start(Context context, Intent originIntent, boolean fromRestore) {
        Intent intent = new Intent().setClass(
                context, SoftwareKeystoreBackupActivity.class).
                putExtra("whatsNextIntent", originIntent);
        if (fromRestore) {
            intent.putExtra("fromRestoreActivity", true);
        }
        context.startActivity(intent);
    }

    public static void start(Context context, Intent originIntent) {
        start(context, originIntent, false);
    }

    @Override public void onClick(View v) {
        if (ViewIds.next == v.getId()) {
            if ((Boolean) backupStateObservable.getValue()) {
                String password1 = ((EditText) findViewById(ViewIds.editText1)).getText().toString();
                String password2 = ((EditText) findViewById(ViewIds.editText2)).getText().toString();

                // Both entries must match and have at least 7 characters. Otherwise nothing
                // happens and the screen stays open, so a 6-character password is not accepted.
                if (password1.equals(password2) && password1.length() > 6) {
                    KeystoreBackupManager.configure(this, true, password1);
                    KeystoreBackupManager.backup(this);
                    startActivity(whatsNextIntent);
                    finish();
                }
            } else {
                // With backup off, the manager is configured without a password and no backup is
                // taken.
                KeystoreBackupManager.configure(this, false, null);
                startActivity(whatsNextIntent);
                finish();
            }
        } else if (ViewIds.back == v.getId()) {
            // Finishes this step and starts a new restore screen, passing the same follow-up
            // intent along.
            finish();
            SoftwareKeystoreRestoreActivity.start(this, whatsNextIntent);
        }
    }
}
