package pl.meldetro.smimelib.smime;

import java.util.Vector;

import lib.org.bouncycastle.asn1.bj;

/**
 * SMIME-compatible utility class to build CmsMessages carrying encrypted data (CMS EnvelopedData content type)
 *
 * @see CmsMessage
 */
public class EnvelopedDataBuilder {

    private Vector unprotectedAttributes;
    private lib.org.bouncycastle.asn1.a.f contentInfo;
    private Vector recipientInfos;
    private lib.org.bouncycastle.asn1.a.n originatorInfo;

    public EnvelopedDataBuilder() {
        recipientInfos = new Vector();
        unprotectedAttributes = new Vector();
    }

    /**
     * Returns null unless a content info is set and at least one recipient info was added.
     */
    public CmsMessage build() {
        bj attributes = null;
        CmsMessage toReturn = null;
        if (isReady()) {
            // An empty list leaves the unprotected attributes absent rather than an empty set.
            if (unprotectedAttributes.size() > 0) {
                lib.org.bouncycastle.asn1.a.a attributeArray[] = new lib.org.bouncycastle.asn1.a.a[unprotectedAttributes
                        .size()];
                unprotectedAttributes.copyInto(attributeArray);
                attributes = new bj(attributeArray);
            }
            lib.org.bouncycastle.asn1.a.t infos[] =
                    new lib.org.bouncycastle.asn1.a.t[recipientInfos.size()];
            recipientInfos.copyInto(infos);
            bj recipients = new bj(infos);
            lib.org.bouncycastle.asn1.a.g ed = new lib.org.bouncycastle.asn1.a.g(
                    originatorInfo, recipients, contentInfo, attributes
            );
            toReturn = new CmsMessage(ed);
        }
        return toReturn;
    }

    public boolean isReady() {
        return contentInfo != null && recipientInfos.size() > 0;
    }

    public void setContentInfo(lib.org.bouncycastle.asn1.a.f contentInfo) {
        this.contentInfo = contentInfo;
    }

    public void addRecipientInfo(lib.org.bouncycastle.asn1.a.t recipientInfo) {
        // Duplicates by equals are dropped, so the same recipient info appears only once.
        if (!recipientInfos.contains(recipientInfo))
            recipientInfos.addElement(recipientInfo);
    }
}
