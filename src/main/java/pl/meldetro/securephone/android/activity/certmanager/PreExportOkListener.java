/*
 * OK button of the pre-export dialog. It reads the key store and activity, then dismisses the
 * dialog. On a new thread it shows the export dialog and blocks until that dialog is gone, and
 * only then wakes the pre-export waiters.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.content.DialogInterface;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import pl.meldetro.smimelib.crypto.keystore.KeyStoreEntry;

/**
 * The user wants the key exported first: the export dialog is shown, and the pre-export waiter is
 * released once it is gone.
 */
class PreExportOkListener implements DialogInterface.OnClickListener {

    private final PreExportCertificateDialogFragment fragment;

    PreExportOkListener(PreExportCertificateDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Both values are read before dismiss, so the worker thread does not depend on the
        // fragment staying attached.
        final KeyStoreEntry keyStore = fragment.getKeyStore();
        final SherlockFragmentActivity activity = fragment.getSherlockActivity();
        fragment.dismiss();
        // showAndWait blocks, so it runs on its own thread; the UI thread must stay free to show
        // the export dialog and deliver its dismiss.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ExportCertificateDialogFragment.showAndWait(keyStore, activity, true);
                // The notify comes only after showAndWait returns, so the pre-export waiter goes
                // on once the export dialog has closed.
                synchronized (PreExportCertificateDialogFragment.waitLock) {
                    PreExportCertificateDialogFragment.waitLock.notifyAll();
                }
            }
        }).start();
    }
}
