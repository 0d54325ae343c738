/*
 * Converts smimelib and Bouncy Castle objects into plain forms (ints, encoded byte arrays, filter
 * descriptors) that cross the remote boundary, and converts them back again. Most conversions come
 * in matching pairs, such as certSelectionContextToInt with certSelectionContextFromInt, or
 * certificatesToBytes with bytesToCertificates, and each pair must keep the same encoding on both
 * sides. The filter and selector builders turn CMS recipient or signer identifiers, an email, or a
 * certificate into FilterInfo objects used to look up keys. Two helpers turn a
 * SecurePhoneException into local exceptions. All methods are static and share no state.
 */
package pl.meldetro.securephone.remote.smimelib;

import android.os.BadParcelableException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Collection;
import java.util.Iterator;

import org.bouncycastle.asn1.cms.RecipientIdentifier;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.Selector;

import pl.meldetro.securephone.android.MLog;
import pl.meldetro.securephone.remote.ChosenCertificatesInfo;
import pl.meldetro.securephone.remote.client.SecurePhoneException;
import pl.meldetro.securephone.remote.filter.EmailAndCertificateFilterInfo;
import pl.meldetro.securephone.remote.filter.FilterInfo;
import pl.meldetro.securephone.remote.filter.GivenCertificateFilterInfo;
import pl.meldetro.securephone.remote.filter.KeyTransRecipeintIdFilterInfo;
import pl.meldetro.securephone.remote.filter.SignerIdFilterInfo;
import pl.meldetro.smimelib.crypto.EncryptionKeyPreference;
import pl.meldetro.smimelib.crypto.SmimeCapabilities;
import pl.meldetro.smimelib.crypto.cert.CertSelectionContext;
import pl.meldetro.smimelib.crypto.cert.CertificateQuery;
import pl.meldetro.smimelib.smime.CertificateCache;

/**
 * Holds utility functions for smimelib remoting. Also contains (typically short) serialization methods for objects
 * that don't fit anywhere else.
 */
public class RemoteSmimelibUtils {

    /**
     * Parses each encoded certificate in list order into an X509CertificateHolder; the first one
     * that fails to parse throws IOException and no store is returned, while an empty list yields
     * an empty store.
     */
    public static Collection buildCertificateStore(List<byte[]> rawCerts) throws IOException {
        Collection store = new ArrayList();
        for (int i = 0; i < rawCerts.size(); ++i) {
            store.add(new X509CertificateHolder(rawCerts.get(i)));
        }
        return store;
    }

    /**
     * @param e remote exception to rethrow
     */
    public static void rethrowAsIllegalState(SecurePhoneException e) {
        // Always throws, so RemoteRSAEngine calls this right after rethrowCauseOfType to make sure
        // a remote failure whose cause did not match still ends as an exception.
        throw new IllegalStateException((Throwable) e);
    }

    /**
     * @param e remote exception
     * @param expectedCause expected type of cause
     * @param <E> expected type of cause
     * @throws E if exception type matches expected type
     */
    public static <E extends Throwable> void rethrowCauseOfType(SecurePhoneException e, Class<E> expectedCause) throws E {
        // compare fully qualified class names
        if (e.getCause().getClass().getName().equals(expectedCause.getName())) {
            // build a new instance of the cause's class so it can be thrown as the expected type
            try {
                // check cause class ctor that we need
                Class causeClass = e.getCause().getClass();
                // If the cause's class name differs from expectedCause, none of this runs and the
                // method returns normally, leaving the caller to throw something else. Otherwise
                // the cause class needs a public (String, Throwable) constructor, because
                // getConstructor finds only public ones; without it NoSuchMethodException ends as
                // IllegalStateException.
                Constructor causeClassCtor = causeClass.getConstructor(String.class, Throwable.class);
                // The new exception carries the remote exception's message and has the
                // SecurePhoneException itself, not its original cause, as its cause; for example a
                // CryptoEngineException cause yields a fresh local CryptoEngineException wrapping
                // e.
                Object throwableInstance = causeClassCtor.newInstance(e.getMessage(), e);
                // The cast to E is erased at runtime, so no check happens here and the thrown
                // object keeps the cause's class.
                throw (E) throwableInstance;
            } catch (IllegalArgumentException e1) {
                // Every reflection failure, including an exception thrown by the constructor
                // itself (InvocationTargetException), becomes an unchecked IllegalStateException,
                // so callers see either E or an unchecked exception.
                throw new IllegalStateException(e1);
            } catch (InstantiationException e1) {
                throw new IllegalStateException(e1);
            } catch (IllegalAccessException e1) {
                throw new IllegalStateException(e1);
            } catch (InvocationTargetException e1) {
                throw new IllegalStateException(e1);
            } catch (NoSuchMethodException e1) {
                throw new IllegalStateException(e1);
            }
        }
    }

