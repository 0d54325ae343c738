package pl.meldetro.smimelib.smime;

/**
 * Cache used to store certificates matching email adresses
 */
public class CertificateCache {

    private lib.javame.b.o certificates = new lib.javame.b.o();

    public void put(String email, org.bouncycastle.cert.X509CertificateHolder certificate) {
        certificates.a(email, certificate);
    }

    public org.bouncycastle.cert.X509CertificateHolder get(String email) {
        // Only certificate holders can be put, so the cast back to that type holds for every
        // stored value.
        return (org.bouncycastle.cert.X509CertificateHolder) certificates.c(email);
    }

    public void removeAll(lib.javame.b.z emails) {
        lib.javame.b.z hashedEmails = certificates.b();
        hashedEmails.c(emails);
        lib.javame.b.u iterator = hashedEmails.a();
        while (iterator.a())
            certificates.d(iterator.b());
    }

    public lib.javame.b.z keys() {
        return certificates.c();
    }
}
