/*
 * Asks the user to confirm a factory-style wipe of the software keystore. OK passes this fragment
 * to WipeConfirmListener, and Cancel uses a listener that dismisses it.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.android.StringIds;

public class KeyStoreWipeConfirmationDialogFragment extends SherlockDialogFragment {

    /**
     * Takes no arguments; the dialog's text comes only from fixed string resources.
     */
    public static SherlockDialogFragment newInstance() {
        return new KeyStoreWipeConfirmationDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder dialogBuilder = DialogBuilder.newBuilder(getActivity())
                .withTitle(StringIds.keystore_integrity_software_factory_cleaning_dialog_title)
                .withMessage(StringIds.keystore_integrity_software_factory_cleaning_dialog_message)
                .withOkButton(new WipeConfirmListener(this))
                .withCancelButton(new pl.meldetro.securemail.utils.DismissingClickListener(this));

        return dialogBuilder.create();
    }
}
