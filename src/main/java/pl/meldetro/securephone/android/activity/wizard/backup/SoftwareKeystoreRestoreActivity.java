/*
 * Wizard step for restoring the software keystore. When createNewKeystore is set, Next configures
 * the backup manager with the typed password and runs a restore before moving to the follow-up
 * intent. Otherwise Next opens the backup step, marked as coming from restore. updateViews runs
 * whenever the local enabled flag changes. It clears the password field, enables the field and the
 * second checkbox according to that flag, and applies at most one pending checkbox change.
 */
package pl.meldetro.securephone.android.activity.wizard.backup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import pl.meldetro.securephone.android.LayoutIds;
import pl.meldetro.securephone.android.ViewIds;

public class SoftwareKeystoreRestoreActivity extends AbstractSoftwareKeystoreSettingsActivity
        implements View.OnClickListener, Observer {
    /**
     * Starts true. Unlike the inherited SD card flag, this is the flag this activity observes.
     */
    final KeystoreStateObservable stateObservable2 = new KeystoreStateObservable(true);

    boolean createNewKeystore = true;
    boolean pendingCheck = false;
    boolean pendingUncheck = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        setContentView(LayoutIds.software_keystore_restore_activity);
        setTitle("Software Keystore restore");

        // Assigned before onResume, where the base class registers it.
        keystoreReceiver = SdCardStateHelper.createReceiver(new RestoreSdCardStateListener(this));
        stateObservable2.addObserver(this);

        findViewById(ViewIds.back).setVisibility(View.INVISIBLE);

        ((CheckBox) findViewById(ViewIds.checkBox1)).setOnCheckedChangeListener(new RestoreEnabledListener(this));

        ((CheckBox) findViewById(ViewIds.checkBox2)).setOnCheckedChangeListener(new RestoreOptionListener(this));
        findViewById(ViewIds.next).setOnClickListener(this);

        super.onCreate(savedInstanceState);
    }

    @Override public void update(Observable observable, Object data) {
        updateViews();
    }

    final void updateViews() {
        EditText editText = (EditText) findViewById(ViewIds.editText1);
        // The password is wiped on every refresh, so typed text does not survive a state change.
        editText.setText("");
        editText.setEnabled((Boolean) stateObservable2.getValue());
        findViewById(ViewIds.checkBox2).setEnabled((Boolean) stateObservable2.getValue());

        // The pending flags are one-shot: the flag that is applied gets reset, and uncheck wins if
        // both are set.
        if (pendingUncheck) {
            ((CheckBox) findViewById(ViewIds.checkBox2)).setChecked(false);
            pendingUncheck = false;
        } else if (pendingCheck) {
            ((CheckBox) findViewById(ViewIds.checkBox2)).setChecked(true);
            pendingCheck = false;
        }

    }

    public static void start(Context context, Intent originIntent) {
        context.startActivity(new Intent().setClass(
                context, SoftwareKeystoreRestoreActivity.class).
                putExtra("whatsNextIntent", originIntent));
    }

    @Override public void onClick(View v) {
        if (ViewIds.next == v.getId()) {
            if (createNewKeystore) {
                String password = ((EditText) findViewById(ViewIds.editText1)).getText().toString();
                try {
                    KeystoreBackupManager.configure(this, true, password);
                    KeystoreBackupManager.restore(this);
                } catch (Exception e) {
                    // A failed restore is logged and reported; the wizard stays on this step.
                    e.printStackTrace();
                    Toast.makeText(this, "Keystore restore failed", Toast.LENGTH_LONG).show();
                    return;
                }
                startActivity(whatsNextIntent);
            } else {
                SoftwareKeystoreBackupActivity.start(this, whatsNextIntent, true);
            }
            // Reached after a successful restore or after opening the backup step. A failed
            // restore returns before this line, so the step stays open.
            finish();
        }
    }
}
