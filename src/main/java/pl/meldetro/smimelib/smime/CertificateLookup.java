/*
 * Turns a set of e-mail addresses into encryption certificates and downloads certificates from a
 * certificate server. resolveRecipients skips invalid addresses and takes the account's own
 * certificate from the key store. Every other address is first searched in the local repository
 * with an e-mail selector and the cache, then, if allowed, on the server through fetchCertificate.
 * All fetch methods end in requestCertificate, which builds a signed form, posts it, decodes a
 * Base64 body on status 200 and may add the result to the certificate checker. collectRecipients
 * gathers the lower-cased addresses of a message envelope into a set suited to this lookup.
 */
package pl.meldetro.smimelib.smime;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import pl.meldetro.contrib.bc.selector.EmailCertSelector;
import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.remote.smimelib.RemoteSmimelibUtils;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.CertStoreException;

import pl.meldetro.smimelib.crypto.keys.AppKeyStore;
import pl.meldetro.smimelib.crypto.cert.CertSelectionContext;
import pl.meldetro.smimelib.crypto.cert.CertificateQuery;
import pl.meldetro.smimelib.crypto.csr.RequestException;
import pl.meldetro.smimelib.crypto.exception.CryptoEngineException;
import pl.meldetro.smimelib.crypto.keystore.KeyEntry;
import pl.meldetro.smimelib.log.OperationLog;
import pl.meldetro.smimelib.network.CertificateRequester;
import pl.meldetro.smimelib.network.HttpResponse2;
import pl.meldetro.smimelib.util.EmailValidator;

public final class CertificateLookup {

    /**
     * Private so the class is used only through its static methods.
     */
    private CertificateLookup() {
    }

    /**
     * Convert list of email addresses into list of certificates. If lookup for one of the certificates fails, an
     * SMIMEException naming the addressee is thrown.
     * If accountEmail is present, account's own certificate is looked up in the key store.
     *
     * @param emails List of email addresses.
     * @param accountEmail Account's own e-mail address.
     * @param remoteAllowed Set this flag to true if you want to allow remote certificate fetching.
     * @param cache Cache collection used to supplement certificate repository.
     * @return List of certificates.
     */
    public static java.util.Set resolveRecipients(java.util.Set emails,
                                      String accountEmail,
                                      boolean remoteAllowed,
                                      CertificateCache cache)
            throws SMIMEException {

        // Iterates over an array copy of the set; each element is cast to String, so a non-String
        // element throws ClassCastException.
        Object[] emailsArray = emails.toArray();
        // A certificate equal to one already added is not stored again, so two addresses that map
        // to one certificate give one entry and the result can be smaller than the input.
        java.util.Set certs = new java.util.HashSet();
        for (int j = 0; j < emailsArray.length; j++) {
            String email = (String) emailsArray[j];
            // Addresses that fail validation are skipped without an error, so an empty or
            // all-invalid input returns an empty set.
            if (EmailValidator.isValidEmail(email)) {
                org.bouncycastle.cert.X509CertificateHolder cert;
                // The comparison is exact and case-sensitive, so the account address must match
                // the set entry as written; collectRecipients lower-cases its entries. The
                // account's own address is looked up only in the key store, never on the server.
                if (email.equals(accountEmail)) {
                    cert = lookupCertificateInKeystore(accountEmail, cache);
                } else {
                    // resolveCertificate throws on its own when nothing is found, so a null
                    // reaching the check below comes from the key-store branch, which raises
                    // message 200 with the address appended.
                    cert = resolveCertificate(email, accountEmail, remoteAllowed, cache);
                }

                if (cert == null) {
                    if (accountEmail != null && accountEmail.equals(email)) {
                        throw new SMIMEException(SmimeLibrary.getMessage(200) + email);
                    } else {
                        throw new SMIMEException(SmimeLibrary.getMessage(130) + email);
                    }
                }

                certs.add(cert);
            }
        }
        return certs;
    }

