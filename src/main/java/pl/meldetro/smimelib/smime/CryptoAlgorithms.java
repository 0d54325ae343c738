/*
 * Maps small integer indexes to and from Bouncy Castle algorithm identifiers and supplies
 * localized display names for the index lists. getHashOid and indexOfHash convert indexes 0 to 3
 * to and from Triple-DES and AES-128, AES-192 and AES-256 in CBC mode. getAlgorithmIdentifier and
 * indexOfCipher do the same for SHA-1, SHA-256, SHA-384 and SHA-512 with RSA. The name arrays are
 * built lazily from SmimeLibrary messages and cached in static fields.
 */
package pl.meldetro.smimelib.smime;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import pl.meldetro.smimelib.SmimeLibrary;

/**
 * Helper class for algorithms supported by SmimeLibrary.
 */
public final class CryptoAlgorithms {

    /**
     * Each cache is filled on first call and then returned as the same array instance, so a caller
     * that changes an element changes what later callers see.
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
            // Message 23 sits third; an entry's index is its position in the array, not its
            // message number.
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
     * Indexes 1, 2 and 3 select AES-128, AES-192 and AES-256 CBC; 0 and any other value, negatives
     * included, fall back to Triple-DES CBC. SecurityPolicy's default encryption strength 1, for
     * example, gives AES-128 CBC.
     */
    public static final org.bouncycastle.asn1.ASN1ObjectIdentifier getHashOid(int algorithmIndex) {
        org.bouncycastle.asn1.ASN1ObjectIdentifier algorithmOid;
        switch(algorithmIndex) {
            case 1:algorithmOid = org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes128_CBC; break;
            case 2:algorithmOid = org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes192_CBC; break;
            case 3:algorithmOid = org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes256_CBC; break;
            default: algorithmOid = org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.des_EDE3_CBC; break;
        }
        return algorithmOid;
    }

    /**
     * Inverse of getHashOid: AES-256 CBC gives 3, Triple-DES CBC gives 0, and an unknown or null
     * OID gives -1. Round trips hold only for 0 to 3; getHashOid(7) yields Triple-DES, which maps
     * back to 0.
     */
    public static final int indexOfHash(ASN1ObjectIdentifier oid) {
        int index;
        if (org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes256_CBC.equals(oid)) {
            index = 3;
        } else if (org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes192_CBC.equals(oid)) {
            index = 2;
        } else if (org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_aes128_CBC.equals(oid)) {
            index = 1;
        } else if (org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.des_EDE3_CBC.equals(oid)) {
            index = 0;
        } else {
            index = -1;
        }
        return index;
    }

    /**
     * Indexes 1 to 3 give SHA-256, SHA-384 and SHA-512 with RSA; anything else, including the -1
     * from an unknown OID, gives SHA-1 with RSA. Each call builds a new AlgorithmIdentifier
     * without parameters.
     */
    public static final org.bouncycastle.asn1.x509.AlgorithmIdentifier getAlgorithmIdentifier(int hashAlgorithmIndex) {
        org.bouncycastle.asn1.x509.AlgorithmIdentifier algorithmIdentifier;
        switch(hashAlgorithmIndex) {
            case 1 : algorithmIdentifier = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption); break;
            case 2 : algorithmIdentifier = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha384WithRSAEncryption); break;
            case 3 : algorithmIdentifier = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha512WithRSAEncryption); break;
            default: algorithmIdentifier = new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha1WithRSAEncryption); break;
        }
        return algorithmIdentifier;
    }

    /**
     * Accepts either the RSA signature OID or the bare digest OID for each hash, so both id_sha256
     * and sha256WithRSAEncryption give 1; the SHA-1 digest OID comes from the OIW arc, and unknown
     * OIDs give -1.
     */
    public static final int indexOfCipher(ASN1ObjectIdentifier oid) {
        int index;
        if (org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha512WithRSAEncryption.equals(oid) || org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha512.equals(oid)) {
            index = 3;
        } else if (org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha384WithRSAEncryption.equals(oid) || org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha384.equals(oid)) {
            index = 2;
        } else if (org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha256WithRSAEncryption.equals(oid) || org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256.equals(oid)) {
            index = 1;
        } else if (org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.sha1WithRSAEncryption.equals(oid) || org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1.equals(oid)) {
            index = 0;
        } else {
            index = -1;
        }
        return index;
    }

}
