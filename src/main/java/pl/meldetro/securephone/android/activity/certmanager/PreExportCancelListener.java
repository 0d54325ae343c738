/*
 * Cancel button of the pre-export dialog: it dismisses the dialog and wakes every thread waiting
 * on the shared waitLock.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.content.DialogInterface;

/**
 * No export: the dialog closes and the pre-export waiter goes on.
 */
class PreExportCancelListener implements DialogInterface.OnClickListener {

    private final PreExportCertificateDialogFragment fragment;

    PreExportCancelListener(PreExportCertificateDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
        // notifyAll needs the lock's monitor, hence the synchronized block; without it this button
        // would not release the waiter.
        synchronized (PreExportCertificateDialogFragment.waitLock) {
            PreExportCertificateDialogFragment.waitLock.notifyAll();
        }
    }
}
