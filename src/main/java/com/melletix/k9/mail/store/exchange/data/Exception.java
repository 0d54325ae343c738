/*
 * Carries a serializable set of event fields (a deleted flag, an exception start time, start and
 * end times, body, location, links and integer status codes) plus attendee and category lists.
 * Every field is package-private with a plain getter and setter, and no method checks or converts
 * a value. The two list getters differ from the rest: they create an empty list on first read, so
 * callers can fill the returned list in place.
 */
package com.melletix.k9.mail.store.exchange.data;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Inside this package the simple name Exception resolves to this class rather than
 * java.lang.Exception, so code here that needs the throwable type must write it fully qualified.
 */
public class Exception implements Serializable {

    long mExceptionId;
    boolean mDeleted;
    Date mExceptionStartTime;
    Integer mBusyStatus;
    boolean mAllDayEvent;
    String mBody;
    Date mEndTime;
    String mLocation;
    Integer mMeetingStatus;
    Date mDtStamp;
    Date mAppointmentReplyTime;
    String mOnlineMeetingConfLink;
    String mOnlineMeetingExternalLink;
    Integer mReminder;
    Integer mResponseType;
    Integer mSensitivity;
    Date mStartTime;
    String mSubject;
    List<Attendee> mExceptionAttendees;
    List<Category> mExceptionCategories;

    /**
     * Starts the id and the five Integer codes (busy status, meeting status, reminder, response
     * type, sensitivity) at -1 instead of null, so a fresh object reports -1 for them; the Date
     * and String fields stay null and the two booleans false.
     */
    public Exception() {
        mExceptionId = -1;
        mBusyStatus = -1;
        mMeetingStatus = -1;
        mReminder = -1;
        mResponseType = -1;
        mSensitivity = -1;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    public Date getExceptionStartTime() {
        return mExceptionStartTime;
    }

    public void setExceptionStartTime(Date exceptionStartTime) {
        mExceptionStartTime = exceptionStartTime;
    }

    /**
     * Returns the boxed value: -1 until set, but null if a caller passed null to the setter, in
     * which case unboxing the result throws NullPointerException.
     */
    public Integer getBusyStatus() {
        return mBusyStatus;
    }

    public void setBusyStatus(Integer busyStatus) {
        mBusyStatus = busyStatus;
    }

    public long getExceptionId() {
        return mExceptionId;
    }

    public void setExceptionId(long exceptionId) {
        mExceptionId = exceptionId;
    }

    public boolean isAllDayEvent() {
        return mAllDayEvent;
    }

    public void setAllDayEvent(boolean allDayEvent) {
        mAllDayEvent = allDayEvent;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public Date getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Date endTime) {
        mEndTime = endTime;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public Integer getMeetingStatus() {
        return mMeetingStatus;
    }

    public void setMeetingStatus(Integer meetingStatus) {
        mMeetingStatus = meetingStatus;
    }

    public Date getDtStamp() {
        return mDtStamp;
    }

    public void setDtStamp(Date dtStamp) {
        mDtStamp = dtStamp;
    }

    public Date getAppointmentReplyTime() {
        return mAppointmentReplyTime;
    }

    public void setAppointmentReplyTime(Date appointmentReplyTime) {
        mAppointmentReplyTime = appointmentReplyTime;
    }

    public String getOnlineMeetingConfLink() {
        return mOnlineMeetingConfLink;
    }

    public void setOnlineMeetingConfLink(String onlineMeetingConfLink) {
        mOnlineMeetingConfLink = onlineMeetingConfLink;
    }

    public String getOnlineMeetingExternalLink() {
        return mOnlineMeetingExternalLink;
    }

    public void setOnlineMeetingExternalLink(String onlineMeetingExternalLink) {
        mOnlineMeetingExternalLink = onlineMeetingExternalLink;
    }

    public Integer getReminder() {
        return mReminder;
    }

    public void setReminder(Integer reminder) {
        mReminder = reminder;
    }

    public Integer getResponseType() {
        return mResponseType;
    }

    public void setResponseType(Integer responseType) {
        mResponseType = responseType;
    }

    public Integer getSensitivity() {
        return mSensitivity;
    }

    public void setSensitivity(Integer sensitivity) {
        mSensitivity = sensitivity;
    }

    public Date getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Date startTime) {
        mStartTime = startTime;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    /**
     * Creates and stores an empty LinkedList the first time it is read while the field is null, so
     * the result is never null and items added to it stay with this object; after
     * setExceptionAttendees(null) the next call starts a fresh empty list.
     */
    public List<Attendee> getExceptionAttendees() {
        if (mExceptionAttendees == null) {
            mExceptionAttendees = new LinkedList<Attendee>();
        }
        return mExceptionAttendees;
    }

    /**
     * Keeps the caller's list reference itself, so later changes made through either reference are
     * seen by both.
     */
    public void setExceptionAttendees(List<Attendee> exceptionAttendees) {
        mExceptionAttendees = exceptionAttendees;
    }

    /**
     * Uses the same lazy creation as the attendee list: it never returns null, and the returned
     * list is the stored one.
     */
    public List<Category> getExceptionCategories() {
        if (mExceptionCategories == null) {
            mExceptionCategories = new LinkedList<Category>();
        }
        return mExceptionCategories;
    }

    public void setExceptionCategories(List<Category> exceptionCategories) {
        mExceptionCategories = exceptionCategories;
    }
}
