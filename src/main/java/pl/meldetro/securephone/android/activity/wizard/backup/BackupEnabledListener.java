/*
 * Copies the backup switch into the activity's backupStateObservable. The observable notifies its
 * observers only when the boxed value differs from the one it already holds.
 */
package pl.meldetro.securephone.android.activity.wizard.backup;

import android.widget.CompoundButton;

class BackupEnabledListener implements CompoundButton.OnCheckedChangeListener {

    private final SoftwareKeystoreBackupActivity activity;

    BackupEnabledListener(SoftwareKeystoreBackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.backupStateObservable.setValue(isChecked);
    }
}
