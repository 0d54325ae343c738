/*
 * Mutable bean for meeting fields: location, organizer, start, end and stamp times, subject, body,
 * a Recurrence, status and classification codes, and online meeting links. Its integer fields are
 * primitives and so start at 0, while only the id starts at -1. Values go in and come out
 * unchanged through getters and setters; no method validates or converts them.
 */
package com.melletix.k9.mail.store.exchange.data;

import java.util.Date;

public class MeetingRequest {
    private long meetingRequestId = -1;

    private String location;
    private String organizer;

    /**
     * An unset busy status, reminder, meeting status, sensitivity, response type, priority or
     * importance reads back as 0, because these are primitive ints with no constructor assigning
     * them.
     */
    private int busyStatus;
    private Date startTime;

    private Date endTime;
    private Date dtStamp;

    private int reminder;
    private String subject;
    private String timeZone;

    private String body;
    /**
     * The Recurrence is held by reference, so changes made to the object passed to setRecurrence
     * show through getRecurrence.
     */
    private Recurrence recurrence;

    private int meetingStatus;

    /**
     * Stored as a primitive boolean although its accessors use Boolean: getAllDay boxes the value
     * and never returns null, and setAllDay(null) throws NullPointerException when the argument is
     * unboxed.
     */
    private boolean allDay;
    private int sensitivity;
    private int responseType;

    private String onlineMeetingConfLink;
    private String onlineMeetingExternalLink;
    private int priority;
    private int importance;

    public void setMeetingRequestId(long meetingRequestId) {
        this.meetingRequestId = meetingRequestId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getOrganizer() {
        return organizer;
    }

    public void setOrganizer(String organizer) {
        this.organizer = organizer;
    }

    public int getBusyStatus() {
        return busyStatus;
    }

    public void setBusyStatus(int busyStatus) {
        this.busyStatus = busyStatus;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Date getDtStamp() {
        return dtStamp;
    }

    public void setDtStamp(Date dtStamp) {
        this.dtStamp = dtStamp;
    }

    public int getReminder() {
        return reminder;
    }

    public void setReminder(int reminder) {
        this.reminder = reminder;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Recurrence getRecurrence() {
        return recurrence;
    }

    public void setRecurrence(Recurrence recurrence) {
        this.recurrence = recurrence;
    }

    public int getMeetingStatus() {
        return meetingStatus;
    }

    public void setMeetingStatus(int meetingStatus) {
        this.meetingStatus = meetingStatus;
    }

    public Boolean getAllDay() {
        return allDay;
    }

    public void setAllDay(Boolean allDay) {
        this.allDay = allDay;
    }

    public int getSensitivity() {
        return sensitivity;
    }

    public void setSensitivity(int sensitivity) {
        this.sensitivity = sensitivity;
    }

    public int getResponseType() {
        return responseType;
    }

    public void setResponseType(int responseType) {
        this.responseType = responseType;
    }

    public String getOnlineMeetingConfLink() {
        return onlineMeetingConfLink;
    }

    public void setOnlineMeetingConfLink(String onlineMeetingConfLink) {
        this.onlineMeetingConfLink = onlineMeetingConfLink;
    }

    public String getOnlineMeetingExternalLink() {
        return onlineMeetingExternalLink;
    }

    public void setOnlineMeetingExternalLink(String onlineMeetingExternalLink) {
        this.onlineMeetingExternalLink = onlineMeetingExternalLink;
    }

    /**
     * Priority and importance are separate int fields, each 0 until set; setting one leaves the
     * other unchanged.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getImportance() {
        return importance;
    }

    public void setImportance(int importance) {
        this.importance = importance;
    }
}
