/*
 * Cancel handler for the protocol-change confirmation: it only dismisses the dialog, so the
 * account's stored data and protocol version stay unchanged.
 */
package com.melletix.k9.activity.setup;

import android.content.DialogInterface;

class ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment$1 implements DialogInterface.OnClickListener {
   final ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment fragment;

   ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment$1(ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
