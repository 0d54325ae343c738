/*
 * Pairs a key unwrapper with the key-transport RecipientInfo it matched, as
 * CmsMessage.findDecryptor returns them; both fields are public.
 */
package pl.meldetro.smimelib.smime;

public class DecryptionInfo {
    public org.bouncycastle.operator.AsymmetricKeyUnwrapper decryptor;
    public org.bouncycastle.asn1.cms.KeyTransRecipientInfo recipientInfo;

    public DecryptionInfo(org.bouncycastle.operator.AsymmetricKeyUnwrapper decryptor, org.bouncycastle.asn1.cms.KeyTransRecipientInfo recipientInfo) {
        this.decryptor = decryptor;
        this.recipientInfo = recipientInfo;
    }
}
