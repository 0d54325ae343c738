package pl.meldetro.smimelib.crypto;

import java.util.Enumeration;

import lib.org.bouncycastle.asn1.a.a;
import lib.org.bouncycastle.asn1.a.u;
import lib.org.bouncycastle.asn1.a.x;
import lib.org.bouncycastle.asn1.bh;
import lib.org.bouncycastle.asn1.bn;
import lib.org.bouncycastle.asn1.i.c;
import lib.org.bouncycastle.asn1.r;

import pl.meldetro.securephone.android.MLog;

/**
 * Holds a preferred key as a tagged object, a key hint, or neither.
 */
public class EncryptionKeyPreference {

    private bn preferredKey = null;
    private c keyHint = null;

    /**
     * A bn becomes the preferred key and a bh becomes the hint. Any other type, including null,
     * leaves both unset.
     */
    public EncryptionKeyPreference(Object object) {
        if (object instanceof bn) {
            this.preferredKey = (bn) object;
        } else if (object instanceof bh) {
            this.keyHint = c.a(object);
        }
    }

    /**
     * Scans attribute items whose type equals b_3. The hint is never set here.
     */
    public EncryptionKeyPreference(x attribute) {
        r seq = attribute.g();
        bn encKeyPref = null;
        if (seq != null) {
            for (Enumeration ee = seq.e(); ee.hasMoreElements();) {
                a item = a.a(ee.nextElement());
                if (item.e().equals(lib.org.bouncycastle.asn1.g.a.b_3)) {
                    for (Enumeration v = item.f().e();v.hasMoreElements();) {
                        Object dr = v.nextElement();
                        if (dr instanceof bn) {
                            bn n = (bn)dr;
                            lib.org.bouncycastle.asn1.d_2 optValue = null;
                            // tag 0: issuer and serial, 1: key identifier, 2: alternative identifier
                            switch (n.e()) {
                                case 0:
                                    // Tags 0 to 2 are parsed only to confirm they decode. The raw
                                    // tagged object n is what gets stored.
                                    optValue = lib.org.bouncycastle.asn1.a.h.a(n.h());
                                    break;
                                case 1:
                                    optValue = u.a(n, false);
                                    break;
                                case 2:
                                    optValue = lib.org.bouncycastle.asn1.m.a(n, false);
                                    break;
                            }
                            // Later decodable entries overwrite earlier ones, so the last one
                            // wins. Entries with other tags are ignored.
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

        this.preferredKey = encKeyPref;
    }

    public void setKeyHint(c keyHint) {
        this.keyHint = keyHint;
    }

    public c getKeyHint() {
        return keyHint;
    }

    public boolean hasPreferredKey() {
        return preferredKey != null;
    }

    public bn getPreferredKey() {
        return preferredKey;
    }
}
