package pl.meldetro.securephone.android.activity.certmanager;

/**
 * While an export runs, the dialog can be neither confirmed again nor cancelled.
 */
class ExportUiRunnable implements Runnable {

    private final ExportCertificateDialogFragment fragment;
    private final boolean busy;

    ExportUiRunnable(ExportCertificateDialogFragment fragment, boolean busy) {
        this.fragment = fragment;
        this.busy = busy;
    }

    @Override
    public void run() {
        if (fragment.positiveButton != null) {
            fragment.positiveButton.setEnabled(!busy);
        }
        fragment.setCancelable(!busy);
    }
}
