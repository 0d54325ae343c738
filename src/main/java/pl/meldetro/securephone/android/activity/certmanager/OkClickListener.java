/*
 * Positive button of the export dialog: without mounted external storage it only shows a toast,
 * and otherwise it hands over to the fragment's validation and export.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.content.DialogInterface;
import android.widget.Toast;

import pl.meldetro.securemail.R;

/**
 * OK of the export dialog: checks the passwords and exports, when there is storage to write to.
 */
class OkClickListener implements DialogInterface.OnClickListener {

    private final ExportCertificateDialogFragment fragment;

    OkClickListener(ExportCertificateDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Checked first, so no validation runs when there is nowhere to write.
        if (!ExportCertificateDialogFragment.isExternalStorageMounted()) {
            Toast.makeText(fragment.getActivity(), R.string.certificate_export_no_storage, Toast.LENGTH_LONG).show();
            return;
        }
        // An exception from validation or from starting the export ends in a failure toast instead
        // of escaping the click handler.
        try {
            fragment.validateAndExport();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(fragment.getActivity(), R.string.certificate_export_failed, Toast.LENGTH_LONG).show();
        }
    }
}
