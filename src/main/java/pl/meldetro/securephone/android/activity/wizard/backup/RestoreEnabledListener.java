package pl.meldetro.securephone.android.activity.wizard.backup;

import android.widget.CompoundButton;

/**
 * Restoring on or off: off, Next goes on to the backup step, and the option box is cleared.
 */
class RestoreEnabledListener implements CompoundButton.OnCheckedChangeListener {

    private final SoftwareKeystoreRestoreActivity activity;

    RestoreEnabledListener(SoftwareKeystoreRestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        activity.createNewKeystore = isChecked;
        activity.pendingUncheck = !isChecked;
        activity.stateObservable2.setValue(isChecked);
    }
}