    /**
     * Maps each context to a fixed int, SIGNING 0, ENCRYPTION 1, DECRYPTION 2, which
     * certSelectionContextFromInt must mirror. Any other value, including null since it matches no
     * branch, throws IllegalArgumentException.
     */
    public static int certSelectionContextToInt(CertSelectionContext certSelectionContext) {
        int result;

        if (certSelectionContext == CertSelectionContext.SIGNING) {
            result = 0;
        } else if (certSelectionContext == CertSelectionContext.ENCRYPTION) {
            result = 1;
        } else if (certSelectionContext == CertSelectionContext.DECRYPTION) {
            result = 2;
        } else {
            throw new IllegalArgumentException("Unrecognized cert selection context");
        }

        return result;
    }

    /**
     * Inverse of certSelectionContextToInt. An unknown number, for example 3, throws
     * BadParcelableException, Android's unchecked error for bad parcel data, instead of falling
     * back to a default.
     */
    public static CertSelectionContext certSelectionContextFromInt(int certSelectionContextType) {
        CertSelectionContext result;

        switch (certSelectionContextType) {
            case 0:
                result = CertSelectionContext.SIGNING;
                break;
            case 1:
                result = CertSelectionContext.ENCRYPTION;
                break;
            case 2:
                result = CertSelectionContext.DECRYPTION;
                break;
            default:
                throw new BadParcelableException("Unsupported cert selection context type: " + certSelectionContextType);
        }

        return result;
    }

    /**
     * cache.keys() yields Map.Entry objects keyed by email with the chosen certificate as value,
     * and each certificate is stored in encoded form under its email.
     */
    public static ChosenCertificatesInfo toChosenCertificatesInfo(CertificateCache cache) {
        ChosenCertificatesInfo info = new ChosenCertificatesInfo();
        // Entries whose value is null or not a certificate are skipped silently.
        for (Iterator keyIterator = cache.keys().iterator(); keyIterator.hasNext(); ) {
            Map.Entry next = (Map.Entry) keyIterator.next();
            String email = (String) next.getKey();
            if (next.getValue() != null && next.getValue() instanceof X509CertificateHolder) {
                X509CertificateHolder cert = (X509CertificateHolder) next.getValue();
                try {
                    // A certificate that fails to encode is logged, only when MLog.enabled, and
                    // left out, so the result may hold fewer entries than the cache with no error
                    // reaching the caller.
                    info.addCertificate(email, cert.getEncoded());
                } catch (IOException e) {
                    if(MLog.enabled)
                        MLog.error(MLog.tag(RemoteSmimelibUtils.class), "Unable to write chosen certificate for email " + email, e);

                }
            }
        }
        return info;
    }

