/*
 * Builds the Exchange unlock dialog: buying opens a store page, cancelling switches to another
 * usable account or closes the activity, and an optional button deletes the account. Instances
 * should come from newInstance, because onCreateDialog reads the account id and the remove-button
 * flag from the arguments it stores. Each onCreateDialog call builds a new dialog, and every
 * button listener closes over the account id read there.
 */
package com.melletix.k9.mail.exchange.trial;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.melletix.k9.Account;
import com.melletix.k9.BaseAccount;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.inapp.Shop;
import pl.meldetro.securephone.inapp.ShoppingMall;

/**
 * Dialog that provides information about Exchange unlocking.
 * Optionally shows a "Remove Account" button that removes the account taken by id.
 */
public class BuyExchangeUnlockerDialogFragment extends SherlockDialogFragment {

    /**
     * Holds the builder from the latest onCreateDialog call; only that method uses it.
     */
    private DialogBuilder dialogBulder;

    /**
     * The account travels as its getUuid() value under "KEY_ACCOUNT_UUID". The button
     * handlers match and delete accounts by that same value. The account must not be null.
     */
    public static BuyExchangeUnlockerDialogFragment newInstance(Account account, boolean showRemoveAccountButton) {
        BuyExchangeUnlockerDialogFragment dialogFragment = new BuyExchangeUnlockerDialogFragment();
        Bundle args = new Bundle();
        args.putString("KEY_ACCOUNT_UUID", account.getUuid());
        args.putBoolean("KEY_SHOW_REMOVE", showRemoveAccountButton);
        dialogFragment.setArguments(args);
        return dialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment instance survives activity recreation, so its arguments and field stay with
        // it.
        setRetainInstance(true);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // get parameters from arguments
        boolean showRemoveAccountButton = getArguments().getBoolean("KEY_SHOW_REMOVE");
        // Final so the listeners below can capture it; each handler compares or looks up accounts
        // by this id.
        final String accountUuid = getArguments().getString("KEY_ACCOUNT_UUID");

        // create dialog
        dialogBulder = DialogBuilder.newBuilder(getActivity())
                .setTitleTextResource(R.string.trial_dialog_title)
                .setMessageTextResource(R.string.trial_dialog_info)
                .setPositiveButton(getString(R.string.license_purchase_button_buy),
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The store URI comes from the Shop that ShoppingMall returns, for
                                // the unlocker package name, and is opened with a view intent.
                                Shop shop = ShoppingMall.getShop();
                                String uri = shop.getStoreUri("pl.meldetro.securemailexchange.unlocker");
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                                startActivity(intent);
                            }
                        })
                .setNegativeButton(android.R.string.cancel,
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // open other account if possible
                                Preferences preferences = Preferences.getPreferences(getActivity());
                                // Only accounts without EAS support and with a different id
                                // qualify; the first one in getAccounts order becomes the default
                                // and ends the loop. With accounts [this one, another EAS one, a
                                // non-EAS one], the third is chosen.
                                Account[] accounts = preferences.getAccounts();
                                Account theRemainingAccount = null;
                                for (Account account : accounts) {
                                    if (!account.supportsEas() && !account.getUuid().equals(accountUuid)) {
										theRemainingAccount = account;
										preferences.setDefaultAccount(account);
										break;
									}
                                }
                                // Opens the message list for the chosen account; with none, the
                                // host activity is finished instead.
                                if (theRemainingAccount != null) {
									MessageListActivity.startForAccount((Context) getActivity(), (BaseAccount) theRemainingAccount);
								} else {
									getActivity().finish();
								}
                            }
                        });
        // The neutral button exists only when the flag passed to newInstance was true.
        if (showRemoveAccountButton) {
            dialogBulder.setNeutralButton(R.string.remove_account_action,
                    new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Preferences preferences = Preferences.getPreferences(getActivity());
                            // The account is looked up by the stored id and deleted, then the
                            // dialog is dismissed; no other account is opened afterwards.
                            preferences.deleteAccount(preferences.getAccount(accountUuid));
                            dialog.dismiss();
                        }
                    });
        }
        // getActivity is called inside each listener at click time, so handlers use whichever
        // activity currently hosts the retained fragment.
        return dialogBulder.create();
    }
}
