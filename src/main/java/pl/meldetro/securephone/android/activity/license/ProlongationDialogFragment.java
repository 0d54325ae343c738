/*
 * Progress dialog shown while a prolongation purchase runs. Attaching the fragment starts a
 * ProlongationPurchaseTask, and Cancel dismisses the dialog. The builder's progress and cancel
 * handles are kept in package-visible fields, and dismissed becomes true in onDetach.
 */
package pl.meldetro.securephone.android.activity.license;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.android.StringIds;

public class ProlongationDialogFragment extends SherlockDialogFragment {

    pl.meldetro.securemail.utils.DialogProgressHandle progressHandle;
    pl.meldetro.securemail.utils.DialogCancelHandle cancelHandle;
    boolean dismissed;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder dialogBuilder = DialogBuilder.newBuilder(getActivity())
                .withTitle(StringIds.prolongation_instructions_dialog_title)
                .withProgress(DialogBuilder.ProgressType.INDETERMINATE)
                .withNegativeButtonText(getString(android.R.string.cancel),
                        new pl.meldetro.securemail.utils.DismissingClickListener(this));

        progressHandle = dialogBuilder.getProgressHandle();
        cancelHandle = dialogBuilder.getCancelHandle();

        return dialogBuilder.create();
    }

    @Override
    public void onAttach(Activity activity) {
        // onAttach runs before onCreateDialog, so progressHandle and cancelHandle are still unset
        // when the task starts. Every attach starts a new task.
        new ProlongationPurchaseTask(this).execute();
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        dismissed = true;
        super.onDetach();
    }
}
