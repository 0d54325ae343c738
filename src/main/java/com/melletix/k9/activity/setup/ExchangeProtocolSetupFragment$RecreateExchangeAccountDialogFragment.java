/*
 * Retained dialog fragment that asks the user to confirm switching to another protocol version.
 * The version arrives in the arguments and is saved again under the same key if the fragment is
 * recreated. The account and the SetupListener come from the host activity in onAttach. The cancel
 * and confirm handler classes are attached as its buttons, and sendTransaction reports the next
 * step back to the listener.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.melletix.k9.Account;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;

public class ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment extends SherlockDialogFragment {
   Account account;
   Double protocolVersion;
   private SetupListener setupListener;

   @Override
   public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The host activity must implement SetupListener, or this cast throws ClassCastException.
      this.setupListener = (SetupListener)this.getActivity();
      this.account = this.setupListener.getAccount();
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setRetainInstance(true);
      // On first creation the version is read from the arguments; after recreation it comes from
      // saved state. getDouble gives 0.0 if the key is absent.
      if(savedInstanceState == null) {
         this.protocolVersion = Double.valueOf(this.getArguments().getDouble("extra_dialog_protocol_version"));
      } else {
         this.protocolVersion = Double.valueOf(savedInstanceState.getDouble("extra_dialog_protocol_version"));
      }

   }

   @Override
   public Dialog onCreateDialog(Bundle savedInstanceState) {
      return DialogBuilder.newBuilder(this.getActivity()).setTitleTextResource(R.string.account_setup_exchange_protocol_title).setMessageTextResource(R.string.account_setup_exchange_protocol_message).setPositiveButton(R.string.confirm_action, new ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment$2(this)).setNegativeButton(R.string.cancel_action, new ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment$1(this)).create();
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // protocolVersion must already have been set in onCreate, since unboxing null here throws.
      outState.putDouble("extra_dialog_protocol_version", this.protocolVersion.doubleValue());
      super.onSaveInstanceState(outState);
   }

   final void sendTransaction(SetupListener.TransactionType transactionType) {
      Bundle data = new Bundle();
      // Types travel as ordinals, so reordering SetupListener.TransactionType changes what the
      // receiver sees.
      data.putInt("extra_transaction_type", transactionType.ordinal());
      // Marks the protocol step as the origin of the transaction.
      data.putInt("extra_from_type", SetupListener.TransactionType.EXCHANGE_PROTOCOL.ordinal());
      this.setupListener.restoreState(data);
   }
}
