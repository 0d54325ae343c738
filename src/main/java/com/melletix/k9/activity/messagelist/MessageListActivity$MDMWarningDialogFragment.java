/*
 * Dialog fragment whose OK button asks ExchangeDeviceAdminManager to request device-admin
 * activation from the hosting activity; cancel only closes it. The instance is retained across
 * configuration changes. onDestroyView clears the dialog's dismiss message so the retained dialog
 * is not dismissed when its view is torn down during such a change.
 */
package com.melletix.k9.activity.messagelist;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;

public class MessageListActivity$MDMWarningDialogFragment extends SherlockDialogFragment {
    private DialogBuilder dialogBuilder;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Retaining keeps the same fragment, and so the same dialog, through an activity
        // recreation.
        setRetainInstance(true);
    }
    
    @Override
    public void onDestroyView() {
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The builder is rebuilt each time the framework asks for a dialog. Both buttons call the
        // fragment's dismiss(), so the fragment is removed as well as the dialog.
        dialogBuilder = DialogBuilder.newBuilder(getActivity())
                .setTitleText(getString(R.string.exchange_mdm_application_update_warning_dialog_title))
                .setMessageText(getString(R.string.exchange_mdm_application_update_warning_dialog_content))
                .setPositiveButton(getString(R.string.ok_action), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        com.melletix.k9.mail.exchange.mdm.ExchangeDeviceAdminManager.requestAdminActivation(getActivity());
                        dismiss();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });
        
        return dialogBuilder.create();
    }
}
