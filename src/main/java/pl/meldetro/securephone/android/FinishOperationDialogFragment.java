/*
 * Shows a one-button dialog that reports how an operation ended. showDialog packs the title and
 * message into the fragment's arguments and shows the fragment, and onCreateDialog later reads
 * them back to build the dialog, so the text lives in the arguments and not in fields.
 */
package pl.meldetro.securephone.android;

import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;

import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securemail.utils.DismissingClickListener;

/**
 * Tells the user how an operation ended: its title and message, with an OK button.
 */
public class FinishOperationDialogFragment extends SherlockDialogFragment {

    /**
     * The text travels in the arguments bundle, not in constructor parameters, because the
     * framework keeps the arguments when it re-creates the fragment.
     */
    public static void showDialog(SherlockFragmentActivity activity, String message, String title) {
        FinishOperationDialogFragment fragment = new FinishOperationDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        fragment.show(activity.getSupportFragmentManager(), "finish_operation");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button gets a DismissingClickListener built on this fragment.
        return DialogBuilder.newBuilder(getActivity())
                .withTitleText(getArguments().getString("title"))
                .withMessageText(getArguments().getString("message"))
                .withOkButton(new DismissingClickListener(this))
                .create();
    }
}
