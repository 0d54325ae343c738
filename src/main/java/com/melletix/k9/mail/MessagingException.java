package com.melletix.k9.mail;

/**
 * Failure of a mail operation. A permanent failure will not go away by retrying; the status carries
 * a server or protocol code where one is known (0 otherwise).
 */
public class MessagingException extends Exception {
    public static final long serialVersionUID = -1;

    private boolean permanentFailure = false;
    private int status;

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(String message, boolean perm) {
        super(message);
        permanentFailure = perm;
    }

    public MessagingException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public MessagingException(String message, boolean perm, Throwable throwable) {
        super(message, throwable);
        permanentFailure = perm;
    }

    public MessagingException(String message, Throwable throwable, int status) {
        super(message, throwable);
        this.status = status;
    }

    public boolean isPermanentFailure() {
        return permanentFailure;
    }

    public void setPermanentFailure(boolean perm) {
        permanentFailure = perm;
    }

    public int getStatus() {
        return status;
    }
}
