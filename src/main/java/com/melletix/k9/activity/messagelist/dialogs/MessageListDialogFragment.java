/*
 * Builds a two-button alert from the arguments stored by newInstance and forwards each button to
 * the callback. Each button dismisses the dialog before calling back. DialogCallback maps a() to
 * onSubmit and b() to onCancel.
 */
package com.melletix.k9.activity.messagelist.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

/**
 * A confirmation dialog of the message list: title, message and two buttons; the callback is
 * told which one was pressed.
 */
public class MessageListDialogFragment extends SherlockDialogFragment {

    /**
     * onSubmit() runs for the confirming button; the cancelling one does nothing unless
     * onCancel() is overridden.
     */
    public abstract static class DialogCallback implements MessageListDialogActionCallback {

        public abstract void onSubmit();

        /**
         * Empty by default, so a subclass needs only onSubmit.
         */
        public void onCancel() {
        }

        @Override
        public void a() {
            onSubmit();
        }

        @Override
        public void b() {
            onCancel();
        }
    }

    /**
     * Kept only in this field, not in the arguments, so a fragment the system re-creates has a
     * null callback; the buttons then only dismiss.
     */
    private MessageListDialogActionCallback callback;

    public static MessageListDialogFragment newInstance(int title, String message, int confirmText, int cancelText,
            MessageListDialogActionCallback callback) {
        MessageListDialogFragment fragment = new MessageListDialogFragment();
        Bundle args = new Bundle();
        // Title and button labels are stored as string resource ids, while the message is stored
        // as text.
        args.putInt("title", title);
        args.putString("message", message);
        args.putInt("confirm", confirmText);
        args.putInt("cancel", cancelText);
        fragment.setArguments(args);
        fragment.callback = callback;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getInt("confirm"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed before the callback runs, so the dialog is closed whatever the
                        // callback then does.
                        dismiss();
                        if (callback != null) {
                            callback.a();
                        }
                    }
                })
                .setNegativeButton(args.getInt("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        if (callback != null) {
                            callback.b();
                        }
                    }
                })
                .create();
    }
}
