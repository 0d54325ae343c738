package com.melletix.k9;

import java.io.Serializable;

import pl.meldetro.smimelib.UserInfoProvider.NameAndSurname;

/**
 * One sender identity of an account: the name and address mail is sent under, its signature and
 * reply-to address. Stored with the account's preferences.
 */
public class Identity implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The account this identity belongs to; not stored with it. */
    private transient Account account;
    private NameAndSurname name;
    private String email;
    private String description;
    private String signature;
    private boolean signatureUse;
    private String replyTo;

    public Identity(Account account) {
        this.account = account;
    }

    public NameAndSurname getName() {
        return name;
    }

    public void setName(NameAndSurname name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSignatureUse(boolean signatureUse) {
        this.signatureUse = signatureUse;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }
}
