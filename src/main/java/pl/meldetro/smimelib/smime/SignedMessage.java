package pl.meldetro.smimelib.smime;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lib.org.bouncycastle.asn1.ap;
import lib.org.bouncycastle.asn1.bb;
import lib.org.bouncycastle.asn1.bh;
import lib.org.bouncycastle.asn1.bn;
import lib.org.bouncycastle.asn1.d_2;
import lib.org.bouncycastle.asn1.h_2;

import pl.meldetro.contrib.bc.asn1.DefaultParserCustomizer;
import pl.meldetro.contrib.bc.asn1.ParserCustomizer;
import pl.meldetro.securephone.android.R;
import pl.meldetro.securephone.remote.filter.FilterInfo;
import pl.meldetro.securephone.remote.smimelib.FilterInfoSelector;
import pl.meldetro.securephone.remote.smimelib.RemoteSmimelibUtils;
import pl.meldetro.smimelib.crypto.CertificateRepository;

/**
 * Holds a CMS SignedData, read from a ContentInfo encoding or built directly, and encodes it back
 * the same way.
 */
public class SignedMessage
{
    /**
     * Digest identifiers map to the lower-case names used by getDigestAlgorithmNames; only these
     * four have a name.
     */
    private static Hashtable DIGEST_NAMES = new Hashtable(6);

    static
    {
        DIGEST_NAMES.put(lib.org.bouncycastle.asn1.d.a.i, "sha1");
        DIGEST_NAMES.put(lib.org.bouncycastle.asn1.b.b.b, "sha256");
        DIGEST_NAMES.put(lib.org.bouncycastle.asn1.b.b.c, "sha384");
        DIGEST_NAMES.put(lib.org.bouncycastle.asn1.b.b.d, "sha512");
    }

    private lib.org.bouncycastle.asn1.a.v signedData;

    public SignedMessage(byte[] contents) throws IOException, SMIMEException
    {
        h_2 asn1In = new h_2(contents);
        parse(asn1In, new DefaultParserCustomizer());
    }

    public SignedMessage(InputStream contents, ParserCustomizer customizer) throws IOException, SMIMEException
    {
        h_2 asn1In = new h_2(contents, Integer.MAX_VALUE);
        parse(asn1In, customizer);
    }

    /**
     * Accepts only a bh of exactly two elements: an l equal to e.b.O, then a bn whose content is
     * itself a bh. Any other shape throws SMIMEException "Invalid signature data".
     */
    private void parse(h_2 asn1In, ParserCustomizer customizer) throws IOException, SMIMEException
    {
        bb rootObject = asn1In.a(customizer);
        if (!(rootObject instanceof bh))
        {
            throw new SMIMEException("Invalid signature data", "root DER is not a DER sequence");
        }
        bh seq = (bh) rootObject;
        if (seq.f() != 2 || !(seq.a(0) instanceof lib.org.bouncycastle.asn1.l) || !(seq.a(1) instanceof bn))
        {
            throw new SMIMEException("Invalid signature data", "root sequence doesn't have 2 objects (" + seq.f() + "), with ASN1ObjectIdentifier first");
        }
        lib.org.bouncycastle.asn1.l id = (lib.org.bouncycastle.asn1.l) seq.a(0);
        if (!lib.org.bouncycastle.asn1.e.b.O.equals(id))
        {
            throw new SMIMEException("Invalid signature data", "invalid object id " + id.toString());
        }

        bb derObject = ((bn) seq.a(1)).h();
        if (!(derObject instanceof bh))
        {
            throw new SMIMEException("Invalid signature data", "not a DERSequence when expecting SignedData");
        }
        try
        {
            // IllegalArgumentException from v.a becomes SMIMEException; other runtime exceptions
            // pass through.
            signedData = lib.org.bouncycastle.asn1.a.v.a(derObject);
        }
        catch (IllegalArgumentException e)
        {
            throw new SMIMEException("Invalid signature data", "Failed to create SignedData object: " + e.getMessage());
        }
    }

