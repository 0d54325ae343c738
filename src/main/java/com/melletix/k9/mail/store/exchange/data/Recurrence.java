/*
 * Serializable bean for a repeat rule: a start and an until date, a leap-month flag, and Integer
 * fields for type, interval, occurrence count and day, week and month positions. Every getter
 * returns the stored value and every setter replaces it, with no checks or derived fields. Because
 * the constructor assigns -1 throughout, -1 is what a reader sees for any numeric part never set,
 * while the two dates stay null.
 */
package com.melletix.k9.mail.store.exchange.data;

import java.io.Serializable;
import java.util.Date;

public class Recurrence implements Serializable {
    long mRecurrenceId;
    Date mUntil;
    Date mStart;
    boolean misLeapMonth;
    /**
     * These are boxed Integers, so a setter may store null; a reader who unboxes, as in int n =
     * getInterval(), then gets a NullPointerException rather than -1.
     */
    Integer mCalendarType, mFirstDayOfWeek, mRegenerate, mMonthOfYear;
    Integer mWeekOfMonth, mDeadOccur, mDayOfWeek, mDayOfMonth, mInterval;
    Integer mOccurrences, mType;

    /**
     * Assigns -1 to each of the eleven Integer fields and to the id; mUntil and mStart remain null
     * and misLeapMonth false.
     */
    public Recurrence() {
        mType = -1;
        mOccurrences = -1;
        mInterval = -1;
        mDayOfMonth = -1;
        mDayOfWeek = -1;
        mDeadOccur = -1;
        mWeekOfMonth = -1;
        mMonthOfYear = -1;
        mRegenerate = -1;
        mCalendarType = -1;
        mFirstDayOfWeek = -1;
        mRecurrenceId = -1;
    }

    public long getRecurrenceId() {
        return mRecurrenceId;
    }

    public void setRecurrenceId(long recurrenceId) {
        mRecurrenceId = recurrenceId;
    }

    public Integer getType() {
        return mType;
    }

    public void setType(Integer type) {
        mType = type;
    }

    public Date getStart() {
        return mStart;
    }

    public void setStart(Date start) {
        this.mStart = start;
    }

    public Date getUntil() {
        return mUntil;
    }

    public void setUntil(Date until) {
        mUntil = until;
    }

    public Integer getOccurrences() {
        return mOccurrences;
    }

    public void setOccurrences(Integer occurrences) {
        mOccurrences = occurrences;
    }

    public Integer getInterval() {
        return mInterval;
    }

    public void setInterval(Integer interval) {
        mInterval = interval;
    }

    public Integer getDayOfMonth() {
        return mDayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        mDayOfMonth = dayOfMonth;
    }

    public Integer getDayOfWeek() {
        return mDayOfWeek;
    }

    public void setDayOfWeek(Integer dayOfWeek) {
        mDayOfWeek = dayOfWeek;
    }

    public Integer getDeadOccur() {
        return mDeadOccur;
    }

    public void setDeadOccur(Integer deadOccur) {
        mDeadOccur = deadOccur;
    }

    public Integer getWeekOfMonth() {
        return mWeekOfMonth;
    }

    public void setWeekOfMonth(Integer weekOfMonth) {
        mWeekOfMonth = weekOfMonth;
    }

    public Integer getMonthOfYear() {
        return mMonthOfYear;
    }

    public void setMonthOfYear(Integer monthOfYear) {
        mMonthOfYear = monthOfYear;
    }

    public Integer getRegenerate() {
        return mRegenerate;
    }

    public void setRegenerate(Integer regenerate) {
        mRegenerate = regenerate;
    }

    public Integer getCalendarType() {
        return mCalendarType;
    }

    public void setCalendarType(Integer calendarType) {
        mCalendarType = calendarType;
    }

    /**
     * The accessor names keep the field name misLeapMonth; the value is a primitive and reads
     * false until set.
     */
    public boolean isMisLeapMonth() {
        return misLeapMonth;
    }

    public void setMisLeapMonth(boolean isLeapMonth) {
        misLeapMonth = isLeapMonth;
    }

    public Integer getFirstDayOfWeek() {
        return mFirstDayOfWeek;
    }

    public void setFirstDayOfWeek(Integer firstDayOfWeek) {
        mFirstDayOfWeek = firstDayOfWeek;
    }
}
