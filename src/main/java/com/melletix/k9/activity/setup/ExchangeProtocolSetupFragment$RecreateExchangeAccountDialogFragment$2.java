/*
 * Confirm handler for the protocol-change dialog: it wipes the account's local data, then saves
 * the chosen protocol version and asks the setup listener to run the checking step.
 */
package com.melletix.k9.activity.setup;

import android.content.DialogInterface;

import com.melletix.k9.K9;
import com.melletix.k9.mail.exchange.calendar.CalendarProvider;

class ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment$2 implements DialogInterface.OnClickListener {
   final ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment fragment;

   ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment$2(ExchangeProtocolSetupFragment$RecreateExchangeAccountDialogFragment fragment) {
      this.fragment = fragment;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      // drop the account's stored data so it is set up again with the new protocol version
      try {
         // The database is closed before it is dropped from accountDatabases and the local store
         // is deleted.
         K9.app.getAccountDatabase(this.fragment.account.getUuid()).close();
         K9.app.accountDatabases.remove(this.fragment.account.getUuid());
         this.fragment.account.getLocalStore().delete();
         // Removes every calendar event row whose event_id is greater than 0.
         K9.app.getContentResolver().delete(CalendarProvider.eventsUri, "event_id> ?", new String[]{"0"});
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Cleanup failures are only printed, so the new version is still saved and checking still
      // starts.
      this.fragment.account.setExchangeProtocolVersion(this.fragment.protocolVersion);
      this.fragment.sendTransaction(SetupListener.TransactionType.CHECKING);
      dialog.dismiss();
   }
}
