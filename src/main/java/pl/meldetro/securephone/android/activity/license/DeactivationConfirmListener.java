/*
 * Positive button of the remote deactivation dialog. It reads the code and the activity, then
 * dismisses the dialog. For a non-empty code with an attached activity, it runs the deactivation
 * on a new thread and posts the result's message toast back to the UI thread.
 */
package pl.meldetro.securephone.android.activity.license;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import pl.meldetro.securephone.android.license.LicenseController;
import pl.meldetro.securephone.inapp.ActivationResult;

/**
 * Sends the remote deactivation code to the licence server off the main thread and tells the
 * user the result.
 */
class DeactivationConfirmListener implements DialogInterface.OnClickListener {

    private final RemoteDeactivationDialogFragment fragment;
    private final EditText codeField;

    DeactivationConfirmListener(RemoteDeactivationDialogFragment fragment, EditText codeField) {
        this.fragment = fragment;
        this.codeField = codeField;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The code and activity are read before dismiss, so neither depends on the dialog still
        // being there.
        final String code = codeField.getText().toString();
        final Activity activity = fragment.getActivity();
        dialog.dismiss();
        // An empty code or a detached fragment ends here, with nothing sent.
        if (code.length() == 0 || activity == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // deactivate runs on this worker thread, so the UI stays responsive; the captured
                // activity serves as the context.
                final ActivationResult result = LicenseController.getInstance(activity).deactivate(code);
                // The toast is posted to the UI thread rather than shown from the worker.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, result.messageResId, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }).start();
    }
}
