/*
 * Runnable posted by the path callback; when run, it copies the activity's currentPath into the
 * path text field.
 */
package com.melletix.k9.activity.setup;

public class ExchangeClientCertificateChooserActivity$UpdatePathRunnable implements Runnable {
   final ExchangeClientCertificateChooserActivity activity;

   public ExchangeClientCertificateChooserActivity$UpdatePathRunnable(ExchangeClientCertificateChooserActivity activity) {
      this.activity = activity;
   }

   @Override
   public void run() {
      this.activity.updatePathText();
   }
}
