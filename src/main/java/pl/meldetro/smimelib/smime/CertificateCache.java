/*
 * Maps email strings to certificate holders; a repeated put replaces the earlier certificate, and
 * get returns null for an unknown address.
 */
package pl.meldetro.smimelib.smime;

/**
 * Cache used to store certificates matching email adresses
 */
public class CertificateCache {

    private java.util.Map certificates = new java.util.HashMap();

    public void put(String email, org.bouncycastle.cert.X509CertificateHolder certificate) {
        certificates.put(email, certificate);
    }

    public org.bouncycastle.cert.X509CertificateHolder get(String email) {
        return (org.bouncycastle.cert.X509CertificateHolder) certificates.get(email);
    }

    public void removeAll(java.util.Set emails) {
        // Removes keys found in a copy of the key set, so the map is not altered while its own key
        // view is being iterated.
        java.util.Set hashedEmails = new java.util.HashSet(certificates.keySet());
        hashedEmails.retainAll(emails);
        java.util.Iterator iterator = hashedEmails.iterator();
        while (iterator.hasNext())
            certificates.remove(iterator.next());
    }

    public java.util.Set keys() {
        return certificates.entrySet();
    }
}
