/*
 * Passes each memory card availability report into the restore screen's stateObservable, which
 * notifies observers only when availability actually flips.
 */
package pl.meldetro.securephone.android.activity.wizard.backup;

class RestoreSdCardStateListener implements SdCardStateHelper.SdCardStateListener {

    private final SoftwareKeystoreRestoreActivity activity;

    RestoreSdCardStateListener(SoftwareKeystoreRestoreActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSdCardStateChanged(boolean available) {
        activity.stateObservable.setValue(available);
    }
}
