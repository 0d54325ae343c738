/*
 * Passes each memory card availability report into the backup screen's stateObservable. Observers
 * hear only actual changes between available and unavailable.
 */
package pl.meldetro.securephone.android.activity.wizard.backup;

class BackupSdCardStateListener implements SdCardStateHelper.SdCardStateListener {

    private final SoftwareKeystoreBackupActivity activity;

    BackupSdCardStateListener(SoftwareKeystoreBackupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSdCardStateChanged(boolean available) {
        activity.stateObservable.setValue(available);
    }
}
