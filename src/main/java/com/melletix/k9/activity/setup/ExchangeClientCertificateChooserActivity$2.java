/*
 * Positive-button handler for the password dialog. It opens the chosen file as a PKCS#12 key store
 * using the typed password. It takes the certificate and private key stored under the first alias
 * and passes them to KeyManagerFactory.storeKey under the account name. The returned key id goes
 * back to the caller as the activity result. Any failure goes to showError and leaves the dialog
 * and the activity open.
 */
package com.melletix.k9.activity.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.melletix.k9.mail.store.KeyManagerFactory;

import java.io.FileInputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

class ExchangeClientCertificateChooserActivity$2 implements DialogInterface.OnClickListener {
   final ExchangeClientCertificateChooserActivity activity;
   final EditText passwordText;

   ExchangeClientCertificateChooserActivity$2(ExchangeClientCertificateChooserActivity activity, EditText passwordText) {
      this.activity = activity;
      this.passwordText = passwordText;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      try {
         List certificates = new LinkedList();
         KeyStore keyStore = KeyStore.getInstance("pkcs12", "BC");
         FileInputStream certificateStream = new FileInputStream(this.activity.certificateFile);
         try {
            keyStore.load(certificateStream, this.passwordText.getText().toString().toCharArray());
         } finally {
            // The stream is closed even when load throws, for example on a wrong password.
            certificateStream.close();
         }
         Enumeration<String> aliases = keyStore.aliases();
         Key privateKey = null;
         // Only the first alias is read; with no aliases the certificate array is empty and
         // privateKey stays null when passed to storeKey.
         if(aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            certificates.add((X509Certificate)keyStore.getCertificate(alias));
            privateKey = keyStore.getKey(alias, this.passwordText.getText().toString().toCharArray());
         }

         String keyId = KeyManagerFactory.storeKey(this.activity.accountName, (X509Certificate[])certificates.toArray(new X509Certificate[certificates.size()]), privateKey);
         dialog.dismiss();
         Intent intent = new Intent();
         intent.putExtra("certificate", keyId);
         // The caller reads the key id from the "certificate" extra.
         this.activity.setResult(Activity.RESULT_OK, intent);
         this.activity.finish();
      } catch (Exception e) {
         this.activity.showError(e);
      }

   }
}
