/*
 * Wraps a CMS SignedData structure that is parsed from DER bytes or a stream, or supplied directly
 * by SignedDataBuilder, and exposes its parts. Parsing expects the outer ContentInfo shape: a
 * signedData identifier followed by an explicitly tagged SignedData. getEncoded writes that same
 * shape back, so its bytes can be parsed again. Signer infos are re-read from the ASN.1 set on
 * every call. getSignerCertificates resolves signers through the certificate lookup, not from the
 * certificates carried in the message.
 */
package pl.meldetro.smimelib.smime;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

import pl.meldetro.contrib.bc.asn1.DefaultParserCustomizer;
import pl.meldetro.contrib.bc.asn1.ParserCustomizer;
import pl.meldetro.securephone.android.R;
import pl.meldetro.securephone.remote.filter.FilterInfo;
import pl.meldetro.securephone.remote.smimelib.FilterInfoSelector;
import pl.meldetro.securephone.remote.smimelib.RemoteSmimelibUtils;
import pl.meldetro.smimelib.crypto.CertificateLookup;

public class SignedMessage
{
    /**
     * Maps digest identifiers to the short names used by getDigestAlgorithmNames; digests not
     * listed here get no name.
     */
    private static Hashtable DIGEST_NAMES = new Hashtable(6);

    static
    {
        DIGEST_NAMES.put(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1, "sha1");
        DIGEST_NAMES.put(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha256, "sha256");
        DIGEST_NAMES.put(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha384, "sha384");
        DIGEST_NAMES.put(org.bouncycastle.asn1.nist.NISTObjectIdentifiers.id_sha512, "sha512");
    }

    private org.bouncycastle.asn1.cms.SignedData signedData;

    public SignedMessage(byte[] contents) throws IOException, SMIMEException
    {
        ASN1InputStream asn1In = new ASN1InputStream(contents);
        parse(asn1In, new DefaultParserCustomizer());
    }

    public SignedMessage(InputStream contents, ParserCustomizer customizer) throws IOException, SMIMEException
    {
        // The stream form passes Integer.MAX_VALUE as the read limit and uses the caller's
        // customizer instead of the default one.
        ASN1InputStream asn1In = new ASN1InputStream(contents, Integer.MAX_VALUE);
        parse(asn1In, customizer);
    }

    /**
     * Accepts only a sequence of exactly two elements: the signedData identifier, then a tagged
     * object whose content is itself a sequence. Any other shape throws SMIMEException "Invalid signature data".
     */
    private void parse(ASN1InputStream asn1In, ParserCustomizer customizer) throws IOException, SMIMEException
    {
        ASN1Primitive rootObject = customizer.readObject(asn1In);
        if (!(rootObject instanceof ASN1Sequence))
        {
            throw new SMIMEException("Invalid signature data", "root DER is not a DER sequence");
        }
        ASN1Sequence seq = (ASN1Sequence) rootObject;
        if (seq.size() != 2 || !(seq.getObjectAt(0) instanceof org.bouncycastle.asn1.ASN1ObjectIdentifier) || !(seq.getObjectAt(1) instanceof ASN1TaggedObject))
        {
            throw new SMIMEException("Invalid signature data", "root sequence doesn't have 2 objects (" + seq.size() + "), with ASN1ObjectIdentifier first");
        }
        org.bouncycastle.asn1.ASN1ObjectIdentifier id = (org.bouncycastle.asn1.ASN1ObjectIdentifier) seq.getObjectAt(0);
        if (!org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.signedData.equals(id))
        {
            throw new SMIMEException("Invalid signature data", "invalid object id " + id.toString());
        }

        // The content of the tag is taken as explicit, matching how getEncoded writes it with
        // DERTaggedObject(0, ...).
        ASN1Primitive derObject = ((ASN1TaggedObject) seq.getObjectAt(1)).getExplicitBaseObject().toASN1Primitive();
        if (!(derObject instanceof ASN1Sequence))
        {
            throw new SMIMEException("Invalid signature data", "not a DERSequence when expecting SignedData");
        }
        try
        {
            // An IllegalArgumentException from getInstance becomes the same SMIMEException as the
            // shape checks.
            signedData = org.bouncycastle.asn1.cms.SignedData.getInstance(derObject);
        }
        catch (IllegalArgumentException e)
        {
            throw new SMIMEException("Invalid signature data", "Failed to create SignedData object: " + e.getMessage());
        }
    }

    /**
     * Used by SignedDataBuilder; no shape checks run on this path.
     */
    public SignedMessage(org.bouncycastle.asn1.cms.SignedData signedData)
    {
        this.signedData = signedData;
    }

    public org.bouncycastle.asn1.cms.ContentInfo getContentInfo()
    {
        return signedData.getEncapContentInfo();
    }