    /**
     * Finds an encryption certificate for one address, local search first and then an optional
     * server fetch; it returns a non-null certificate or throws SMIMEException. signerEmail is
     * sent as the requestor of the fetch and selects which error message is raised.
     */
    private static org.bouncycastle.cert.X509CertificateHolder resolveCertificate(final String email,
                                                              String signerEmail,
                                                              boolean remoteAllowed,
                                                              CertificateCache cache)
            throws SMIMEException {
        org.bouncycastle.cert.X509CertificateHolder cert = null;
        if (cert == null) {
            // look for certificate for any e-mail
            if (MLog.DEBUG) {
                MLog.debug(MLog.tag(CertificateLookup.class),
                        "Key management certificate preferences not found for " + email +
                                ", trying to look for certificate using e-mail address.");
            }
            // Searches the repository and the given cache with an e-mail selector, restricted to
            // the encryption selection context.
            cert = pl.meldetro.smimelib.crypto.CertificateLookup.findCertificate(new EmailCertSelector(email), cache,
                    CertSelectionContext.ENCRYPTION);
        }

        if (cert == null) {
            // With remote fetching disabled, a local miss goes straight to the exception below.
            if (remoteAllowed) {
                cert = null;
                try {
                    // Passes signerEmail as the requestor and stores a received certificate in the
                    // checker. A RequestException is swallowed so it ends in the same not-found
                    // error, and an IOException inside the request also comes back as null.
                    cert = CertificateLookup.fetchCertificate(email, signerEmail);
                } catch (RequestException e) { // ignored, the certificate is reported as not found
                }
            }
            if (cert == null) {
                if (signerEmail != null && signerEmail.equals(email)) {
                    throw new SMIMEException(SmimeLibrary.getMessage(200) + email);
                } else {
                    throw new SMIMEException(SmimeLibrary.getMessage(130) + email);
                }
            }
        }

        return cert;
    }

    /**
     * Check local keystore for user's own certificate.
     */
    private static org.bouncycastle.cert.X509CertificateHolder lookupCertificateInKeystore(String email, CertificateCache cache) {
        org.bouncycastle.cert.X509CertificateHolder cert = null;
        CertificateQuery query = RemoteSmimelibUtils.keySlotStrategyForEmail(email, cache);
        KeyEntry entry = SmimeLibrary.getKeyStore().findKey(query);
        if (entry != null) {
            try {
                cert = entry.getCertificate();

            } catch (CryptoEngineException e) {
                if (MLog.WARN) {
                    MLog.warn(MLog.tag(CertificateLookup.class),
                            "Failed to read certificate from slot: " + e.getMessage());
                }
            }
        }
        return cert;
    }

    /**
     * Collects recipients from a given SMIME Message
     * @param msg SMIME Message
     * @param bcc whether recipients from the bcc list are included
     * @return lower-cased addresses of the recipients and the sender
     */
    public static java.util.Set collectRecipients(org.logicprobe.LogicMail.message.MessageEnvelope msg, boolean bcc) {
        // The set removes duplicates, so an address present in both to and cc appears once; bcc
        // entries join only when the flag is set.
        java.util.Set certs = new java.util.HashSet();

        if (msg.to != null) {
            for (int i = 0; i < msg.to.length; i++) {
                String cc = org.bouncycastle.util.Strings.toLowerCase(msg.to[i]);
                certs.add(cc.toLowerCase());
            }
        }

        if (msg.cc != null) {
            for (int i = 0; i < msg.cc.length; i++) {
                String wl = org.bouncycastle.util.Strings.toLowerCase(msg.cc[i]);
                certs.add(wl.toLowerCase());
            }
        }

        if (bcc && msg.bcc != null) {
            for (int i = 0; i < msg.bcc.length; i++) {
                String bcc0 = org.bouncycastle.util.Strings.toLowerCase(msg.bcc[i]);
                certs.add(bcc0.toLowerCase());
            }
        }

        // The first entry of msg.from is always added, so a null or empty array throws.
        final String from = org.bouncycastle.util.Strings.toLowerCase(msg.from[0]);
        // The sender goes into the same set, so resolving this set also resolves the sender's
        // certificate.
        certs.add(from.toLowerCase());

        return certs;
    }

    /**
     * Download recipient's SMIME certificate from the certificate server.
     *
     * @param emailAddress recipient's e-mail address for whom certificate will be downloaded
     * @throws pl.meldetro.smimelib.crypto.csr.RequestException if the request fails
     */
    public static org.bouncycastle.cert.X509CertificateHolder fetchCertificate(String emailAddress,
                                                           String requestorEmailAddress)
            throws RequestException {
        // A received certificate is always handed to the certificate checker.
        return fetchCertificateOptionally(emailAddress, requestorEmailAddress, true);
    }

