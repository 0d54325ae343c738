/*
 * Decides whether a mail server's certificate chain is trusted when a connection is set up. get
 * hands out a per-host trust manager that first asks the platform's default trust manager and,
 * only when that refuses, asks a second trust manager built over the app's key store of accepted
 * certificates. A chain refused by both becomes the last chain, and the chain it replaces becomes
 * the previous one. addCertificateChain puts certificates into that key store, writes it back to
 * its file and makes them trusted from then on. The trust managers and the key store are static
 * and are set up lazily by init.
 */
package com.melletix.k9.mail.store;

import android.content.Context;

import com.melletix.k9.K9;
import com.melletix.k9.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Trust managers for the mail servers: a chain is trusted when the platform trusts it or when the
 * user accepted it before (kept in the app's own key store). The chain of the last refused server
 * is kept, so the setup screens can offer to accept it.
 */
public final class TrustManagerFactory {
    private static final String TAG = "TrustManagerFactory";

    /**
     * Built from the platform's default trust sources by passing a null key store to firstX509.
     */
    private static X509TrustManager defaultTrustManager;
    /**
     * Rebuilt by addCertificateChain after each addition, so that it covers the new entries.
     */
    private static X509TrustManager localTrustManager;
    private static KeyStore keyStore;
    private static File keyStoreFile;

    /**
     * Set when a chain is refused by both trust managers, or through the setters.
     */
    private static X509Certificate[] lastCertChain;
    private static X509Certificate[] previousCertChain;
    private static X509Certificate[] importedCertChain;

    private TrustManagerFactory() {
    }

    private static class SecureX509TrustManager implements X509TrustManager {
        /**
         * Used only in the log line written when the platform refuses the chain.
         */
        private final String mHost;

        SecureX509TrustManager(String host) {
            mHost = host;
        }

        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager.checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                defaultTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                MLog.info(TAG, "chain of " + mHost + " not trusted by the platform, checking accepted ones");
                try {
                    // Only the server's own certificate, chain[0], is checked against the accepted
                    // entries; an empty chain throws ArrayIndexOutOfBoundsException here.
                    localTrustManager.checkServerTrusted(new X509Certificate[] {chain[0]}, authType);
                } catch (CertificateException refused) {
                    // The old last chain moves to previous before last is overwritten; refusing
                    // chain A and then chain B leaves previous A and last B.
                    previousCertChain = lastCertChain;
                    lastCertChain = chain;
                    throw refused;
                }
            }
        }

        public X509Certificate[] getAcceptedIssuers() {
            return defaultTrustManager.getAcceptedIssuers();
        }
    }

    private static class InsecureX509TrustManager implements X509TrustManager {
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    private static synchronized void init() {
        // Returns early once set up; being synchronized, concurrent first callers build the store
        // only once.
        if (defaultTrustManager != null) {
            return;
        }
        try {
            keyStoreFile = new File(K9.app.getDir("KeyStore", Context.MODE_PRIVATE), "KeyStore.bks");
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            if (keyStoreFile.exists()) {
                FileInputStream in = new FileInputStream(keyStoreFile);
                try {
                    keyStore.load(in, "".toCharArray());
                } finally {
                    in.close();
                }
            } else {
                // With no saved file, load(null, null) makes an empty store, so only the
                // platform's trust applies until a chain is added.
                keyStore.load(null, null);
            }
            defaultTrustManager = firstX509(null);
            localTrustManager = firstX509(keyStore);
        } catch (Exception e) {
            // Any failure, such as an unreadable key store file, reaches callers of get or
            // addCertificateChain as an unchecked IllegalStateException.
            throw new IllegalStateException("Unable to set up the trust managers", e);
        }
    }

    /**
     * Returns the first X509TrustManager that the default-algorithm factory yields for the key
     * store, or throws KeyStoreException if there is none.
     */
    private static X509TrustManager firstX509(KeyStore ks) throws Exception {
        javax.net.ssl.TrustManagerFactory tmf =
                javax.net.ssl.TrustManagerFactory.getInstance(javax.net.ssl.TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("no X509 trust manager");
    }

    /**
     * The trust manager for the host; an insecure connection trusts every chain.
     */
    public static X509TrustManager get(String host, boolean secure) {
        if (!secure) {
            // Returned before init, so the key store is never loaded for insecure connections.
            return new InsecureX509TrustManager();
        }
        init();
        return new SecureX509TrustManager(host);
    }

    /**
     * Accepts the chain under the given alias: its certificates are trusted from now on.
     */
    public static synchronized void addCertificateChain(String alias, X509Certificate[] chain) throws CertificateException {
        init();
        try {
            for (int i = 0; i < chain.length; i++) {
                // Entries are named alias plus index: alias imap with three certificates gives
                // imap.0, imap.1 and imap.2; adding a shorter chain under the same alias
                // overwrites the low indexes and leaves the higher ones.
                keyStore.setCertificateEntry(alias + "." + i, chain[i]);
            }
            // Rebuilt before the file is written, so a failed write still leaves the chain trusted
            // in memory.
            localTrustManager = firstX509(keyStore);
            FileOutputStream out = new FileOutputStream(keyStoreFile);
            try {
                keyStore.store(out, "".toCharArray());
            } finally {
                out.close();
            }
        } catch (CertificateException e) {
            // CertificateException passes unchanged; other failures, such as I/O errors, are
            // wrapped in one.
            throw e;
        } catch (Exception e) {
            throw new CertificateException("Unable to store the certificate chain", e);
        }
    }

    public static X509Certificate[] getLastCertChain() {
        return lastCertChain;
    }

    public static void setLastCertChain(X509Certificate[] chain) {
        lastCertChain = chain;
    }

    /**
     * Same value as getLastCertChain.
     */
    public static X509Certificate[] getLastCertificateChain() {
        return getLastCertChain();
    }

    public static void setLastCertificateChain(X509Certificate[] chain) {
        setLastCertChain(chain);
    }

    public static X509Certificate[] getPreviousCertChain() {
        return previousCertChain;
    }

    public static void setPreviousCertChain(X509Certificate[] chain) {
        previousCertChain = chain;
    }

    public static X509Certificate[] getImportedCertChain() {
        return importedCertChain;
    }

    public static void setImportedCertChain(X509Certificate[] chain) {
        importedCertChain = chain;
    }
}
