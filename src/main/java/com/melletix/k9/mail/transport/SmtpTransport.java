/*
 * Turns an account's transport URI into host, port, scheme and credentials once, at construction.
 * sendMessage collects every recipient address, builds JavaMail session properties from the
 * scheme, and serializes the message without its Bcc header. It then re-parses those bytes as a
 * JavaMail message and hands it to a JavaMail Transport. For TLS schemes it plugs in the SSL
 * socket factory from TrustedSocketFactory.
 */
package com.melletix.k9.mail.transport;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;

/**
 * Sends messages to the account's SMTP server, as its transport URI names it:
 * smtp[+ssl[+]|+tls[+]]://[AUTHTYPE:]user:password@host:port. The protocol is spoken by the
 * served JavaMail SMTP provider.
 */
public class SmtpTransport {
    /**
     * The account uuid is passed to TrustedSocketFactory as the alias for the client key.
     */
    private final String mAlias;
    private final String mHost;
    private final int mPort;
    private final String mScheme;
    private String mUsername;
    private String mPassword;
    /**
     * Replaced only when the user info has three colon-separated parts.
     */
    private String mAuthType = "PLAIN";

    public SmtpTransport(Account account) throws MessagingException {
        mAlias = account.getUuid();
        URI uri;
        try {
            uri = new URI(account.getTransportUri());
        } catch (URISyntaxException | NullPointerException e) {
            throw new MessagingException("Invalid SmtpTransport URI", e);
        }
        // Any scheme starting with "smtp" is accepted. Later logic looks for "smtp+ssl", an exact
        // "smtp", and a trailing "+".
        mScheme = uri.getScheme();
        if (mScheme == null || !mScheme.startsWith("smtp")) {
            throw new MessagingException("Unsupported protocol (" + mScheme + ")");
        }
        mHost = uri.getHost();
        // With no explicit port, "smtp+ssl..." uses 465; plain "smtp" and "smtp+tls..." use 587.
        mPort = uri.getPort() != -1 ? uri.getPort() : (mScheme.startsWith("smtp+ssl") ? 465 : 587);
        if (uri.getUserInfo() != null) {
            try {
                String[] parts = uri.getUserInfo().split(":");
                // "CRAM_MD5:bob:secret" gives auth type CRAM_MD5, user bob and password secret.
                // "bob:secret" gives user bob and password secret with the default type. "bob"
                // alone sets no password.
                int i = parts.length == 3 ? 1 : 0;
                if (parts.length == 3) {
                    mAuthType = parts[0];
                }
                mUsername = URLDecoder.decode(parts[i], "UTF-8");
                if (parts.length > i + 1) {
                    mPassword = URLDecoder.decode(parts[i + 1], "UTF-8");
                }
            } catch (UnsupportedEncodingException e) {
                throw new MessagingException("Couldn't urldecode username or password.", e);
            }
        }
    }

    /**
     * Sends the message to all its To, Cc and Bcc recipients; the Bcc header is not sent.
     */
    public void sendMessage(IMessage message) throws MessagingException {
        List<InternetAddress> recipients = new ArrayList<InternetAddress>();
        try {
            // Recipients of every type, Bcc included, go into the envelope, so Bcc addresses
            // receive mail even though their header is stripped below.
            for (RecipientType type : RecipientType.values()) {
                Address[] addresses = message.getRecipients(type);
                if (addresses != null) {
                    for (Address a : addresses) {
                        recipients.add(new InternetAddress(a.getAddress()));
                    }
                }
            }
            // The true flag is passed with this error; the other failures below are thrown without
            // it.
            if (recipients.isEmpty()) {
                throw new MessagingException("Message has no recipients", true);
            }
            boolean ssl = mScheme.startsWith("smtp+ssl");
            // An ssl scheme uses JavaMail's "smtps" protocol, so every property name below is
            // built with the matching prefix.
            String protocol = ssl ? "smtps" : "smtp";
            Properties props = new Properties();
            props.put("mail." + protocol + ".connectiontimeout", "30000");
            props.put("mail." + protocol + ".timeout", "60000");
            if (mUsername != null) {
                props.put("mail." + protocol + ".auth", "true");
                // CRAM_MD5 maps to the SASL name CRAM-MD5; every other auth type allows PLAIN and
                // LOGIN.
                props.put("mail." + protocol + ".auth.mechanisms",
                        "CRAM_MD5".equals(mAuthType) ? "CRAM-MD5" : "PLAIN LOGIN");
            }
            // Every scheme other than exactly "smtp" gets the custom factory. A trailing "+" sets
            // secure, which is passed to the trust manager and, for tls schemes, makes STARTTLS
            // required instead of only enabled.
            if (!"smtp".equals(mScheme)) {
                boolean secure = mScheme.endsWith("+");
                props.put("mail." + protocol + ".ssl.socketFactory",
                        new TrustedSocketFactory(mAlias, mHost, secure).getSocketFactory());
                if (!ssl) {
                    props.put("mail.smtp.starttls.enable", "true");
                    props.put("mail.smtp.starttls.required", String.valueOf(secure));
                }
            }
            Address[] from = message.getFrom();
            if (from != null && from.length > 0) {
                // Sets the envelope sender to the first From address. Without a From, JavaMail
                // picks its own default.
                props.put("mail." + protocol + ".from", from[0].getAddress());
            }
            Session session = Session.getInstance(props);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The header is removed so the written bytes carry no Bcc line, then restored in
            // finally so the caller's message is left with a Bcc header even if writing fails.
            String[] bcc = message.getHeader("Bcc");
            ((MimeMessage) message).removeHeader("Bcc");
            try {
                ((MimeMessage) message).writeTo(out);
            } finally {
                if (bcc != null && bcc.length > 0) {
                    message.setHeader("Bcc", bcc[0]);
                }
            }
            // The written bytes are parsed again so the JavaMail transport can send them.
            javax.mail.internet.MimeMessage m = new javax.mail.internet.MimeMessage(session,
                    new ByteArrayInputStream(out.toByteArray()));
            Transport transport = session.getTransport(protocol);
            try {
                // A null username connects without authentication, matching the auth property
                // being left unset.
                transport.connect(mHost, mPort, mUsername, mPassword);
                transport.sendMessage(m, recipients.toArray(new InternetAddress[recipients.size()]));
            } finally {
                transport.close();
            }
        } catch (javax.mail.AuthenticationFailedException e) {
            throw new AuthenticationFailedException(e.getMessage(), e);
        } catch (javax.mail.MessagingException e) {
            throw new MessagingException("Unable to send message: " + e.getMessage(), e);
        } catch (IOException e) {
            throw new MessagingException("Unable to send message", e);
        } catch (java.security.GeneralSecurityException e) {
            // Includes a client key that cannot be read, which TrustedSocketFactory reports as a
            // KeyManagementException.
            throw new MessagingException("Unable to set up TLS", e);
        }
    }
}
