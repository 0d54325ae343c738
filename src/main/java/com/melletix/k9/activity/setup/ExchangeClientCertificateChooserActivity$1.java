/*
 * Negative-button handler for the certificate password dialog: it only dismisses the dialog, so
 * the chooser stays open with its current file selection.
 */
package com.melletix.k9.activity.setup;

import android.content.DialogInterface;

class ExchangeClientCertificateChooserActivity$1 implements DialogInterface.OnClickListener {
   final ExchangeClientCertificateChooserActivity activity;

   ExchangeClientCertificateChooserActivity$1(ExchangeClientCertificateChooserActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
   }
}