    public Vector getSignerInfos()
    {
        // The returned vector follows the order of the signer set; an empty set gives an empty
        // vector.
        org.bouncycastle.asn1.ASN1Set signerInfos = signedData.getSignerInfos();
        int numSigners = signerInfos.size();
        Vector signers = new Vector(numSigners);
        for (int i = 0; i < numSigners; i++)
        {
            signers.addElement(org.bouncycastle.asn1.cms.SignerInfo.getInstance(signerInfos.getObjectAt(i)));
        }
        return signers;
    }

    public Vector getCertificates()
    {
        org.bouncycastle.asn1.ASN1Set certificates = signedData.getCertificates();
        // The certificates field is optional in SignedData, so an absent set yields an empty
        // vector, not null.
        if (certificates == null) return new Vector();
        int numCerts = certificates.size();
        Vector certs = new Vector(numCerts);
        for (int i = 0; i < numCerts; i++)
        {
            ASN1Encodable derObject = certificates.getObjectAt(i);
            certs.addElement(new org.bouncycastle.cert.X509CertificateHolder(org.bouncycastle.asn1.x509.Certificate.getInstance(derObject)));
        }
        return certs;
    }

    /**
     * When the repository has no certificate for a signer, signerInfo.getSID().getId() is added in its
     * place, so entries need not be certificates. Duplicates are skipped only among certificates
     * found in the repository.
     */
    public java.util.Collection getSignerCertificates()
    {
        java.util.Collection signerCerts = new java.util.ArrayList();
        for (Enumeration enu = getSignerInfos().elements(); enu.hasMoreElements();)
        {
            org.bouncycastle.asn1.cms.SignerInfo signerInfo = (org.bouncycastle.asn1.cms.SignerInfo) enu.nextElement();
            // Each signer is looked up by its signer identifier; found certificates are added in
            // the order that findCertificatesPrimaryFirst returns them.
            FilterInfo filterInfo = RemoteSmimelibUtils.signerIdFilter(signerInfo.getSID());
            java.util.Collection certs = CertificateLookup.findCertificatesPrimaryFirst(new FilterInfoSelector(filterInfo));
            if (certs.isEmpty())
            {
                // The raw ID object is added instead, so callers must type-check entries, as
                // CertificateCheckTask does.
                signerCerts.add(signerInfo.getSID().getId());
            }
            else
            {
                for (java.util.Iterator ce = certs.iterator(); ce.hasNext();)
                {
                    Object cert = ce.next();
                    if (!signerCerts.contains(cert))
                    {
                        signerCerts.add(cert);
                    }
                }
            }
        }
        return signerCerts;
    }

    public byte[] getEncoded() throws IOException
    {
        // Rebuilds the outer ContentInfo: the signedData identifier, then the SignedData under an
        // explicit [0] tag.
        ASN1Encodable[] encoded = {org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers.signedData, new DERTaggedObject(0, signedData)};
        DERSequence seq = new DERSequence(encoded);
        return seq.getEncoded();
    }

    public String getDigestAlgorithmNames()
    {
        java.util.Set algorithmNames = new java.util.HashSet();
        for (Enumeration enu = getSignerInfos().elements(); enu.hasMoreElements();)
        {
            org.bouncycastle.asn1.cms.SignerInfo signerInfo = (org.bouncycastle.asn1.cms.SignerInfo) enu.nextElement();
            String name = (String) DIGEST_NAMES.get(signerInfo.getDigestAlgorithm().getAlgorithm());
            // Unknown digest identifiers are skipped, so a message signed only with such a digest
            // gives an empty string.
            if (name != null)
            {
                algorithmNames.add(name);
            }
        }
        StringBuffer names = new StringBuffer();
        for (java.util.Iterator ce = algorithmNames.iterator(); ce.hasNext();)
        {
            String algorithm = (String) ce.next();
            names.append(algorithm).append(',');
        }
        // Drops the trailing comma. For example, signers using sha256 and sha1 give "sha256,sha1"
        // or "sha1,sha256", because HashSet order is unspecified, and two sha256 signers give just
        // "sha256".
        if (names.length() > 0)
        {
            names.setLength(names.length() - 1);
        }
        return names.toString();
    }

    public String getDescription(Context ctx)
    {
        StringBuffer info = new StringBuffer();
        info.append(ctx.getString(R.string.message_view_signed_info_header)).append(" (");
        // Only the first signer is described; with no signer infos, firstElement throws
        // NoSuchElementException.
        org.bouncycastle.asn1.cms.SignerInfo signerInfo = (org.bouncycastle.asn1.cms.SignerInfo) getSignerInfos().firstElement();
        // DefaultAlgorithmNameFinder names the digest and signature identifiers and is not limited
        // to the four digests in DIGEST_NAMES.
        info.append(new org.bouncycastle.operator.DefaultAlgorithmNameFinder().getAlgorithmName(signerInfo.getDigestAlgorithm().getAlgorithm())).append(", ").
                append(new org.bouncycastle.operator.DefaultAlgorithmNameFinder().getAlgorithmName(signerInfo.getDigestEncryptionAlgorithm().getAlgorithm())).append(" signature)");
        return info.toString();
    }
}
