package com.melletix.k9.mail.store;

import android.content.Context;

import com.melletix.k9.K9;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;

/**
 * Client certificates for the servers that ask for one: each is kept with its private key in the
 * app's own key store under the account's name.
 */
public final class KeyManagerFactory {
    private static final char[] PASSWORD = "".toCharArray();

    private KeyManagerFactory() {
    }

    private static File file() {
        return new File(K9.app.getDir("KeyStore", Context.MODE_PRIVATE), "ClientKeys.p12");
    }

    private static KeyStore load() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        File f = file();
        if (f.exists()) {
            FileInputStream in = new FileInputStream(f);
            try {
                ks.load(in, PASSWORD);
            } finally {
                in.close();
            }
        } else {
            ks.load(null, null);
        }
        return ks;
    }

    private static void save(KeyStore ks) throws Exception {
        FileOutputStream out = new FileOutputStream(file());
        try {
            ks.store(out, PASSWORD);
        } finally {
            out.close();
        }
    }

    /**
     * Stores the key with its chain under the alias; returns the alias the key is found by.
     */
    public static synchronized String storeKey(String alias, X509Certificate[] chain, Key key) throws Exception {
        KeyStore ks = load();
        ks.setKeyEntry(alias, key, PASSWORD, chain);
        save(ks);
        return alias;
    }

    public static synchronized void clearCertificateAlias(String alias) throws CertificateException {
        try {
            KeyStore ks = load();
            if (ks.containsAlias(alias)) {
                ks.deleteEntry(alias);
                save(ks);
            }
        } catch (Exception e) {
            throw new CertificateException("Unable to remove the key " + alias, e);
        }
    }

    /**
     * Key managers offering the key stored under the alias; none when there is no such key.
     */
    public static synchronized KeyManager[] getKeyManagers(String alias) throws Exception {
        KeyStore ks = load();
        if (alias == null || !ks.isKeyEntry(alias)) {
            return null;
        }
        KeyStore one = KeyStore.getInstance("PKCS12");
        one.load(null, null);
        one.setKeyEntry(alias, ks.getKey(alias, PASSWORD), PASSWORD, ks.getCertificateChain(alias));
        javax.net.ssl.KeyManagerFactory kmf =
                javax.net.ssl.KeyManagerFactory.getInstance(javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(one, PASSWORD);
        return kmf.getKeyManagers();
    }
}
