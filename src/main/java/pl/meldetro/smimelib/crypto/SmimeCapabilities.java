/*
 * Models a peer's S/MIME capabilities as two integer levels, cipherLevel and signatureLevel, used
 * as indexes into CryptoAlgorithms tables. Instances come from a SignerInfo's smimeCapabilities
 * attribute, from a packed Integer, from cached default singletons, or from fromCertificates,
 * which asks the CertificateChecker about each certificate and keeps the lowest levels. supports
 * then checks those levels against a SecurityPolicy; each check is policy value <= level, so
 * higher levels satisfy more policies.
 */
package pl.meldetro.smimelib.crypto;

import java.util.Enumeration;
import java.util.Vector;

import java.util.Iterator;
import java.util.Set;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.smime.SMIMECapability;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.cert.X509CertificateHolder;

import pl.meldetro.securephone.android.MLog;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.cert.CertificateUtils;

import pl.meldetro.smimelib.smime.CryptoAlgorithms;
import pl.meldetro.smimelib.smime.SecurityPolicy;

public final class SmimeCapabilities {

    public static SmimeCapabilities getInstance(boolean best) {
        // Two lazily created shared instances: best gives the strict defaults, otherwise the
        // non-strict ones; both are marked default.
        if (best) {
            if (defaultInstance == null)
                defaultInstance = new SmimeCapabilities(true);
            return defaultInstance;
        } else {
            if (fallbackInstance == null)
                fallbackInstance = new SmimeCapabilities(false);
            return fallbackInstance;
        }
    }

    public static SmimeCapabilities fromCertificates(Set crtList) {
        CertificateChecker checker = SmimeLibrary.getCertificateChecker();

        if (MLog.debugEnabled){
            if (MLog.debugEnabled)
                MLog.debug(MLog.tagFor(SmimeCapabilities.class), "Determining best SMIME capabilities for certificates; count: "+crtList.size());
        }
        Iterator iter = crtList.iterator();
        // Both start at 3 and can only fall, so an empty set yields levels 3 and 3, not default.
        // Example: certificates with levels (2,3) and (3,1) give cipher 2 and signature 1.
        int sign = CSIGN, encr = CENCR;
        boolean def = false;

        while (iter.hasNext()) {
            X509CertificateHolder item = (X509CertificateHolder) iter.next();
            SmimeCapabilities caps = checker.getCapabilities(item);
            // Comparison is by identity: the shared best-default instance never marks the result
            // default, while any other default instance does.
            def |= ((caps != defaultInstance) && caps.isDefault());
            sign = Math.min(caps.getSignatureLevel(), sign);
            encr = Math.min(caps.getCipherLevel(), encr);
            if (MLog.debugEnabled){
                if (MLog.debugEnabled)
                    MLog.debug(MLog.tagFor(SmimeCapabilities.class), new StringBuffer().append("SMIME capabilities for ")
                            .append(CertificateUtils.getCommonName(item)).append(" (hash ")
                            .append(item.hashCode()).append(") are ").append(caps).toString());
            }
        }
        SmimeCapabilities result = new SmimeCapabilities(def, encr, sign);
        if (MLog.debugEnabled){
            if (MLog.debugEnabled)
                MLog.debug(MLog.tagFor(SmimeCapabilities.class), "Final SMIME capabilities for set of certificates is  "+result);
        }
        return result;
    }

    public static boolean supports(SecurityPolicy policy, SmimeCapabilities caps) {

        // the cipher matters only from mode 2, the hash only from mode 1
        boolean cipherok =  policy.getSecurityMode() < 2
                || policy.getEncryptionStrength() <= caps.getCipherLevel();
        boolean signok =  policy.getSecurityMode() < 1
                || policy.getHashAlgorithm() <= caps.getSignatureLevel();

        // Example: mode 2, encryption strength 2 and hash 1 against caps with cipher 1 and
        // signature 3 fails on the cipher check only.
        return cipherok && signok;
    }

    private SmimeCapabilities(boolean def) {
        setDefaults(def);
    }

    private SmimeCapabilities(boolean def, int encr, int sign) {
        this.isDefault =  def;
        this.cipherLevel = encr;
        this.signatureLevel = sign;
    }

