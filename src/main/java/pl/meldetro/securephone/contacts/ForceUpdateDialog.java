package pl.meldetro.securephone.contacts;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.ids.StringIds;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * Tells the user this version must be updated; it cannot be cancelled, and its button opens the
 * shop page of the given package.
 */
public class ForceUpdateDialog extends SherlockDialogFragment {

    private static final String ARG_PACKAGE = "package";

    public static ForceUpdateDialog createUpdateDialog(Context context, String packageName) {
        ForceUpdateDialog dialog = new ForceUpdateDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE, packageName);
        dialog.setArguments(args);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.force_update_title)
                .setMessage(StringIds.force_update_message)
                .setPositiveButton(R.string.okay_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(ShoppingMall.getShop().getStoreUrl(getArguments().getString(ARG_PACKAGE)));
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                })
                .create();
    }
}
