package pl.meldetro.smimelib.smime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import lib.org.bouncycastle.asn1.bj;

/**
 * Collects certificates and SignerInfos for one SignedData; build() returns null until a digest
 * algorithm is set and at least one SignerInfo has been added.
 */
public class SignedDataBuilder
{
    private lib.org.bouncycastle.asn1.a.e digestAlgorithm;
    private Vector certificates = new Vector();
    private Vector crls = new Vector();
    private Vector signerInfos = new Vector();

    public SignedMessage build()
    {
        SignedMessage result = null;
        if (isComplete())
        {
            lib.org.bouncycastle.asn1.j.p[] certificateArray = new lib.org.bouncycastle.asn1.j.p[certificates.size()];
            Enumeration enu = certificates.elements();
            int i = 0;
            while (enu.hasMoreElements())
            {
                // Certificates keep the order in which they were first added.
                certificateArray[i] = ((lib.org.bouncycastle.cert.b) enu.nextElement()).o();
                i++;
            }
            bj certificateSet = new bj(certificateArray);

            lib.org.bouncycastle.asn1.a.x[] signerInfoArray = new lib.org.bouncycastle.asn1.a.x[signerInfos.size()];
            signerInfos.copyInto(signerInfoArray);
            bj signerInfoSet = new bj(signerInfoArray);

            //add signer digests
            Hashtable signerDigests = new Hashtable();
            // The digest set is taken from the signers through Hashtable keys. Two SHA-256 signers
            // yield one entry, and the order follows the Hashtable, not the signers.
            for (i = 0; i < signerInfoArray.length; i++)
            {
                signerDigests.put(signerInfoArray[i].h(), Boolean.TRUE);
            }
            lib.org.bouncycastle.asn1.j.a[] digestList = new lib.org.bouncycastle.asn1.j.a[signerDigests.size()];
            Enumeration sdEnum = signerDigests.keys();
            i = 0;
            while (sdEnum.hasMoreElements())
            {
                digestList[i] = (lib.org.bouncycastle.asn1.j.a) sdEnum.nextElement();
                i++;
            }

            bj digestAlgorithms = new bj(digestList);

            lib.org.bouncycastle.asn1.a.v signedData = new lib.org.bouncycastle.asn1.a.v(
                    digestAlgorithms,
                    digestAlgorithm,
                    certificateSet,
                    null,
                    signerInfoSet);
            result = new SignedMessage(signedData);
        }
        return result;
    }

    public boolean isComplete()
    {
        return (digestAlgorithm != null && signerInfos.size() > 0);
    }

    public void setDigestAlgorithm(lib.org.bouncycastle.asn1.a.e algorithm)
    {
        this.digestAlgorithm = algorithm;
    }

    public void addSignerInfo(lib.org.bouncycastle.asn1.a.x signerInfo)
    {
        // SignerInfos and certificates already present (by equals) are ignored.
        if (!signerInfos.contains(signerInfo))
        {
            signerInfos.addElement(signerInfo);
        }
    }

    public void addCertificate(lib.org.bouncycastle.cert.b certificate)
    {
        if (!certificates.contains(certificate))
        {
            certificates.addElement(certificate);
        }
    }
}
