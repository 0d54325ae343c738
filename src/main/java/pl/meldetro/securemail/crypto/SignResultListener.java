/*
 * Copies the signing task's outcome into the helper: on state 2 data is cast to MimeBodyPart and
 * becomes the result part, and any other state overwrites the helper's error text with no
 * cancellation exemption.
 */
package pl.meldetro.securemail.crypto;

import com.melletix.k9.mail.internet.MimeBodyPart;

import pl.meldetro.smimelib.smime.StatusListener;

class SignResultListener implements StatusListener {
    final SignAndEncryptHelper helper;
    SignResultListener(SignAndEncryptHelper helper) {
        this.helper = helper;
    }

    @Override
    public void notify(String notification, int state, Object data) {
        if (state == 2) {
            helper.resultPart = (MimeBodyPart) data;
        } else {
            helper.errorMessage = notification;
        }
    }

    @Override
    public boolean isEnabled(String notification, int state) {
        return true;
    }
}
