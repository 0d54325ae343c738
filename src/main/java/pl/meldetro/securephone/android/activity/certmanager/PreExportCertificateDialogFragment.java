/*
 * Shows a confirmation before certificate export and lets a caller block until the user answers.
 * showAndWait shows the fragment and then waits on this class's own static waitLock, which is
 * separate from the one in the export password dialog. OK and Cancel each go to a dedicated
 * listener that receives this fragment.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.android.StringIds;
import pl.meldetro.smimelib.crypto.keystore.KeyStoreEntry;

public class PreExportCertificateDialogFragment extends SlotAwareDialogFragment {

    /**
     * A monitor separate from ExportCertificateDialogFragment.waitLock, so notifying one never
     * wakes waiters on the other.
     */
    static Object waitLock = new Object();

    public static SherlockDialogFragment newInstance(KeyStoreEntry keyStore) {
        return SlotAwareDialogFragment.createSlotDialog(keyStore, PreExportCertificateDialogFragment.class);
    }

    /**
     * Blocks the calling thread until waitLock is notified. Any exception, including interruption,
     * is printed and the method returns.
     */
    public static void showAndWait(KeyStoreEntry keyStore, SherlockFragmentActivity fragmentActivity) {
        try {
            synchronized (waitLock) {
                SherlockDialogFragment fragment = newInstance(keyStore);
                fragment.show(fragmentActivity.getSupportFragmentManager(), "");
                waitLock.wait();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder dialogBuilder = DialogBuilder.newBuilder(getActivity())
                .withTitle(StringIds.certificate_preexport_dialog_title)
                .withMessage(StringIds.certificate_preexport_dialog_message)
                .withOkButton(new PreExportOkListener(this))
                .withCancelButton(new PreExportCancelListener(this));

        return dialogBuilder.create();
    }
}
