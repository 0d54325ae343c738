/*
 * A MIME multipart whose content type marks it as an S/MIME detached signature, carrying the
 * protocol and the micalg given at construction.
 */
package pl.meldetro.contrib.k9.mail;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeMultipart;

public class SignedMultipart extends MimeMultipart {

    // signature data
    protected String subtype = "signed";
    protected String protocol = "application/pkcs7-signature";
    protected String micalg;

    public SignedMultipart(String micalg) throws MessagingException {
        super();

        this.micalg = micalg;
    }

    @Override
    public String getContentType() {
        // With micalg sha-256 this gives multipart/signed; protocol="application/pkcs7-signature";
        // micalg=sha-256; boundary="..." where the boundary comes from the parent class. micalg is
        // written unquoted.
        return String.format("multipart/%s; protocol=\"%s\"; micalg=%s; boundary=\"%s\"", subtype, protocol, micalg, boundary);
    }

    
}
