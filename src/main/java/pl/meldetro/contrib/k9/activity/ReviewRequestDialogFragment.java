/*
 * Builds a two-button dialog whose message names the shop the app is sold through. The positive
 * button opens this package's page in that shop; the negative button only dismisses the dialog.
 */
package pl.meldetro.contrib.k9.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * Asks the user to review the application in its shop; the review button opens the shop page.
 */
public class ReviewRequestDialogFragment extends SherlockDialogFragment {

    /**
     * Takes no arguments, so nothing has to be kept in the fragment's arguments bundle for
     * re-creation.
     */
    public static ReviewRequestDialogFragment newInstance() {
        return new ReviewRequestDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the shop name shown here and the page opened on click come from
        // ShoppingMall.getShop(), so they refer to the same shop.
        String shopName = getString(ShoppingMall.getShop().getShopNameResId());
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.exchange_unlocker_review_dialog_title)
                .setMessage(getString(R.string.exchange_unlocker_review_dialog_message, shopName))
                .setPositiveButton(R.string.exchange_unlocker_review_dialog_action_review, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The package name selects this app's page in the shop. ACTION_VIEW lets
                        // whichever installed app handles the URL open it.
                        Uri uri = Uri.parse(ShoppingMall.getShop().getStoreUrl(getActivity().getPackageName()));
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    }
                })
                .setNegativeButton(R.string.exchange_unlocker_review_dialog_action_not_now, null)
                .create();
    }
}
