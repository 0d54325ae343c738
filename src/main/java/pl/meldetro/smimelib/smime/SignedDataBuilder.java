/*
 * Collects the parts of a CMS SignedData structure and assembles them into a SignedMessage.
 * Callers set the encapsulated content info, add signer infos and certificates in any order, then
 * call build. build returns null until the content info and at least one signer info are present.
 * Duplicate signer infos and certificates are dropped when added, compared with equals.
 */
package pl.meldetro.smimelib.smime;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.asn1.DERSet;

public class SignedDataBuilder
{
    /**
     * Holds the encapsulated ContentInfo, not a digest algorithm; build passes it as the
     * SignedData content.
     */
    private org.bouncycastle.asn1.cms.ContentInfo digestAlgorithm;
    private Vector certificates = new Vector();
    private Vector crls = new Vector();
    private Vector signerInfos = new Vector();

    public SignedMessage build()
    {
        SignedMessage result = null;
        if (isComplete())
        {
            org.bouncycastle.asn1.x509.Certificate[] certificateArray = new org.bouncycastle.asn1.x509.Certificate[certificates.size()];
            Enumeration enu = certificates.elements();
            int i = 0;
            while (enu.hasMoreElements())
            {
                certificateArray[i] = ((org.bouncycastle.cert.X509CertificateHolder) enu.nextElement()).toASN1Structure();
                i++;
            }
            DERSet certificateSet = new DERSet(certificateArray);

            org.bouncycastle.asn1.cms.SignerInfo[] signerInfoArray = new org.bouncycastle.asn1.cms.SignerInfo[signerInfos.size()];
            signerInfos.copyInto(signerInfoArray);
            DERSet signerInfoSet = new DERSet(signerInfoArray);

            //add signer digests
            Hashtable signerDigests = new Hashtable();
            // The digest algorithm set is derived from the signers. Each signer's identifier
            // becomes a Hashtable key, so two signers with the same identifier give one entry. Key
            // order is unspecified.
            for (i = 0; i < signerInfoArray.length; i++)
            {
                signerDigests.put(signerInfoArray[i].getDigestAlgorithm()
, Boolean.TRUE);
            }
            org.bouncycastle.asn1.x509.AlgorithmIdentifier[] digestList = new org.bouncycastle.asn1.x509.AlgorithmIdentifier[signerDigests.size()];
            Enumeration sdEnum = signerDigests.keys();
            i = 0;
            while (sdEnum.hasMoreElements())
            {
                digestList[i] = (org.bouncycastle.asn1.x509.AlgorithmIdentifier) sdEnum.nextElement();
                i++;
            }

            DERSet digestAlgorithms = new DERSet(digestList);

            // No CRL set is passed. A builder without certificates still produces an empty
            // certificate set rather than an absent one.
            org.bouncycastle.asn1.cms.SignedData signedData = new org.bouncycastle.asn1.cms.SignedData(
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

    public void setDigestAlgorithm(org.bouncycastle.asn1.cms.ContentInfo algorithm)
    {
        this.digestAlgorithm = algorithm;
    }

    public void addSignerInfo(org.bouncycastle.asn1.cms.SignerInfo signerInfo)
    {
        if (!signerInfos.contains(signerInfo))
        {
            signerInfos.addElement(signerInfo);
        }
    }

    public void addCertificate(org.bouncycastle.cert.X509CertificateHolder certificate)
    {
        if (!certificates.contains(certificate))
        {
            certificates.addElement(certificate);
        }
    }
}