    public static org.bouncycastle.cert.X509CertificateHolder fetchCertificateOptionally(String emailAddress,
                                                                     String requestorEmailAddress,
                                                                     boolean storeRootCertificate)
            throws RequestException {
        // A null SHA-1 leaves the sha1 field out of the request.
        return requestCertificate(emailAddress, requestorEmailAddress, null, storeRootCertificate);
    }

    /**
     * Download recipient's SMIME certificate from the certificate server.
     *
     * @param sha1                 SHA1 of certificate to be requested
     * @throws pl.meldetro.smimelib.crypto.csr.RequestException if the request fails
     */
    public static org.bouncycastle.cert.X509CertificateHolder fetchCertificateBySha1(String sha1, String emailAddress)
            throws RequestException {
        // The address serves as both subject and requestor, and the result is never stored in the
        // checker.
        return requestCertificate(emailAddress, emailAddress, sha1, false);
    }

    /**
     * Builds the request form, signs it, posts it and decodes the reply. Returns null when the
     * server answers with a status other than 200 or the transport throws IOException.
     */
    private static org.bouncycastle.cert.X509CertificateHolder requestCertificate(String emailAddress,
                                                              String requestorEmailAddress,
                                                              final String sha1,
                                                              boolean storeRootCertificate)
            throws RequestException {
        final CertificateRequester requester = SmimeLibrary.getSmimeConfig();
        Hashtable requestData = new Hashtable();
        requestData.put("email", emailAddress);
        // TextUtils.isEmpty treats null and an empty string alike, so both leave the field out.
        if (!TextUtils.isEmpty(sha1)) {
            requestData.put("sha1", sha1);
        }
        requestData.put("requestorEmail", requestorEmailAddress);
        requestData.put("deviceId", SmimeLibrary.getVersionName());

        // emailAddress and requestorEmailAddress must be non-null, because their bytes are signed
        // by the application key store in the next step.
        AppKeyStore appKeyStore = SmimeLibrary.getCertificateRepository();

        // sign request data
        byte[] hash = appKeyStore.sign(requestorEmailAddress.getBytes(), emailAddress.getBytes());

        // The signature covers the requestor and recipient address bytes in the platform default
        // charset and travels as Base64 text.
        byte[] signature = org.bouncycastle.util.encoders.Base64.encode(hash);

        requestData.put("signature", new String(signature));

        // add application certificate
        byte[] applicationCertEncoded = appKeyStore.getApplicationCertificate();

        // The application's own certificate is sent with the request, also as Base64 text.
        requestData.put("applicationCertificate", new String(org.bouncycastle.util.encoders.Base64.encode(applicationCertEncoded)));

        // lang carries the ISO language code of the device's default locale.
        requestData.put("lang", Locale.getDefault().getLanguage());

        final OperationLog operationLog = SmimeLibrary.getSignatureConfig();
        // The log gets message 131 plus the address and is started before the network call; the
        // finally block finishes it whether the call succeeds, fails or returns early.
        operationLog.setMessage(2, SmimeLibrary.getMessage(131) + emailAddress);
        operationLog.start();

        org.bouncycastle.cert.X509CertificateHolder certificate;
        try {

            // The response body is expected to be Base64 of a DER-encoded certificate.
            HttpResponse2 response = requester.createRequest("certs.example",
                    "/CertEnrollmentService2/cert/get", requestData,
                    true, 8443);

            // Any other status gives null rather than an exception; a body that decodes but does
            // not parse as a certificate makes the holder constructor throw IOException, caught
            // below, so it also yields null.
            if (response.getStatusCode() == 200) {
                certificate = new org.bouncycastle.cert.X509CertificateHolder(
                        org.bouncycastle.util.encoders.Base64.decode(response.getBody()));
            } else {
                certificate = null;
            }

        } catch (IOException e) {
            // Returns before the storing step, after the finally block has finished the log.
            return null;
        } finally {
            operationLog.finish();
        }
        // The checker receives the certificate only when storeRootCertificate is set; a
        // CertStoreException there is logged, not thrown, and the certificate is still returned.
        if (certificate != null & storeRootCertificate) {
            try {
                SmimeLibrary.getCertificateChecker().addCertificate(certificate);
            } catch (CertStoreException e) {
                if (MLog.WARN) {
                    MLog.warn(MLog.tag(CertificateLookup.class), "Received root cert?: " + e.getMessage());
                }
            }
        }
        return certificate;
    }
}
