/*
 * Holds one meeting attendee: email, name, response status, attendee type and a local id.
 * Calendar's WBXML serializer reads the fields directly rather than through the getters. Through
 * getId and getLabel the class exposes the id and the name as an item that can be picked from a
 * list.
 */
package com.melletix.k9.mail.store.exchange.data;

import com.melletix.k9.activity.exchange.form.IMultichoiceable;

import java.io.Serializable;

public class Attendee implements IMultichoiceable, Serializable {
    String mEmail;
    String mName;
    /**
     * This defaults to 5 rather than -1, so Calendar's serializer writes a status of 5 for an
     * attendee whose status was never set.
     */
    Integer mAttendeeStatus = 5;
    // -1 means the type is not set.
    Integer mAttendeeType = -1;
    /**
     * This stays -1 until setAttendeeId runs, and getId returns the same value.
     */
    long mAttendeeId = -1;
    
    public Attendee() {
    }

    /**
     * Status keeps its default of 5 and the id stays -1.
     */
    public Attendee(String name, String email, int attendeeType) {
        mName = name;
        mEmail = email;
        mAttendeeType = attendeeType;
    }

    public long getAttendeeId() {
        return mAttendeeId;
    }

    public void setAttendeeId(long attendeeId) {
        this.mAttendeeId = attendeeId;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String mEmail) {
        this.mEmail = mEmail;
    }

    public String getName() {
        return mName;
    }

    public void setName(String mName) {
        this.mName = mName;
    }

    public Integer getAttendeeStatus() {
        return mAttendeeStatus;
    }

    public void setAttendeeStatus(Integer attendeeStatus) {
        this.mAttendeeStatus = attendeeStatus;
    }

    public Integer getAttendeeType() {
        return mAttendeeType;
    }

    public void setAttendeeType(Integer attendeeType) {
        this.mAttendeeType = attendeeType;
    }
    
    /**
     * getId and getLabel return the id and name fields; getLabel returns null when no name was
     * set.
     */
    @Override
    public long getId() {
        return mAttendeeId;
    }

    public String getLabel() {
        return mName;
    }
}