    public SmimeCapabilities(SignerInfo attCap) {
        ASN1Set seq = attCap.getAuthenticatedAttributes();
        if (seq != null) {
            org.bouncycastle.asn1.smime.SMIMECapabilities result = null;
            for (Enumeration ee = seq.getObjects(); ee.hasMoreElements();) {
                Attribute item = Attribute.getInstance(ee.nextElement());
                if (item.getAttrType().equals(org.bouncycastle.asn1.smime.SMIMEAttributes.smimeCapabilities)) {
                    // Only the first smimeCapabilities attribute is read; a missing one, or no
                    // authenticated attributes at all, falls back to non-strict defaults of 0 and
                    // 0.
                    result = org.bouncycastle.asn1.smime.SMIMECapabilities.getInstance(item);
                    break;
                }
            }
            if (result == null)
                setDefaults(false);
            else
                parseCapabilities(result);
        } else
            setDefaults(false);
    }

    public SmimeCapabilities(Integer caps) {
        isDefault = false;
        int i = caps.intValue();
        // Inverse of toInteger: 2003 splits into cipherLevel 2 and signatureLevel 3; caps must not
        // be null.
        cipherLevel = i / 1000;
        signatureLevel = i % 1000;
    }

    public Integer toInteger() {
        // Packs both levels as cipher * 1000 + signature, which round-trips only while
        // signatureLevel stays below 1000.
        return new Integer(cipherLevel * 1000 + signatureLevel);
    }

    private void setDefaults(boolean strict) {
        // Defaults are flagged in strict mode too, and fromCertificates reads that flag through
        // isDefault.
        isDefault = true;
        if (strict) {
            cipherLevel = CSIGN;
            signatureLevel = CENCR;
        }
        else {
            cipherLevel = CNONE;
            signatureLevel = CNONE;
        }
    }

    /**
     * Fill {@link #cipherLevel} and {@link #signatureLevel} based on contents
     * of capabilities field.
     *
     * @param caps attribute with SMIME capabilities
     */
    private void parseCapabilities(org.bouncycastle.asn1.smime.SMIMECapabilities caps) {
        isDefault = false;
        // A null identifier asks Bouncy Castle for every capability in the attribute.
        Vector enc = caps.getCapabilities((ASN1ObjectIdentifier) null);
        // -1 marks "nothing found yet", so any index of 0 or higher replaces it.
        cipherLevel = -1;
        signatureLevel = -1;
        for (Enumeration ee = enc.elements(); ee.hasMoreElements();) {
            SMIMECapability dd = (SMIMECapability) ee.nextElement();
            int tmp = CryptoAlgorithms.indexOfHash(dd.getCapabilityID());
            // Each ID is tried with indexOfHash first; only when that gives -1 or does not beat
            // the current cipherLevel is it tried with indexOfCipher, which can raise
            // signatureLevel.
            if ( (-1 != tmp) && (tmp > cipherLevel)) {
                cipherLevel = tmp;
            } else {
                tmp = CryptoAlgorithms.indexOfCipher(dd.getCapabilityID());
                if ( (-1 != tmp) && (signatureLevel < tmp))
                    signatureLevel = tmp;
            }
        }
        // Levels still at -1 become CNONE, so an attribute with no known algorithm gives 0 and 0.
        if (-1 == cipherLevel)
            cipherLevel = CNONE;
        if (-1 == signatureLevel)
            signatureLevel = CNONE;
    }

    public int getCipherLevel() {
        return cipherLevel;
    }

    public int getSignatureLevel() {
        return signatureLevel;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public String toString() {
        return new StringBuffer()
        .append(CryptoAlgorithms.getSignatureAlgorithmNames()[cipherLevel])
        .append(", ").append(
               CryptoAlgorithms.getCipherAlgorithmNames()[signatureLevel])
        .append(isDefault ? ", default " : ", NOT default").
        toString();
    }

    private boolean isDefault;

    private int cipherLevel;
    private int signatureLevel;

    private final static int CNONE = 0;

    private final static int CSIGN = 3;

    private final static int CENCR = 3;
    private static SmimeCapabilities defaultInstance,  fallbackInstance;

}
