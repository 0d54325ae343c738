/*
 * Serializable bean for a reminder entry that pairs a calendar id and an account id with start and
 * end times, subject, location and organizer. Values are stored and returned exactly as given,
 * with no checks.
 */
package com.melletix.k9.mail.store.exchange.data;

import java.io.Serializable;
import java.util.Date;

public class Reminder implements Serializable {

    long mReminderId;
    long mCalendarId;
    String mAccountId;
    Date mStartTime;
    Date mEndTime;
    String mSubject;
    String mLocation;
    String mOrganizer;

    /**
     * Both numeric ids start at -1; the account id, dates and strings start null.
     */
    public Reminder() {
        mReminderId = -1;
        mCalendarId = -1;
    }

    public long getReminderId() {
        return mReminderId;
    }

    public void setReminderId(long reminderId) {
        mReminderId = reminderId;
    }

    public long getCalendarId() {
        return mCalendarId;
    }

    public void setCalendarId(long calendarId) {
        mCalendarId = calendarId;
    }

    public String getAccountId() {
        return mAccountId;
    }

    public void setAccountId(String accountId) {
        mAccountId = accountId;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Date startTime) {
        mStartTime = startTime;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Date endTime) {
        mEndTime = endTime;
    }

    public String getOrganizer() {
        return mOrganizer;
    }

    public void setOrganizer(String organizer) {
        mOrganizer = organizer;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

}
