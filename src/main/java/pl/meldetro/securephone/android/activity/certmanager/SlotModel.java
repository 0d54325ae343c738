/*
 * A certificate slot that also records the keystore entry it came from and an issue status. The
 * status field defaults to STATUS_UNKNOWN, but the constructor always overwrites it with the value
 * passed in, even null.
 */
package pl.meldetro.securephone.android.activity.certmanager;

import pl.meldetro.smimelib.crypto.keystore.KeyStoreEntry;

public class SlotModel extends CertificateSlot{

    private KeyStoreEntry keyStore;
    private SlotModel$CertificateIssueStatus issueStatus = SlotModel$CertificateIssueStatus.STATUS_UNKNOWN;

    public SlotModel(KeyStoreEntry keyStore, String slotName, org.bouncycastle.cert.X509CertificateHolder certificateHolder,
                     SlotModel$CertificateIssueStatus issueStatus) {
        super(slotName, certificateHolder);
        setKeyStore(keyStore);
        this.issueStatus = issueStatus;
    }

    public KeyStoreEntry getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStoreEntry keyStore) {
        this.keyStore = keyStore;
    }

    public SlotModel$CertificateIssueStatus getIssueStatus() {
        return issueStatus;
    }
}
