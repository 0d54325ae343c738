/*
 * Stores each path reported by the file list adapter on the activity, then posts an
 * UpdatePathRunnable to the activity's handler so the path field is refreshed on that handler's
 * thread.
 */
package com.melletix.k9.activity.setup;

import com.melletix.k9.activity.misc.IPathCallback;

class ExchangeClientCertificateChooserActivity$PathCallback implements IPathCallback {
   final ExchangeClientCertificateChooserActivity activity;

   ExchangeClientCertificateChooserActivity$PathCallback(ExchangeClientCertificateChooserActivity activity) {
      this.activity = activity;
   }

   @Override
   public void onPathChanged(String path) {
      this.activity.currentPath = path;
      this.activity.handler.post(new ExchangeClientCertificateChooserActivity$UpdatePathRunnable(this.activity));
   }
}
