package pl.meldetro.securephone.android.activity.certmanager;

import android.content.DialogInterface;

/**
 * Wakes the callers waiting in showAndWait when the export dialog goes away.
 */
class DismissListener implements DialogInterface.OnDismissListener {

    private final ExportCertificateDialogFragment fragment;

    DismissListener(ExportCertificateDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        synchronized (ExportCertificateDialogFragment.waitLock) {
            ExportCertificateDialogFragment.waitLock.notifyAll();
        }
    }
}
