/*
 * Collects recipient infos and one encrypted content info, then assembles them with any
 * unprotected attributes into a CMS EnvelopedData wrapped in a CmsMessage. Recipients and content
 * may be supplied in any order; build returns null until the content info is set and at least one
 * recipient has been added.
 */
package pl.meldetro.smimelib.smime;

import java.util.Vector;

import org.bouncycastle.asn1.DERSet;

/**
 * SMIME-compatible utility class to build CmsMessages carrying encrypted data (CMS EnvelopedData content type)
 *
 * @see CmsMessage
 */
public class EnvelopedDataBuilder {

    private Vector unprotectedAttributes;
    private org.bouncycastle.asn1.cms.EncryptedContentInfo contentInfo;
    private Vector recipientInfos;
    private org.bouncycastle.asn1.cms.OriginatorInfo originatorInfo;

    public EnvelopedDataBuilder() {
        recipientInfos = new Vector();
        unprotectedAttributes = new Vector();
    }

    public CmsMessage build() {
        DERSet attributes = null;
        CmsMessage toReturn = null;
        if (isReady()) {
            // With no attributes the set stays null, so null is passed to EnvelopedData for the
            // unprotected attributes.
            if (unprotectedAttributes.size() > 0) {
                org.bouncycastle.asn1.cms.Attribute attributeArray[] = new org.bouncycastle.asn1.cms.Attribute[unprotectedAttributes
                        .size()];
                unprotectedAttributes.copyInto(attributeArray);
                attributes = new DERSet(attributeArray);
            }
            org.bouncycastle.asn1.cms.RecipientInfo infos[] =
                    new org.bouncycastle.asn1.cms.RecipientInfo[recipientInfos.size()];
            recipientInfos.copyInto(infos);
            // A DER set is sorted by encoding, so recipient infos may appear in a different order
            // than they were added.
            DERSet recipients = new DERSet(infos);
            org.bouncycastle.asn1.cms.EnvelopedData ed = new org.bouncycastle.asn1.cms.EnvelopedData(
                    originatorInfo, recipients, contentInfo, attributes
            );
            toReturn = new CmsMessage(ed);
        }
        return toReturn;
    }

    public boolean isReady() {
        return contentInfo != null && recipientInfos.size() > 0;
    }

    public void setContentInfo(org.bouncycastle.asn1.cms.EncryptedContentInfo contentInfo) {
        this.contentInfo = contentInfo;
    }

    public void addRecipientInfo(org.bouncycastle.asn1.cms.RecipientInfo recipientInfo) {
        // Duplicates are detected with equals, so adding the same recipient info twice keeps a
        // single entry.
        if (!recipientInfos.contains(recipientInfo))
            recipientInfos.addElement(recipientInfo);
    }
}
