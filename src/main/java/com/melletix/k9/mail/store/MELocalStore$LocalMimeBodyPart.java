package com.melletix.k9.mail.store;

import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.MimeBodyPart;

/**
 * Extension to {@link MimeBodyPart} that provides access to the part ID.
 *
 */
public class MELocalStore$LocalMimeBodyPart extends MimeBodyPart {

    /**
     * Stays -1 until the two-argument constructor or setPartId assigns a value.
     */
    private long partId = -1;

    /**
     * Create an empty {@link MELocalStore$LocalMimeBodyPart}.
     *
     * <p>
     * The part ID ({@link #getPartId()}) is set to {@code -1}.
     * </p>
     *
     * @throws MessagingException
     *             Never thrown by this implementation.
     */
    public MELocalStore$LocalMimeBodyPart() throws MessagingException {
    }


    /**
     * Creates a new instance by delegating to the same constructor of super-class.
     *
     * <p>
     * The given part ID is assigned to the {@link #partId} field.
     * </p>
     *
     * @param body
     *            the body
     * @param partId
     *            the part ID
     * @throws MessagingException
     *             Thrown if there is an error.
     */
    public MELocalStore$LocalMimeBodyPart(final Body body, final long partId) throws MessagingException {
        super(body);
        this.partId = partId;
    }

    /**
     * Returns the part ID.
     *
     * @return Id of the part from LocalStore
     */
    public long getPartId() {
        return partId;
    }

    /**
     * Sets the part ID.
     *
     * @param partId
     *            Id of the part
     */
    public void setPartId(final long partId) {
        this.partId = partId;
    }

    /**
     * Returns the part ID.
     */
    @Override
    public String toString() {
        // Gives only the id as decimal text, for example "42", or "-1" while unassigned; no
        // headers or content are included.
        return "" + partId;
    }
}
