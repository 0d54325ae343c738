/*
 * Runs a licence activation or deactivation. launch shows the progress layout, disables the
 * positive button and starts a thread that calls the LicenseController. The result is posted to
 * the UI thread, which hides the progress and shows the result message. On success it also
 * finishes the activity.
 */
package pl.meldetro.securephone.android.activity.license;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import pl.meldetro.securephone.android.ViewIds;
import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.inapp.ActivationResult;

/**
 * Sends the code entered to the licence server off the main thread, with the progress wheel
 * shown, and tells the user the result; the screen closes once the code is accepted.
 */
class LicenseActivationTask implements Runnable {

    private final LicenseActivationActivity activity;
    private final Context context;
    private final String code;

    LicenseActivationTask(LicenseActivationActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
        // The code is read in the constructor on the caller's thread, so the worker never touches
        // the EditText.
        this.code = activity.codeInput.getText().toString();
    }

    void launch() {
        showProgress(true);
        new Thread(this).start();
    }

    @Override
    public void run() {
        LicenseController controller = LicenseController.getInstance(context);
        // activating is read when the thread runs: true activates the code and false deactivates
        // it.
        final ActivationResult result = activity.activating ? controller.activate(code) : controller.deactivate(code);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is hidden on every result, so after a failure the button is enabled
                // again and the user can retry.
                showProgress(false);
                Toast.makeText(context, result.messageResId, Toast.LENGTH_LONG).show();
                if (result.isOk()) {
                    activity.finish();
                }
            }
        });
    }

    private void showProgress(boolean shown) {
        activity.findViewById(ViewIds.progress_dialog_layout_root).setVisibility(shown ? View.VISIBLE : View.GONE);
        // The button stays disabled while progress shows, so a second request cannot start while
        // one is running.
        activity.positiveButton.setEnabled(!shown);
    }
}