    /**
     * Takes the structure as given, without the checks parse applies.
     */
    public SignedMessage(lib.org.bouncycastle.asn1.a.v signedData)
    {
        this.signedData = signedData;
    }

    public lib.org.bouncycastle.asn1.a.e getDigestAlgorithm()
    {
        return signedData.e();
    }

    /**
     * Builds a new Vector on every call, so changes to it do not reach signedData.
     */
    public Vector getSignerInfos()
    {
        lib.org.bouncycastle.asn1.r signerInfos = signedData.g();
        int numSigners = signerInfos.f();
        Vector signers = new Vector(numSigners);
        for (int i = 0; i < numSigners; i++)
        {
            signers.addElement(lib.org.bouncycastle.asn1.a.x.a(signerInfos.a(i)));
        }
        return signers;
    }

    public Vector getCertificates()
    {
        lib.org.bouncycastle.asn1.r certificates = signedData.f();
        // No certificate set gives an empty Vector, not null.
        if (certificates == null) return new Vector();
        int numCerts = certificates.f();
        Vector certs = new Vector(numCerts);
        for (int i = 0; i < numCerts; i++)
        {
            ap derObject = certificates.a(i);
            certs.addElement(new lib.org.bouncycastle.cert.b(lib.org.bouncycastle.asn1.j.p.a(derObject)));
        }
        return certs;
    }

    /**
     * When the repository has no certificate for a signer, signerInfo.f().f() is added in its
     * place, so entries need not be certificates. Duplicates are skipped only among certificates
     * found in the repository.
     */
    public java.util.Collection getSignerCertificates()
    {
        java.util.Collection signerCerts = new java.util.ArrayList();
        for (Enumeration enu = getSignerInfos().elements(); enu.hasMoreElements();)
        {
            lib.org.bouncycastle.asn1.a.x signerInfo = (lib.org.bouncycastle.asn1.a.x) enu.nextElement();
            FilterInfo filterInfo = RemoteSmimelibUtils.signerIdFilter(signerInfo.f());
            java.util.Collection certs = CertificateRepository.findCertificatesPrimaryFirst(new FilterInfoSelector(filterInfo));
            if (certs.isEmpty())
            {
                signerCerts.add(signerInfo.f().f());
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
        // Mirrors parse: the identifier first, then signedData under tag 0.
        d_2[] encoded = {lib.org.bouncycastle.asn1.e.b.O, new bn(0, signedData)};
        bh seq = new bh(encoded);
        return seq.a();
    }

    public String getDigestAlgorithmNames()
    {
        java.util.Set algorithmNames = new java.util.HashSet();
        for (Enumeration enu = getSignerInfos().elements(); enu.hasMoreElements();)
        {
            lib.org.bouncycastle.asn1.a.x signerInfo = (lib.org.bouncycastle.asn1.a.x) enu.nextElement();
            algorithmNames.add((String) DIGEST_NAMES.get(signerInfo.h().e()));
        }
        StringBuffer names = new StringBuffer();
        for (java.util.Iterator ce = algorithmNames.iterator(); ce.hasNext();)
        {
            String algorithm = (String) ce.next();
            names.append(algorithm).append(',');
        }
        // Every name is followed by a comma and the last comma is cut, so one name gives "sha256"
        // and no names gives "".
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
        // Only the first signer is described; firstElement throws NoSuchElementException when
        // there are none.
        lib.org.bouncycastle.asn1.a.x signerInfo = (lib.org.bouncycastle.asn1.a.x) getSignerInfos().firstElement();
        info.append(lib.org.bouncycastle.cms.d.a_3.a(signerInfo.h().e().e())).append(", ").
                append(lib.org.bouncycastle.cms.d.a_3.b(signerInfo.j().e().e())).append(" signature)");
        return info.toString();
    }
}
