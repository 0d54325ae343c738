/*
 * Handles the expiry dialog's positive button, choosing a follow-up from the number of
 * certificates it was given. A single certificate is looked up in the S/MIME key store by its slot
 * unique name, and its encoded certificate and email go to
 * SecurePhoneHelper.openUnsupportedOnClient. Any other count opens the certificate manager
 * instead. Both calls receive a ResourceNoPackageHandler with a context string and a
 * DefaultNoLicenseHandler, and the dialog is dismissed after either branch.
 */
package pl.meldetro.securemail.cert;

import android.content.DialogInterface;

import com.melletix.k9.Account;
import com.melletix.k9.Preferences;

import pl.meldetro.securemail.DefaultNoLicenseHandler;
import pl.meldetro.securemail.R;
import pl.meldetro.securemail.ResourceNoPackageHandler;
import pl.meldetro.securemail.cert.CertAboutToExpireDialogFragment.RenewHolder;
import pl.meldetro.securephone.android.ParcelableIdentity;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateAlias;
import pl.meldetro.smimelib.crypto.cert.CertificateUtils;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.crypto.keystore.KeyEntry;

class CertRenewClickListener implements DialogInterface.OnClickListener {
    /**
     * This is the same array the dialog received. Only the first entry's slotUniqueName is read,
     * and only when the array has exactly one entry.
     */
    final RenewHolder[] holders;
    /**
     * Supplies the Activity for the preference and helper calls, and is the fragment dismissed
     * after a click.
     */
    final CertAboutToExpireDialogFragment fragment;

    CertRenewClickListener(CertAboutToExpireDialogFragment fragment, RenewHolder[] holders) {
        this.fragment = fragment;
        this.holders = holders;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Mirrors the dialog's label choice: exactly one entry takes the renew path, while several
        // entries or an empty array open the certificate manager.
        if (holders.length == 1) {
            // The alias is built from the slot's unique name, not its friendly name, so the holder
            // must carry the key store's own identifier.
            KeyEntry keyEntry = SmimeLibrary.getKeyStore().getKeyEntry(new CertificateAlias(holders[0].slotUniqueName));
            ParcelableIdentity identity = null;
            try {
                if (CertificateUtils.getCommonName(keyEntry.getCertificate()).split(" ").length > 1) {
                    identity = new ParcelableIdentity(CertificateUtils.getCommonName(keyEntry.getCertificate()).split(" ")[0],
                            CertificateUtils.getCommonName(keyEntry.getCertificate()).split(" ")[1], keyEntry.getEmail());
                } else {
                    for (Account account : Preferences.getPreferences(fragment.getActivity()).getAccounts()) {
                        if (account.getEmail().equals(keyEntry.getEmail())) {
                            identity = new ParcelableIdentity(account.getIdentityName().name, account.getIdentityName().surname, keyEntry.getEmail());
                            break;
                        }
                    }
                }
                if (identity == null) {
                    new ParcelableIdentity(null, null, keyEntry.getEmail());
                }
            } catch (CryptoEngineException e) {
                e.printStackTrace();
            }
            // A CryptoEngineException here is printed and swallowed, so nothing opens but the
            // dialog still closes below.
            try {
                SecurePhoneHelper.openUnsupportedOnClient(fragment.getActivity(), new ResourceNoPackageHandler(
                        R.string.secure_phone_install_context_renew_certificate), new DefaultNoLicenseHandler(),
                        keyEntry.getEncodedCertificate(), keyEntry.getEmail());
            } catch (CryptoEngineException e) {
                e.printStackTrace();
            }
        } else {
            SecurePhoneHelper.openCertificateManager(fragment.getActivity(), new ResourceNoPackageHandler(
                    R.string.secure_phone_install_context_certificate_management), new DefaultNoLicenseHandler());
        }
        // Runs after both branches, including after a caught exception, so the dialog never stays
        // open once a button is pressed.
        fragment.dismiss();
    }
}
