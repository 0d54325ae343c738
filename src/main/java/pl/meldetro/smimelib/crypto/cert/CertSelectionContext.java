package pl.meldetro.smimelib.crypto.cert;

/**
 * What a chosen certificate will be used for; decides the key usage it must allow.
 */
public enum CertSelectionContext {
    ENCRYPTION(org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment),
    DECRYPTION(org.bouncycastle.asn1.x509.KeyUsage.keyEncipherment),
    SIGNING(org.bouncycastle.asn1.x509.KeyUsage.digitalSignature);

    final int keyUsage;

    CertSelectionContext(int keyUsage) {
        this.keyUsage = keyUsage;
    }
}
