/*
 * Builds the remote deactivation dialog, which has a code field, a cancel button that dismisses it
 * and an OK button. The OK listener is given the fragment and the code field. A text watcher also
 * tracks the code field, and the button handles taken from the builder are kept on the fragment.
 */
package pl.meldetro.securephone.android.activity.license;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securemail.utils.DismissingClickListener;
import pl.meldetro.securephone.android.LayoutIds;
import pl.meldetro.securephone.android.StringIds;
import pl.meldetro.securephone.android.ViewIds;

public class RemoteDeactivationDialogFragment extends SherlockDialogFragment {

    /**
     * Both handles are set only in onCreateDialog, so they stay null until the dialog has been
     * created.
     */
    pl.meldetro.securemail.utils.CancelButtonHandle cancelDialog;
    pl.meldetro.securemail.utils.ConfirmButtonHandle confirmDialog;

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(getActivity(), LayoutIds.remote_deactivation, null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final EditText remote_activation_code = (EditText) view.findViewById(ViewIds.remote_deactivation_code);
        // The watcher lives in this package and receives the fragment, so it can reach the
        // package-visible button handles.
        remote_activation_code.addTextChangedListener(new DeactivationCodeWatcher(this, remote_activation_code));

        DialogBuilder builder = DialogBuilder.from(getActivity()).
                                         withTitle(StringIds.remote_deactivation_dialog_title).
                                         withView(view).
                                         withNegativeButton(android.R.string.cancel, new DismissingClickListener(this)).
                                         withPositiveButton(android.R.string.ok, new DeactivationConfirmListener(this, remote_activation_code));
        // The handles are read only after both buttons have been added to the builder.
        confirmDialog = builder.getConfirmButtonHandle();
        cancelDialog = builder.getCancelButtonHandle();

        return builder.create();
    }

}
