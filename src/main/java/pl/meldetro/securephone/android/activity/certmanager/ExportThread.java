/*
 * Runs one certificate export. It marks the dialog busy and writes the slot's key store as a
 * password-protected file under the external storage directory. On success it reports the path in
 * a toast and dismisses the dialog on the UI thread; on any exception it logs, shows a failure
 * toast and clears the busy state.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.android.Utils;
import pl.meldetro.securephone.android.crypto.SlotKeyFile;

/**
 * Writes the slot's key and certificate to a PKCS#12 file on the external storage, protected by
 * the password, under a name made from the certificate's that no other file has.
 */
class ExportThread implements Runnable {

    private final ExportCertificateDialogFragment fragment;
    private final String password;

    ExportThread(ExportCertificateDialogFragment fragment, String password) {
        this.fragment = fragment;
        this.password = password;
    }

    @Override
    public void run() {
        // The activity is read once, so the toasts and runOnUiThread after the write all use the
        // same reference.
        final Activity activity = fragment.getActivity();
        // Busy is set before any work, so the dialog cannot be confirmed again or cancelled during
        // the write; success never clears it because the dialog is dismissed.
        fragment.setBusy(true);
        try {
            File file = ExportCertificateDialogFragment.findAvailableFile(new File(Environment.getExternalStorageDirectory(),
                    ExportCertificateDialogFragment.sanitizeFileName(fragment.certificateName) + ".p12").getPath());
            SlotKeyFile.write(fragment.getKeyStore(), password, file);
            Utils.showToastText(activity, activity.getString(R.string.certificate_export_done, file.getPath()), Toast.LENGTH_LONG);
            // dismissAllowingStateLoss does not throw if the activity has already saved its state
            // by the time the write finishes.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.dismissAllowingStateLoss();
                }
            });
        } catch (Exception e) {
            MLog.error(MLog.tag(this), "Certificate export failed", e);
            Utils.showToast(activity, R.string.certificate_export_failed, Toast.LENGTH_LONG);
            // Clearing busy re-enables OK, so the user can press it again after a failure.
            fragment.setBusy(false);
        }
    }
}
