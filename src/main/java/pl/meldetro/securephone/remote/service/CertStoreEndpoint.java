/*
 * Serves one certificate store over the binder. Each IRemoteCertStore call loads its state lazily
 * and does its work. Any exception becomes an error set on the caller's ExceptionInfo, with null
 * returned where a value is expected. Certificates come from getCertificates and attributes from
 * getAttributes; both cache their result in a field on first use. addCertificate and
 * storeAttribute update that cached copy and then rewrite the whole backing file. select and
 * choose are static and work on whatever list they are given.
 */
package pl.meldetro.securephone.remote.service;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.util.encoders.Hex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pl.meldetro.securephone.remote.ChosenCertificatesInfo;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteCertStore;
import pl.meldetro.securephone.remote.filter.FilterInfo;

/**
 * A certificate store of the key store service. The certificates are kept DER encoded, one after
 * another, in one file, and what signed messages told about them (S/MIME capabilities, encryption
 * key preferences) and which certificate issued which in a second file beside it; a store without a file (the system roots) is
 * read-only. A null filter selects every certificate.
 */
class CertStoreEndpoint extends IRemoteCertStore.Stub {
    /** Selection context codes, as RemoteSmimelibUtils.certSelectionContextToInt gives them. */
    static final int SIGNING = 0;

    /**
     * Null for a store built from a list; addCertificate and storeAttribute check this first and
     * refuse to write.
     */
    private final File file;
    /**
     * Null until getCertificates first runs for a file-backed store; after that, it is the one
     * cached list that addCertificate appends to.
     */
    private List<X509CertificateHolder> certificates;
    /**
     * One map for every key kind ("capabilities:", "issuer:", "preference:"), saved as a single
     * file; null until getAttributes loads it.
     */
    private HashMap<String, byte[]> attributes;

    CertStoreEndpoint(File file) {
        this.file = file;
    }

    /**
     * No file: getAttributes gives an empty map that is never saved, and both write paths throw
     * IllegalStateException.
     */
    CertStoreEndpoint(List<X509CertificateHolder> certificates) {
        this.file = null;
        this.certificates = certificates;
    }

