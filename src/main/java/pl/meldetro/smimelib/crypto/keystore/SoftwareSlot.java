package pl.meldetro.smimelib.crypto.keystore;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;

import java.io.IOException;

import pl.meldetro.smimelib.crypto.PasswordBasedCipher;
import pl.meldetro.smimelib.crypto.exception.KeySlotException;

/**
 * A slot whose key is held in memory. A slot set up with a password also keeps the key encrypted
 * under it: locking drops the open key, and only the password opens it again.
 */
public class SoftwareSlot implements Slot {
    private final String name;
    private X509CertificateHolder certificate;
    private AsymmetricKeyParameter privateKey;
    private byte[] sealedKey;
    private boolean autoLock;

    public SoftwareSlot(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A new key (restored, or none when wiped) comes without a password; the slot's own key with a
     * new certificate keeps it.
     */
    public void setKey(X509CertificateHolder certificate, AsymmetricKeyParameter privateKey) {
        if (privateKey == null || privateKey != this.privateKey) {
            sealedKey = null;
        }
        this.certificate = certificate;
        this.privateKey = privateKey;
    }

    /**
     * Sets the slot up with its key kept under the password; the key stays open until locked.
     */
    public void setKey(X509CertificateHolder certificate, AsymmetricKeyParameter privateKey, String password) throws IOException {
        setKey(certificate, privateKey);
        sealedKey = PasswordBasedCipher.encrypt(PrivateKeyInfoFactory.createPrivateKeyInfo(privateKey).getEncoded(), password);
    }

    /**
     * Opens the key with the password; a wrong one is refused and leaves the slot as it was.
     */
    public synchronized void unlock(String password) throws KeySlotException {
        if (sealedKey != null) {
            try {
                privateKey = PrivateKeyFactory.createKey(PasswordBasedCipher.decrypt(sealedKey, password));
            } catch (Exception e) {
                throw new KeySlotException("Wrong password for slot " + name, e);
            }
        }
    }

    /**
     * Drops the open key; a slot with no password has nothing to open it with, so it stays open.
     */
    public synchronized void lock() {
        if (sealedKey != null) {
            privateKey = null;
        }
    }

    public boolean isLocked() {
        return sealedKey != null && privateKey == null;
    }

    public void setAutoLock(boolean autoLock) {
        this.autoLock = autoLock;
    }

    /**
     * @return the key to sign and decrypt with; locks the slot again after this use when auto lock
     *         is on
     * @throws KeySlotException while the slot is locked
     */
    public synchronized AsymmetricKeyParameter openKey() throws KeySlotException {
        AsymmetricKeyParameter key = privateKey;
        if (isLocked()) {
            throw new KeySlotException("Slot " + name + " is locked");
        }
        if (autoLock) {
            lock();
        }
        return key;
    }

    X509CertificateHolder getCertificate() {
        return certificate;
    }

    public AsymmetricKeyParameter getPrivateKey() {
        return privateKey;
    }
}