    /**
     * Inverse of toChosenCertificatesInfo: each email's bytes are parsed back into a certificate;
     * bytes that do not parse are logged when logging is on and dropped, so that email simply has
     * no cached certificate.
     */
    public static CertificateCache fromChosenCertificatesInfo(ChosenCertificatesInfo chosenCertificatesInfo) {
        CertificateCache cache = new CertificateCache();
        for(Map.Entry<String, byte[]> entry : chosenCertificatesInfo.entries()) {
            try {
                cache.put(entry.getKey(), new X509CertificateHolder(entry.getValue()));
            } catch (IOException e) {
                if(MLog.enabled)
                    MLog.error(MLog.tag(RemoteSmimelibUtils.class), "Unable to read chosen certificate for email " + entry.getKey(), e);
            }
        }
        return cache;
    }

    /**
     * Writes the capabilities as one int inside a Java serialization stream, so the bytes begin
     * with the stream header and only a reader like deserializeSmimeInt, which consumes that
     * header, can decode them.
     */
    public static byte[] serializeSmimeInt(SmimeCapabilities smimeCapabilities) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeInt(smimeCapabilities.toInteger());
        // Closing flushes the block-data buffer that writeInt filled; taking the byte array before
        // this would miss the value.
        oos.close();
        return baos.toByteArray();
    }


    /**
     * Reads the stream header and then one int; input shorter than header plus four bytes throws
     * an IOException.
     */
    public static SmimeCapabilities deserializeSmimeInt(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        int smimeInt = ois.readInt();
        ois.close();
        return new SmimeCapabilities(smimeInt);
    }

    /**
     * The preferred key wins over the key hint when both are set; either one is DER-encoded, and
     * parsePreference turns these bytes back into an EncryptionKeyPreference.
     */
    public static byte[] getPreferenceBytes(EncryptionKeyPreference preference) {
        byte[] bytes;

        if (preference.getPreferredKey() != null) {
            bytes = derEncoded(preference.getPreferredKey());
        } else if (preference.getKeyHint() != null) {
            bytes = derEncoded(preference.getKeyHint());
        } else {
            throw new IllegalStateException("FriendlySMIMEEncryptionKeyPreference has neither preferenceAttribute nor subject property set");
        }

        return bytes;
    }

    // DER encoding of a structure already in memory; a failure there is a programming error
    private static byte[] derEncoded(org.bouncycastle.asn1.ASN1Object object) {
        try {
            return object.getEncoded(org.bouncycastle.asn1.ASN1Encoding.DER);
        } catch (IOException e) {
            // Wrapping makes the failure unchecked, so the filter builders that call this need no
            // throws clause.
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Empty input makes readObject return null, which is then handed to the
     * EncryptionKeyPreference constructor.
     */
    public static EncryptionKeyPreference parsePreference(byte[] bytes) throws IOException {
        ASN1InputStream parser = new ASN1InputStream(bytes);
        // Only the first object is read, and it must be an ASN1Primitive or the cast throws
        // ClassCastException.
        ASN1Primitive preferenceAttribute = (ASN1Primitive) parser.readObject();

        return new EncryptionKeyPreference(preferenceAttribute);
    }

    /**
     * Builds a key-slot query for an email that also carries the certificate already chosen for it
     * in the cache; with no cached certificate the filter gets null certificate bytes. An encoding
     * failure becomes IllegalArgumentException.
     */
    public static CertificateQuery keySlotStrategyForEmail(String email, CertificateCache certificateCache) {
        try {
            X509CertificateHolder certificate = certificateCache.get(email);
            byte[] certEncoded = certificate != null ? certificate.getEncoded() : null;
            EmailAndCertificateFilterInfo filterInfo = new EmailAndCertificateFilterInfo(email, certEncoded);
            return new FilterInfoKeySlotSelectionStrategy(filterInfo);
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to encode chosen certificate", e);
        }
    }

    /**
     * Handles the two key-transport recipient id forms, issuer plus serial number or an
     * octet-string key identifier; any other id type throws IllegalArgumentException.
     */
    public static FilterInfo keyTransRecipientFilter(RecipientIdentifier recipient) {
        ASN1Encodable rid = recipient.getId();
        final KeyTransRecipeintIdFilterInfo filterInfo;

        if (rid instanceof org.bouncycastle.asn1.cms.IssuerAndSerialNumber) {
            X500Name issuer = ((org.bouncycastle.asn1.cms.IssuerAndSerialNumber) rid).getName();
            BigInteger certSerialNumber = ((org.bouncycastle.asn1.cms.IssuerAndSerialNumber) rid).getSerialNumber().getValue();
            // The serial is written as two's-complement bytes, so serial 255 gives {0x00, 0xFF}
            // because toByteArray adds a sign byte; the issuer name is DER-encoded.
            filterInfo = new KeyTransRecipeintIdFilterInfo(certSerialNumber.toByteArray(), derEncoded(issuer));
        } else if (rid instanceof ASN1OctetString) {
            byte[] skiBytes = ((ASN1OctetString) rid).getOctets();
            filterInfo = new KeyTransRecipeintIdFilterInfo(skiBytes);
        } else {
            throw new IllegalArgumentException("invalid recipient id");
        }

        return filterInfo;
    }

    public static FilterInfo signerIdFilter(SignerIdentifier signerInformation) {
        // A tagged SignerIdentifier already holds an octet-string key identifier, while an
        // untagged one is a sequence that getInstance converts to IssuerAndSerialNumber, so the
        // checks below see one of those two forms.
        ASN1Encodable sid = signerInformation.isTagged() ? signerInformation.getId()
                : org.bouncycastle.asn1.cms.IssuerAndSerialNumber.getInstance(signerInformation.getId());

        final SignerIdFilterInfo filterInfo;

        if (sid instanceof org.bouncycastle.asn1.cms.IssuerAndSerialNumber) {
            X500Name issuer = ((org.bouncycastle.asn1.cms.IssuerAndSerialNumber) sid).getName();
            BigInteger certSerialNumber = ((org.bouncycastle.asn1.cms.IssuerAndSerialNumber) sid).getSerialNumber().getValue();

            // Encodes serial and issuer exactly as keyTransRecipientFilter does.
            filterInfo = new SignerIdFilterInfo(certSerialNumber.toByteArray(), derEncoded(issuer));
        } else if (sid instanceof ASN1OctetString) {
            byte[] skiBytes = ((ASN1OctetString) sid).getOctets();
            filterInfo = new SignerIdFilterInfo(skiBytes);
        } else {
            throw new IllegalArgumentException("invalid signer id");
        }

        return filterInfo;
    }

    /**
     * Selects the one given certificate by its encoded bytes; an encoding failure propagates as
     * IOException.
     */
    public static Selector certificateSelector(X509CertificateHolder certificate) throws IOException {
        byte[] certEncoded = certificate.getEncoded();
        GivenCertificateFilterInfo filterInfo = new GivenCertificateFilterInfo(certEncoded);
        return new FilterInfoSelector(filterInfo);
    }

    /**
     * A null array maps to null rather than an empty list, and bytesToCertificates maps null back
     * to null, so an absent chain stays distinct from an empty one across the round trip. Order is
     * kept.
     */
    public static List<byte[]> certificatesToBytes(X509CertificateHolder[] certificatesInStore) throws IOException {
        List<byte[]> result;

        if (certificatesInStore != null) {
            result = new ArrayList<byte[]>(certificatesInStore.length);
            for (X509CertificateHolder certificate : certificatesInStore) {
                result.add(certificate.getEncoded());
            }
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Inverse of certificatesToBytes: rebuilds holders in list order, and one unparsable entry
     * throws IOException so no partial chain is returned.
     */
    public static X509CertificateHolder[] bytesToCertificates(List<byte[]> encodedCerts) throws IOException {
        X509CertificateHolder[] certChain;

        if (encodedCerts != null) {
            certChain = new X509CertificateHolder[encodedCerts.size()];
            for (int i=0; i<encodedCerts.size(); ++i) {
                certChain[i] = new X509CertificateHolder(encodedCerts.get(i));
            }
        } else {
            certChain = null;
        }

        return certChain;
    }
}
