/*
 * Moves software slot keys to and from a password-protected PKCS#12 file. write converts each
 * slot's private key into a JCA RSA key and stores it with its certificate under the slot name,
 * using one password for both the file and every entry. read loads the file with that password and
 * puts each key-and-certificate entry into the software slot of the same name, matched ignoring
 * case, creating a slot when none exists.
 */
package pl.meldetro.securephone.android.crypto;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.List;

import pl.meldetro.smimelib.crypto.keystore.KeyStoreManager;
import pl.meldetro.smimelib.crypto.keystore.SlotKeystore;
import pl.meldetro.smimelib.crypto.keystore.SoftwareSlot;

/**
 * Keys of software slots in a password-protected PKCS#12 file: one entry a slot, named after it.
 */
public class SlotKeyFile {

    /**
     * Writes the slots that hold a key and its certificate; the others are left out.
     */
    public static void write(List<SlotKeystore> keystores, String password, File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null input initialises an empty key store; entries cannot be set before
        // this call.
        store.load(null, null);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        for (SlotKeystore keystore : keystores) {
            X509CertificateHolder certificate = keystore.getInitializationState();
            // Slots with no certificate and slots that are not software slots are skipped, so a
            // list with no qualifying slot still writes a file with no entries.
            if (certificate == null || !(keystore.getSlot() instanceof SoftwareSlot)) {
                continue;
            }
            // The library key is re-encoded as PKCS#8 and rebuilt through the RSA key factory, so
            // this path expects RSA private keys.
            PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                    PrivateKeyInfoFactory.createPrivateKeyInfo(((SoftwareSlot) keystore.getSlot()).getPrivateKey()).getEncoded()));
            Certificate cert = factory.generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
            // The entry password is the store password, which is what read relies on when it
            // fetches each key.
            store.setKeyEntry(keystore.getSlot().getName(), key, password.toCharArray(), new Certificate[]{cert});
        }
        // Creates the card's files directory if needed. The stream is closed in finally, so a
        // failure while storing does not leak the file handle.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            store.store(out, password.toCharArray());
        } finally {
            out.close();
        }
    }

    public static void write(SlotKeystore keystore, String password, File file) throws Exception {
        write(Collections.singletonList(keystore), password, file);
    }

    /**
     * Puts each key of the file into the software slot of its name (PKCS#12 keeps names in lower
     * case), making the slot when the manager has none. A wrong password throws.
     */
    public static void read(File file, String password, KeyStoreManager manager) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(file);
        try {
            store.load(in, password.toCharArray());
        } finally {
            in.close();
        }
        // Entries without a private key, or without a certificate, are skipped rather than failing
        // the whole restore.
        for (String alias : Collections.list(store.aliases())) {
            Key key = store.getKey(alias, password.toCharArray());
            Certificate cert = store.getCertificate(alias);
            if (!(key instanceof PrivateKey) || cert == null) {
                continue;
            }
            // The JCA key's encoding is turned back into library key parameters for the slot.
            softwareSlot(manager, alias).setKey(new X509CertificateHolder(cert.getEncoded()),
                    PrivateKeyFactory.createKey(key.getEncoded()));
        }
    }

    /**
     * A slot named Slot1 is written under an alias that may be read back as slot1;
     * equalsIgnoreCase still matches it. With no match, a new slot of the alias's name is added to
     * the manager.
     */
    static SoftwareSlot softwareSlot(KeyStoreManager manager, String name) {
        for (SlotKeystore keystore : manager.getKeystores()) {
            if (keystore.getSlot() instanceof SoftwareSlot && keystore.getSlot().getName().equalsIgnoreCase(name)) {
                return (SoftwareSlot) keystore.getSlot();
            }
        }
        SoftwareSlot slot = new SoftwareSlot(name);
        manager.addKeystore(new SlotKeystore(slot));
        return slot;
    }
}
