/*
 * Carries a signer's preferred encryption key, as the tagged identifier from the S/MIME encryption
 * key preference attribute, plus an optional issuer name hint. One constructor reads the attribute
 * from a SignerInfo's authenticated attributes, and the other wraps an already decoded ASN.1
 * object. setKeyHint can add the hint afterwards, and hasPreferredKey tells whether
 * getPreferredKey returns a value.
 */
package pl.meldetro.smimelib.crypto;

import java.util.Enumeration;

import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.RecipientKeyIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ASN1Set;

import pl.meldetro.securephone.android.MLog;

public class EncryptionKeyPreference {

    private ASN1TaggedObject preferredKey = null;
    private X500Name keyHint = null;

    /**
     * A tagged object becomes the preferred key and a sequence becomes the hint. Any other type, including null,
     * leaves both unset.
     */
    public EncryptionKeyPreference(Object object) {
        if (object instanceof ASN1TaggedObject) {
            this.preferredKey = (ASN1TaggedObject) object;
        } else if (object instanceof ASN1Sequence) {
            // X500Name.getInstance decodes the sequence as a distinguished name.
            this.keyHint = X500Name.getInstance(object);
        }
    }

    /**
     * Scans attribute items whose type equals encrypKeyPref. The hint is never set here.
     */
    public EncryptionKeyPreference(SignerInfo attribute) {
        ASN1Set seq = attribute.getAuthenticatedAttributes();
        ASN1TaggedObject encKeyPref = null;
        // Without authenticated attributes the loop is skipped and preferredKey ends null.
        if (seq != null) {
            for (Enumeration ee = seq.getObjects(); ee.hasMoreElements();) {
                Attribute item = Attribute.getInstance(ee.nextElement());
                if (item.getAttrType().equals(org.bouncycastle.asn1.smime.SMIMEAttributes.encrypKeyPref)) {
                    for (Enumeration v = item.getAttrValues().getObjects();v.hasMoreElements();) {
                        Object dr = v.nextElement();
                        if (dr instanceof ASN1TaggedObject) {
                            ASN1TaggedObject n = (ASN1TaggedObject)dr;
                            org.bouncycastle.asn1.ASN1Encodable optValue = null;
                            // tag 0: issuer and serial, 1: key identifier, 2: alternative identifier
                            switch (n.getTagNo()) {
                                case 0:
                                    // Tag 0 wraps its content explicitly, while tags 1 and 2 are
                                    // read as implicitly tagged, hence the false argument.
                                    optValue = org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(n.getExplicitBaseObject());
                                    break;
                                case 1:
                                    optValue = RecipientKeyIdentifier.getInstance(n, false);
                                    break;
                                case 2:
                                    optValue = org.bouncycastle.asn1.ASN1OctetString.getInstance(n, false);
                                    break;
                            }
                            // The tagged object itself is kept, not the parsed value; the parse
                            // only confirms the tag is one of the three known forms, and any other
                            // tag leaves optValue null so it is skipped.
                            if (optValue != null) {
                                encKeyPref = n;
                            }
                            if (MLog.debugEnabled){
                                MLog.debug(MLog.tagOf(this), "Encryption key pref: "+ dr.toString());
                            }
                        }
                    }
                }
            }
        }

        // Each accepted value overwrites the previous one, so with several candidates the last one
        // found wins.
        this.preferredKey = encKeyPref;
    }

    public void setKeyHint(X500Name keyHint) {
        this.keyHint = keyHint;
    }

    public X500Name getKeyHint() {
        return keyHint;
    }

    public boolean hasPreferredKey() {
        return preferredKey != null;
    }

    public ASN1TaggedObject getPreferredKey() {

        return preferredKey;
    }
}
