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

import lib.org.bouncycastle.asn1.a.s;
import lib.org.bouncycastle.asn1.a.w;
import lib.org.bouncycastle.asn1.ap;
import lib.org.bouncycastle.asn1.bb;
import lib.org.bouncycastle.asn1.h_2;
import lib.org.bouncycastle.asn1.i.c;
import lib.org.bouncycastle.asn1.m;
import lib.org.bouncycastle.cert.b;
import lib.org.bouncycastle.util.f;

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
     * Entries are parsed and added in list order. An IOException from any entry aborts the whole
     * build, so a partly filled store is never returned.
     */
    public static Collection buildCertificateStore(List<byte[]> rawCerts) throws IOException {
        Collection store = new ArrayList();
        for (int i = 0; i < rawCerts.size(); ++i) {
            store.add(new b(rawCerts.get(i)));
        }
        return store;
    }

    /**
     * @param e remote exception to rethrow
     */
    public static void rethrowAsIllegalState(SecurePhoneException e) {
        // The remote exception becomes the cause, so its message and stack stay reachable through
        // getCause().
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
                // This is reached only when the names match. Otherwise the method returns normally
                // and the caller has to throw on its own. The cause class must offer a public
                // (String, Throwable) constructor, or the NoSuchMethodException below becomes
                // IllegalStateException.
                Constructor causeClassCtor = causeClass.getConstructor(String.class, Throwable.class);
                // The new instance carries the remote message and has the remote exception as its
                // cause.
                Object throwableInstance = causeClassCtor.newInstance(e.getMessage(), e);
                throw (E) throwableInstance;
            } catch (IllegalArgumentException e1) {
                // Any reflection failure is reported as IllegalStateException instead of the
                // expected type.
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
     * The codes 0, 1 and 2 must stay in step with certSelectionContextFromInt. Any other value,
     * including null, throws IllegalArgumentException.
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
                // An unknown code fails here instead of yielding a null context.
                throw new BadParcelableException("Unsupported cert selection context type: " + certSelectionContextType);
        }

        return result;
    }

    public static ChosenCertificatesInfo toChosenCertificatesInfo(CertificateCache cache) {
        ChosenCertificatesInfo info = new ChosenCertificatesInfo();
        // Entries whose value is null or not a b are skipped silently.
        for (Iterator keyIterator = cache.keys().iterator(); keyIterator.hasNext(); ) {
            Map.Entry next = (Map.Entry) keyIterator.next();
            String email = (String) next.getKey();
            if (next.getValue() != null && next.getValue() instanceof b) {
                b cert = (b) next.getValue();
                try {
                    // A certificate that fails to encode is only logged and left out, so the
                    // result may hold fewer entries than the cache.
                    info.addCertificate(email, cert.l());
                } catch (IOException e) {
                    if(MLog.enabled)
                        MLog.error(MLog.tag(RemoteSmimelibUtils.class), "Unable to write chosen certificate for email " + email, e);

                }
            }
        }
        return info;
    }

    public static CertificateCache fromChosenCertificatesInfo(ChosenCertificatesInfo chosenCertificatesInfo) {
        CertificateCache cache = new CertificateCache();
        for(Map.Entry<String, byte[]> entry : chosenCertificatesInfo.entries()) {
            try {
                // An entry that fails to parse is logged and dropped, and the remaining entries
                // are still added.
                cache.put(entry.getKey(), new b(entry.getValue()));
            } catch (IOException e) {
                if(MLog.enabled)
                    MLog.error(MLog.tag(RemoteSmimelibUtils.class), "Unable to read chosen certificate for email " + entry.getKey(), e);
            }
        }
        return cache;
    }

    public static byte[] serializeSmimeInt(SmimeCapabilities smimeCapabilities) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        // The bytes include the object stream header, so only deserializeSmimeInt can read them
        // back. close() flushes the buffered int before toByteArray().
        oos.writeInt(smimeCapabilities.toInteger());
        oos.close();
        return baos.toByteArray();
    }


    public static SmimeCapabilities deserializeSmimeInt(byte[] bytes) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        // Input shorter than the stream header plus four bytes fails with IOException.
        int smimeInt = ois.readInt();
        ois.close();
        return new SmimeCapabilities(smimeInt);
    }

    public static byte[] getPreferenceBytes(EncryptionKeyPreference preference) {
        byte[] bytes;

        // preferenceAttribute wins when both are set, and subject is used only when it is null.
        if (preference.getPreferenceAttribute() != null) {
            bytes = preference.getPreferenceAttribute().b();
        } else if (preference.getSubject() != null) {
            bytes = preference.getSubject().b();
        } else {
            throw new IllegalStateException("FriendlySMIMEEncryptionKeyPreference has neither preferenceAttribute nor subject property set");
        }

        return bytes;
    }

    public static EncryptionKeyPreference parsePreference(byte[] bytes) throws IOException {
        h_2 parser = new h_2(bytes);
        // Only the first object is read, and it must be a bb or the cast throws
        // ClassCastException.
        bb preferenceAttribute = (bb) parser.c();

        return new EncryptionKeyPreference(preferenceAttribute);
    }

    public static CertificateQuery keySlotStrategyForEmail(String email, CertificateCache certificateCache) {
        try {
            b certificate = certificateCache.get(email);
            // With no cached certificate for this email, a null encoding is passed to the filter.
            byte[] certEncoded = certificate != null ? certificate.l() : null;
            EmailAndCertificateFilterInfo filterInfo = new EmailAndCertificateFilterInfo(email, certEncoded);
            return new FilterInfoKeySlotSelectionStrategy(filterInfo);
        } catch (IOException e) {
            // An encoding failure surfaces as IllegalArgumentException, so callers get no checked
            // exception.
            throw new IllegalArgumentException("Failed to encode chosen certificate", e);
        }
    }

    public static FilterInfo keyTransRecipientFilter(s recipient) {
        ap rid = recipient.e();
        final KeyTransRecipeintIdFilterInfo filterInfo;

        // Two id forms are accepted: issuer plus serial number, or key identifier bytes. Any other
        // form throws.
        if (rid instanceof lib.org.bouncycastle.asn1.a.h) {
            c issuer = ((lib.org.bouncycastle.asn1.a.h) rid).e();
            BigInteger certSerialNumber = ((lib.org.bouncycastle.asn1.a.h) rid).f().e();
            // toByteArray() is big-endian two's complement and adds a sign byte when needed, so
            // serial 255 becomes {0x00, 0xFF}.
            filterInfo = new KeyTransRecipeintIdFilterInfo(certSerialNumber.toByteArray(), issuer.b());
        } else if (rid instanceof m) {
            byte[] skiBytes = ((m) rid).f();
            filterInfo = new KeyTransRecipeintIdFilterInfo(skiBytes);
        } else {
            throw new IllegalArgumentException("invalid recipient id");
        }

        return filterInfo;
    }

    public static FilterInfo signerIdFilter(w signerInformation) {
        ap sid = signerInformation.f();
        final SignerIdFilterInfo filterInfo;

        // Same two id forms as keyTransRecipientFilter, with the same serial encoding.
        if (sid instanceof lib.org.bouncycastle.asn1.a.h) {
            c issuer = ((lib.org.bouncycastle.asn1.a.h) sid).e();
            BigInteger certSerialNumber = ((lib.org.bouncycastle.asn1.a.h) sid).f().e();

            filterInfo = new SignerIdFilterInfo(certSerialNumber.toByteArray(), issuer.b());
        } else if (sid instanceof m) {
            byte[] skiBytes = ((m) sid).f();
            filterInfo = new SignerIdFilterInfo(skiBytes);
        } else {
            throw new IllegalArgumentException("invalid signer id");
        }

        return filterInfo;
    }

    public static f certificateSelector(b certificate) throws IOException {
        byte[] certEncoded = certificate.l();
        GivenCertificateFilterInfo filterInfo = new GivenCertificateFilterInfo(certEncoded);
        return new FilterInfoSelector(filterInfo);
    }

    public static List<byte[]> certificatesToBytes(b[] certificatesInStore) throws IOException {
        List<byte[]> result;

        // A null input gives null, and an empty array gives an empty list. Order is kept.
        if (certificatesInStore != null) {
            result = new ArrayList<byte[]>(certificatesInStore.length);
            for (b certificate : certificatesInStore) {
                result.add(certificate.l());
            }
        } else {
            result = null;
        }

        return result;
    }

    public static b[] bytesToCertificates(List<byte[]> encodedCerts) throws IOException {
        b[] certChain;

        // A null input gives null. Any entry that fails to parse aborts with IOException.
        if (encodedCerts != null) {
            certChain = new b[encodedCerts.size()];
            for (int i=0; i<encodedCerts.size(); ++i) {
                certChain[i] = new b(encodedCerts.get(i));
            }
        } else {
            certChain = null;
        }

        return certChain;
    }
}
