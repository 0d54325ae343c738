/*
 * Dialog fragment whose positive button only hands over to the wipe confirmation dialog and closes
 * itself; its cancel button just dismisses. Nothing is wiped here: the wipe happens only if the
 * user confirms in the next dialog.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securemail.utils.DismissingClickListener;

/**
 * Warns that the key store can no longer be read; the way out is to wipe it.
 */
public class KeyStoreIntegrityDialogFragment extends SherlockDialogFragment {

    public static SherlockDialogFragment newInstance() {
        return new KeyStoreIntegrityDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return DialogBuilder.newBuilder(getActivity())
                .withTitle(R.string.keystore_integrity_dialog_title)
                .withMessage(R.string.keystore_integrity_dialog_message)
                .withPositiveButton(R.string.keystore_integrity_dialog_wipe, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation is shown before this dialog dismisses itself, while
                        // this fragment is still added. The tag "wipe" names the new fragment in
                        // the manager.
                        KeyStoreWipeConfirmationDialogFragment.newInstance().show(getFragmentManager(), "wipe");
                        dismiss();
                    }
                })
                .withCancelButton(new DismissingClickListener(this))
                .create();
    }
}
