package pl.meldetro.securemail.lockscreen.prefs;

import android.widget.Toast;

/**
 * Shows a message of the reset screen as a toast, on the UI thread it is posted to.
 */
class ShowMessageRunnable implements Runnable {

    final ResetLockscreenActivity activity;
    private final int message;

    ShowMessageRunnable(ResetLockscreenActivity activity, int message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
