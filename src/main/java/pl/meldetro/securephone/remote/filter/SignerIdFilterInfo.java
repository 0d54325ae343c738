package pl.meldetro.securephone.remote.filter;

/**
 * The certificate a CMS signer info names; identified the same way as a recipient's.
 */
public class SignerIdFilterInfo extends KeyTransRecipeintIdFilterInfo {

    public SignerIdFilterInfo(byte[] serialNumber, byte[] issuer) {
        super(serialNumber, issuer);
    }

    public SignerIdFilterInfo(byte[] subjectKeyIdentifier) {
        super(subjectKeyIdentifier);
    }

    SignerIdFilterInfo(byte[] serialNumber, byte[] issuer, byte[] subjectKeyIdentifier) {
        super(serialNumber, issuer, subjectKeyIdentifier);
    }

    @Override
    int getKind() {
        return SIGNER_ID;
    }
}
