/*
 * Builds the signed MIME structure once the signature exists: a SignedMultipart holding the
 * content part captured during signing, followed by the encoded signature as a base64
 * application/pkcs7-signature attachment, all wrapped in one body part returned to the signing
 * library.
 */
package pl.meldetro.securemail.crypto;

import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.store.MELocalStore$LocalBinaryBody;

import pl.meldetro.contrib.k9.mail.SignedMultipart;
import pl.meldetro.smimelib.smime.SignatureHandler;
import pl.meldetro.smimelib.smime.SignedMessage;

class SignatureBodyBuilder implements SignatureHandler {
    final SignAndEncryptHelper helper;
    SignatureBodyBuilder(SignAndEncryptHelper helper) {
        this.helper = helper;
    }

    @Override
    public Object handle(SignedMessage signedData) throws Exception {
        MimeMultipart multipart = new SignedMultipart(signedData.getDigestAlgorithmNames());
        // signedContentPart must already be set when signing starts; SignAndEncryptHelper.sign
        // does this before starting the task.
        multipart.addBodyPart(helper.signedContentPart);
        MimeBodyPart bp = new MimeBodyPart();
        byte[] signatureData = signedData.getEncoded();
        bp.setBody(new MELocalStore$LocalBinaryBody(signatureData));
        bp.setHeader("Content-Transfer-Encoding", "base64");
        bp.setHeader("Content-Type", "application/pkcs7-signature; name=\"smime.p7s\"");
        // The size parameter is the encoded signature length; a 1500-byte signature gives
        // size=1500.
        bp.setHeader("Content-Disposition",
                String.format("attachment;\n filename=\"smime.p7s\";\n size=%d",
                        signatureData.length));
        multipart.addBodyPart(bp);
        return new MimeBodyPart(multipart);
    }
}
