/*
 * Working security policy derived from LicenseSettings, with listeners told of security mode
 * changes. The constructor fixes a minimum mode, taken from the settings and the caller when
 * licensed and 0 otherwise, then reload copies the settings and raises the mode to that minimum.
 * Encryption strength and hash algorithm indexes become algorithm identifiers through
 * CryptoAlgorithms.
 */
package pl.meldetro.smimelib.smime;

import pl.meldetro.smimelib.SmimeLibrary;

public class SecurityPolicy {
    protected int securityMode;
    protected int encryptionStrength;
    protected int hashAlgorithm;
    protected boolean requireSignature;
    protected boolean requireEncryption;
    protected String statusText;
    /**
     * No duplicate check, so a listener added twice is called twice.
     */
    java.util.List listeners = new java.util.ArrayList();

    protected LicenseSettings settings;

    protected int minimumSecurityMode;

    public SecurityPolicy(LicenseSettings settings, int minSecurityMode) {
        this.settings = settings;
        // Unlicensed use gets minimum 0; licensed use takes the larger of the stored and the
        // passed minimum, so 1 and 2 give 2.
        this.minimumSecurityMode = SmimeLibrary.getLicenseInfo().isLicensed() ? Math.max(settings.getMinimumSecurityMode(), minSecurityMode) : 0;
        reload();
    }

    public void addListener(SecurityModeListener listener) {
        listeners.add(listener);
    }

    private void reload() {
        securityMode = Math.max(settings.getSecurityMode(),  minimumSecurityMode);
        encryptionStrength = settings.getEncryptionStrength();
        hashAlgorithm = settings.getHashAlgorithm();
        // Both flags follow the mode: 0 requires neither, 1 or more requires signing and
        // encryption; the setters below can change each flag on its own.
        requireSignature = (securityMode >= 1);
        requireEncryption = (securityMode >= 1);
        statusText = "";
    }

    public org.bouncycastle.asn1.ASN1ObjectIdentifier getEncryptionOid() {
        return CryptoAlgorithms.getHashOid(encryptionStrength);
    }

    public org.bouncycastle.asn1.x509.AlgorithmIdentifier getHashAlgorithmIdentifier() {
        return CryptoAlgorithms.getAlgorithmIdentifier(hashAlgorithm);
    }

    public org.bouncycastle.asn1.x509.AlgorithmIdentifier getDigestIdentifier() {
        // Maps the signature algorithm identifier to its digest, so sha256WithRSAEncryption gives
        // SHA-256.
        org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder calculatorBuilder = new org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder();
        return calculatorBuilder.find(getHashAlgorithmIdentifier());
    }

    /**
     * A signature carries the signer's chain without its root.
     */
    public boolean includeChainCertificates() {
        return true;
    }

    public boolean includeRootCertificate() {
        return false;
    }

    public int getSecurityMode() {

        return securityMode;
    }

    public boolean isRequireSignature() {
        return requireSignature;
    }

    public boolean isRequireEncryption() {
        return requireEncryption;
    }

    public void setSecurityMode(int securityMode) {
        // Listeners are called only on a real change and before the field is updated, so
        // getSecurityMode inside a callback still returns the old mode; the minimum is not
        // enforced here.
        if (this.securityMode != securityMode) {
            java.util.Iterator it = listeners.iterator();
            while(it.hasNext()) {
                SecurityModeListener listener = (SecurityModeListener) it.next();
                listener.onSMIMEMessageModeChange(this.securityMode, securityMode);
            }
        }
        this.securityMode = securityMode;
    }

    public int getEncryptionStrength() {
        return encryptionStrength;
    }

    public void setEncryptionStrength(int encryptionStrength) {
        this.encryptionStrength = encryptionStrength;
    }

    public int getHashAlgorithm() {
        return hashAlgorithm;
    }

    public void setHashAlgorithm(int hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    public void setRequireSignature(boolean requireSignature) {
        this.requireSignature = requireSignature;
    }

    public void setRequireEncryption(boolean requireEncryption) {
        this.requireEncryption = requireEncryption;
    }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public void copyFrom(SecurityPolicy policy) {
        requireSignature = policy.requireSignature;
        requireEncryption = policy.requireEncryption;
        statusText = policy.statusText;
        encryptionStrength = policy.encryptionStrength;
        hashAlgorithm = policy.hashAlgorithm;
        // The other policy's listeners are appended to the existing ones, so a listener present in
        // both ends up registered twice.
        listeners.addAll(policy.listeners);
        minimumSecurityMode = policy.minimumSecurityMode;
        settings = policy.settings;
        // The mode is set last through setSecurityMode so the combined listener list, including
        // the ones just copied, hears of a change.
        setSecurityMode(policy.securityMode);
    }
}
