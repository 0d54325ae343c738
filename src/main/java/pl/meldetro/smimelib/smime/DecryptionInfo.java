package pl.meldetro.smimelib.smime;

/**
 * Pairs the decryptor with the recipient info whose key produced it.
 */
public class DecryptionInfo {
    public lib.org.bouncycastle.operator.l decryptor;
    public lib.org.bouncycastle.asn1.a.l recipientInfo;

    public DecryptionInfo(lib.org.bouncycastle.operator.l decryptor, lib.org.bouncycastle.asn1.a.l recipientInfo) {
        this.decryptor = decryptor;
        this.recipientInfo = recipientInfo;
    }
}