    /**
     * The list is assigned to the field only after every certificate has been read, so a read that
     * throws leaves the field null and the next call tries again. A missing file gives an empty
     * list, which the first addCertificate then fills and writes.
     */
    synchronized List<X509CertificateHolder> getCertificates() throws Exception {
        if (certificates == null) {
            List<X509CertificateHolder> loaded = new ArrayList<X509CertificateHolder>();
            if (file.exists()) {
                InputStream in = new FileInputStream(file);
                try {
                    // CertificateFactory splits the back-to-back encodings written by
                    // addCertificate into separate certificates.
                    for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                        loaded.add(new X509CertificateHolder(c.getEncoded()));
                    }
                } finally {
                    in.close();
                }
            }
            certificates = loaded;
        }
        return certificates;
    }

    @Override
    public synchronized List listCertificates(FilterInfo filterInfo, ExceptionInfo exceptionInfo) {
        try {
            // The result keeps file order, one encoding per selected certificate.
            List<byte[]> result = new ArrayList<byte[]>();
            for (X509CertificateHolder certificate : select(getCertificates(), filterInfo)) {
                result.add(certificate.getEncoded());
            }
            return result;
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public synchronized byte[] getChosenCertificate(FilterInfo filterInfo, ChosenCertificatesInfo chosenCertificatesInfo, int flags, ExceptionInfo exceptionInfo) {
        try {
            // The flags argument is used as the selection context in choose and fitsContext, so 0
            // means signing and anything else means encryption.
            return choose(getCertificates(), filterInfo, chosenCertificatesInfo, flags);
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public synchronized void addCertificate(byte[] certificate, ExceptionInfo exceptionInfo) {
        try {
            // Checked before the list is touched, so a store built from a fixed list is never
            // changed.
            if (file == null) {
                throw new IllegalStateException("Certificate store is read-only");
            }
            X509CertificateHolder holder = new X509CertificateHolder(certificate);
            // getCertificates runs first so the field is loaded. A certificate equal to one
            // already held (by X509CertificateHolder equality) changes nothing and writes nothing.
            if (!getCertificates().contains(holder)) {
                certificates.add(holder);
                // The whole file is rewritten from the cached list, each encoding directly after
                // the previous one with no separator.
                OutputStream out = new FileOutputStream(file);
                try {
                    for (X509CertificateHolder c : certificates) {
                        out.write(c.getEncoded());
                    }
                } finally {
                    out.close();
                }
            }
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
        }
    }

    @Override
    public byte[] getCapabilities(byte[] certificate, ExceptionInfo exceptionInfo) {
        try {
            // Takes no lock itself; getAttributes does. Gives null when no capabilities were
            // stored for this certificate's hash.
            return getAttributes().get(certificateKey("capabilities:", certificate));
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
            return null;
        }
    }

    @Override
    public void storeSmimeCapabilities(byte[] certificate, byte[] capabilities, ExceptionInfo exceptionInfo) {
        try {
            storeAttribute(certificateKey("capabilities:", certificate), capabilities);
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
        }
    }

    @Override
    public void storeEncryptionKeyPreference(String email, byte[] preference, ExceptionInfo exceptionInfo) {
        try {
            storeAttribute("preference:" + email.toLowerCase(Locale.US), preference);
        } catch (Exception e) {
            exceptionInfo.setError(e.getMessage(), e);
        }
    }

    /**
     * The key is the kind prefix followed by the 40 lower-case hex digits of the SHA-1 of the
     * given bytes, so the same certificate encoding always gives the same key.
     */
    static String certificateKey(String kind, byte[] certificate) throws Exception {
        return kind + Hex.toHexString(MessageDigest.getInstance("SHA-1").digest(certificate));
    }

    synchronized HashMap<String, byte[]> getAttributes() throws Exception {
        if (attributes == null) {
            attributes = new HashMap<String, byte[]>();
            // The attribute file sits next to the certificate file with ".attributes" appended; a
            // store without a file keeps only an in-memory map.
            File attributesFile = file != null ? new File(file.getPath() + ".attributes") : null;
            if (attributesFile != null && attributesFile.exists()) {
                ObjectInputStream in = new ObjectInputStream(new FileInputStream(attributesFile));
                try {
                    // The file holds one serialized HashMap, exactly as storeAttribute writes it;
                    // the map read here replaces the empty one made above.
                    attributes = (HashMap<String, byte[]>) in.readObject();
                } finally {
                    in.close();
                }
            }
        }
        return attributes;
    }

    synchronized void storeAttribute(String key, byte[] value) throws Exception {
        if (file == null) {
            throw new IllegalStateException("Certificate store is read-only");
        }
        // Updates the cached map first, then serializes all of it, so every stored attribute is
        // written again on each call; a null value is kept as a key mapped to null.
        getAttributes().put(key, value);
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file.getPath() + ".attributes"));
        try {
            out.writeObject(attributes);
        } finally {
            out.close();
        }
    }

    /**
     * Keeps the input order and builds a new list, leaving the one passed in unchanged.
     */
    static List<X509CertificateHolder> select(List<X509CertificateHolder> certificates, FilterInfo filterInfo) {
        List<X509CertificateHolder> result = new ArrayList<X509CertificateHolder>();
        for (X509CertificateHolder certificate : certificates) {
            if (filterInfo == null || filterInfo.matches(certificate)) {
                result.add(certificate);
            }
        }
        return result;
    }

    /**
     * Among the certificates the filter matches: one the user chose before; else the valid one
     * fit for the context (signing, or encryption and decryption) that expires last; else null.
     */
    static byte[] choose(List<X509CertificateHolder> certificates, FilterInfo filterInfo,
                         ChosenCertificatesInfo chosenCertificatesInfo, int context) throws IOException {
        List<X509CertificateHolder> matching = select(certificates, filterInfo);
        // A previous choice counts only if it is also among the matching certificates. Entries are
        // tried in the order entries() returns them, and the first whose bytes equal a matching
        // certificate wins, whatever its key.
        if (chosenCertificatesInfo != null) {
            for (Map.Entry<String, byte[]> entry : chosenCertificatesInfo.entries()) {
                for (X509CertificateHolder certificate : matching) {
                    if (Arrays.equals(certificate.getEncoded(), entry.getValue())) {
                        return entry.getValue();
                    }
                }
            }
        }
        // Of the certificates valid at this moment and fit for the context, the one with the
        // latest notAfter wins. On equal notAfter the earlier one in the list is kept, because
        // after() is strict. For example, with two valid signing certificates where one expires a
        // year later, that later one is returned.
        Date now = new Date();
        X509CertificateHolder best = null;
        for (X509CertificateHolder certificate : matching) {
            if (certificate.isValidOn(now) && fitsContext(certificate, context)
                    && (best == null || certificate.getNotAfter().after(best.getNotAfter()))) {
                best = certificate;
            }
        }
        return best != null ? best.getEncoded() : null;
    }

    private static boolean fitsContext(X509CertificateHolder certificate, int context) {
        KeyUsage keyUsage = KeyUsage.fromExtensions(certificate.getExtensions());
        // A certificate without a key usage extension is accepted for any context.
        if (keyUsage == null) {
            return true;
        }
        // Only SIGNING (0) asks for digitalSignature or nonRepudiation; every other context value
        // asks for keyEncipherment.
        return context == SIGNING
                ? keyUsage.hasUsages(KeyUsage.digitalSignature) || keyUsage.hasUsages(KeyUsage.nonRepudiation)
                : keyUsage.hasUsages(KeyUsage.keyEncipherment);
    }
}
