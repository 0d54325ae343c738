/*
 * Confirms the wipe. Each key store whose slot is a SoftwareSlot gets null for both arguments of
 * setKey, and other slots are left alone. The dialog then closes, and a CertificateManagerActivity
 * host refreshes its list.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import android.app.Activity;
import android.content.DialogInterface;

import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;

/**
 * Wipes the software key store: every software slot loses its key and certificate.
 */
class WipeConfirmListener implements DialogInterface.OnClickListener {

    private final KeyStoreWipeConfirmationDialogFragment fragment;

    WipeConfirmListener(KeyStoreWipeConfirmationDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        for (SlotKeystore keystore : SmimeLibrary.getKeyStoreManager().getKeystores()) {
            if (keystore.getSlot() instanceof SoftwareSlot) {
                ((SoftwareSlot) keystore.getSlot()).setKey(null, null);
            }
        }
        // The activity is taken before dismiss because the refresh below needs it.
        Activity activity = fragment.getActivity();
        fragment.dismiss();
        // Any other host, and a null activity, fail the instanceof check and get no refresh.
        if (activity instanceof CertificateManagerActivity) {
            ((CertificateManagerActivity) activity).refresh();
        }
    }
}
