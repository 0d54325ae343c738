/*
 * Plain holder that pairs an email address with its certificate, filled in by
 * BadgeManager.getCerts.
 */
package com.melletix.k9.view;

import org.bouncycastle.cert.X509CertificateHolder;

public class BadgeManager$EmailAndCert {
	final BadgeManager owner;
	public BadgeManager$EmailAndCert(BadgeManager owner) {
		this.owner = owner;
	}
	
	public String email;
    public X509CertificateHolder certificate;
}
