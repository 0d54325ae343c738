package com.melletix.k9.view;

import lib.org.bouncycastle.cert.b;

/**
 * Pairs a recipient email with its certificate. getCerts fills it.
 */
public class BadgeManager$EmailAndCert {
	final BadgeManager owner;
	public BadgeManager$EmailAndCert(BadgeManager owner) {
		this.owner = owner;
	}
	
	public String email;
    public b certificate;
}
