/*
 * Builds a non-cancellable alert whose one button opens the shop page of a given package.
 * createUpdateDialog puts the package name into the fragment arguments. onCreateDialog reads it
 * back from them, so the name is still there when the system recreates the fragment.
 */
package pl.meldetro.securephone.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.ids.StringIds;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * Tells the user that this version must be updated; the update button opens the package's page in
 * the shop. It cannot be cancelled: only the update button closes it.
 */
public class ForceUpdateDialog extends SherlockDialogFragment {

    private static final String ARG_PACKAGE_NAME = "package_name";

    public static ForceUpdateDialog createUpdateDialog(Activity activity, String packageName) {
        ForceUpdateDialog dialog = new ForceUpdateDialog();
        Bundle args = new Bundle();
        args.putString(ARG_PACKAGE_NAME, packageName);
        dialog.setArguments(args);
        // With this off, the back key and touches outside the dialog do not dismiss the fragment.
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The name is read from the arguments, not from a field, because arguments survive the
        // fragment's recreation.
        final String packageName = getArguments().getString(ARG_PACKAGE_NAME);
        return new AlertDialog.Builder(getActivity())
                .setTitle(StringIds.force_update_title)
                .setMessage(StringIds.force_update_message)
                .setPositiveButton(R.string.force_update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri uri = Uri.parse(ShoppingMall.getShop().getStoreUrl(packageName));
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                })
                .create();
    }
}
