package pl.meldetro.smimelib.smime;

import lib.org.bouncycastle.asn1.bc;

import pl.meldetro.smimelib.SmimeLibrary;

/**
 * Helper class for algorithms supported by SmimeLibrary.
 */
public final class CryptoAlgorithms {

    /**
     * Each name array is built on first use and the same instance is returned afterwards. Changes
     * made by a caller therefore show in later results. Access is not synchronized.
     */
    private static String[] hashAlgorithmNamesCache = null;
    private static String[] cipherAlgorithmNamesCache = null;
    private static String[] signatureAlgorithmNamesCache = null;

    public static String[] getHashAlgorithmNames() {
        if (hashAlgorithmNamesCache == null) {
            hashAlgorithmNamesCache = new String[] {
                    SmimeLibrary.getMessage(13),
                    SmimeLibrary.getMessage(14),
                    SmimeLibrary.getMessage(15),
                    SmimeLibrary.getMessage(16)
            };            
        }
        return hashAlgorithmNamesCache;
    }

    public static String[] getCipherAlgorithmNames() {
        if (cipherAlgorithmNamesCache == null) {
            cipherAlgorithmNamesCache = new String[] {
                SmimeLibrary.getMessage(17),
                SmimeLibrary.getMessage(18),
                SmimeLibrary.getMessage(23),
                SmimeLibrary.getMessage(19)

            };
        }
        return cipherAlgorithmNamesCache;
    }

    public static String[] getSignatureAlgorithmNames() {
        if (signatureAlgorithmNamesCache == null) {
            signatureAlgorithmNamesCache = new String[] {
                SmimeLibrary.getMessage(24),
                SmimeLibrary.getMessage(20),
                SmimeLibrary.getMessage(21),
                SmimeLibrary.getMessage(22)
            };
        }
        return signatureAlgorithmNamesCache;
    }

    /**
     * Indexes 1 to 3 map to their own constants. Index 0 and any other value, negative included,
     * fall to the default.
     */
    public static final lib.org.bouncycastle.asn1.l getHashOid(int algorithmIndex) {
        lib.org.bouncycastle.asn1.l algorithmOid;
        switch(algorithmIndex) {
            case 1:algorithmOid = lib.org.bouncycastle.asn1.b.b.h; break;
            case 2:algorithmOid = lib.org.bouncycastle.asn1.b.b.o; break;
            case 3:algorithmOid = lib.org.bouncycastle.asn1.b.b.v; break;
            default: algorithmOid = lib.org.bouncycastle.asn1.e.b.B; break;
        }
        return algorithmOid;
    }

    /**
     * Inverse of getHashOid. Returns the index of each of its four constants, and -1 for any other
     * oid.
     */
    public static final int indexOfHash(bc oid) {
        int index;
        if (lib.org.bouncycastle.asn1.b.b.v.equals(oid)) {
            index = 3;
        } else if (lib.org.bouncycastle.asn1.b.b.o.equals(oid)) {
            index = 2;
        } else if (lib.org.bouncycastle.asn1.b.b.h.equals(oid)) {
            index = 1;
        } else if (lib.org.bouncycastle.asn1.e.b.B.equals(oid)) {
            index = 0;
        } else {
            index = -1;
        }
        return index;
    }

    /**
     * Same index rule as getHashOid: any value outside 1 to 3 gives the index 0 identifier.
     */
    public static final lib.org.bouncycastle.asn1.j.a getAlgorithmIdentifier(int hashAlgorithmIndex) {
        lib.org.bouncycastle.asn1.j.a algorithmIdentifier;
        switch(hashAlgorithmIndex) {
            case 1 : algorithmIdentifier = lib.org.bouncycastle.asn1.j.a.a(lib.org.bouncycastle.asn1.e.b.m_); break;
            case 2 : algorithmIdentifier = lib.org.bouncycastle.asn1.j.a.a(lib.org.bouncycastle.asn1.e.b.n_); break;
            case 3 : algorithmIdentifier = lib.org.bouncycastle.asn1.j.a.a(lib.org.bouncycastle.asn1.e.b.o_); break;
            default: algorithmIdentifier = lib.org.bouncycastle.asn1.j.a.a(lib.org.bouncycastle.asn1.e.b.j_); break;
        }
        return algorithmIdentifier;
    }

    /**
     * Each index accepts two oids, so different oids can give the same index, and unknown oids
     * give -1. The first oid of each pair is the one getAlgorithmIdentifier uses for that index.
     */
    public static final int indexOfCipher(bc oid) {
        int index;
        if (lib.org.bouncycastle.asn1.e.b.o_.equals(oid) || lib.org.bouncycastle.asn1.b.b.d.equals(oid)) {
            index = 3;
        } else if (lib.org.bouncycastle.asn1.e.b.n_.equals(oid) || lib.org.bouncycastle.asn1.b.b.c.equals(oid)) {
            index = 2;
        } else if (lib.org.bouncycastle.asn1.e.b.m_.equals(oid) || lib.org.bouncycastle.asn1.b.b.b.equals(oid)) {
            index = 1;
        } else if (lib.org.bouncycastle.asn1.e.b.j_.equals(oid) || lib.org.bouncycastle.asn1.d.a.i.equals(oid)) {
            index = 0;
        } else {
            index = -1;
        }
        return index;
    }

}
