/*
 * Holds one Exchange task and writes it as WBXML. The setters fill the fields. The version-only
 * serializeToWBXML works out whether the body takes the wrapped form and passes that to the
 * three-argument overload. That overload writes the body, categories, completion, dates,
 * importance, recurrence, reminder, sensitivity and finally the subject. Most values are sent only
 * when set, with -1 meaning unset for the integers.
 */
package com.melletix.k9.mail.store.exchange.data;

import com.melletix.k9.mail.IItem;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * Exchange task. The id is -1 until the task is stored; importance and sensitivity use -1 for
 * "not set", and the WBXML serializer then omits them.
 */
public class Task implements IItem, Serializable {

    /**
     * Stays -1 until setTaskId stores a row id; nothing else in this class changes it.
     */
    private long mTaskId = -1;
    private String mUid;
    private String mFolderId;
    private String mSubject;
    private String mBody;
    private boolean mComplete;
    private Date mDateCompleted;
    private Date mDueDate;
    private Date mUtcDueDate;
    private int mImportance = -1;
    private Date mOrdinalDate;
    private String mSubOrdinalDate;
    /**
     * The serializer treats the recurrence's integer fields as unset at -1 and its dates as unset
     * at null, and writes each one only when set.
     */
    private Recurrence mRecurrence;
    private boolean mReminderSet;
    private Date mReminderTime;
    private int mSensitivity = -1;
    private Date mStartDate;
    private Date mUtcStartDate;
    /**
     * Null until getTaskCategories or setTaskCategories runs; a null or empty list writes no
     * category element.
     */
    private ArrayList<Category> mTaskCategories;

    public long getTaskId() {
        return mTaskId;
    }

    public void setTaskId(long taskId) {
        mTaskId = taskId;
    }

    @Override
    public String getUid() {
        return mUid;
    }

    @Override
    public void setUid(String uid) {
        mUid = uid;
    }

    public String getFolderId() {
        return mFolderId;
    }

    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public boolean getComplete() {
        return mComplete;
    }

    public void setComplete(boolean complete) {
        mComplete = complete;
    }

    public Date getDateCompleted() {
        return mDateCompleted;
    }

    public void setDateCompleted(Date dateCompleted) {
        mDateCompleted = dateCompleted;
    }

    public Date getDueDate() {
        return mDueDate;
    }

    public void setDueDate(Date dueDate) {
        mDueDate = dueDate;
    }

    public Date getUtcDueDate() {
        return mUtcDueDate;
    }

    public void setUtcDueDate(Date utcDueDate) {
        mUtcDueDate = utcDueDate;
    }

    public int getImportance() {
        return mImportance;
    }

    public void setImportance(int importance) {
        mImportance = importance;
    }

    public Date getOrdinalDate() {
        return mOrdinalDate;
    }

    public void setOrdinalDate(Date ordinalDate) {
        mOrdinalDate = ordinalDate;
    }

    public String getSubOrdinalDate() {
        return mSubOrdinalDate;
    }

    public void setSubOrdinalDate(String subOrdinalDate) {
        mSubOrdinalDate = subOrdinalDate;
    }

    public Recurrence getRecurrence() {
        return mRecurrence;
    }

    public void setRecurrence(Recurrence recurrence) {
        mRecurrence = recurrence;
    }

    public boolean getReminderSet() {
        return mReminderSet;
    }

    public void setReminderSet(boolean reminderSet) {
        mReminderSet = reminderSet;
    }

    public Date getReminderTime() {
        return mReminderTime;
    }

    public void setReminderTime(Date reminderTime) {
        mReminderTime = reminderTime;
    }

    public int getSensitivity() {
        return mSensitivity;
    }

    public void setSensitivity(int sensitivity) {
        mSensitivity = sensitivity;
    }

    public Date getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    public Date getUtcStartDate() {
        return mUtcStartDate;
    }

    public void setUtcStartDate(Date utcStartDate) {
        mUtcStartDate = utcStartDate;
    }

    /**
     * Created on first use so callers can add to it; the stored list itself is returned.
     */
    public ArrayList<Category> getTaskCategories() {
        // A null stored by setTaskCategories is replaced here too, so this getter never returns
        // null.
        if (mTaskCategories == null) {
            mTaskCategories = new ArrayList<Category>();
        }
        return mTaskCategories;
    }

    public void setTaskCategories(ArrayList<Category> taskCategories) {
        mTaskCategories = taskCategories;
    }

    /**
     * From protocol 12.0 the body goes in an AirSyncBase body element.
     */
    public void serializeToWBXML(Serializer serializer, double protocolVersion) throws IOException {
        // For example, 12.0 or 14.1 gives true and the wrapped body, while 2.5 gives false and the
        // plain body tag.
        serializeToWBXML(serializer, protocolVersion, protocolVersion >= 12.0d);
    }

    /**
     * Writes the task's ApplicationData children. With a body preference the body goes in a 1098
     * wrapper with type "1", otherwise as the tasks body (581). Dates are written only when set;
     * importance and sensitivity only when above -1. Complete and ReminderSet are always written.
     */
    public void serializeToWBXML(Serializer serializer, double protocolVersion, boolean hasSyncBodyPreference)
            throws IOException {
        // A null body is sent as an empty string, so a body element is always present.
        String body = mBody != null ? mBody : "";
        if (hasSyncBodyPreference) {
            serializer.start(1098).data(1094, "1").data(1099, body).end();
        } else {
            serializer.data(581, body);
        }
        // Categories with a null name are skipped; an empty list writes no element.
        if (mTaskCategories != null && !mTaskCategories.isEmpty()) {
            // Opened whenever the list has entries, so a list of only unnamed categories still
            // writes an empty 584 element.
            serializer.start(584);
            for (Category category : mTaskCategories) {
                if (category.getName() != null) {
                    serializer.data(585, category.getName());
                }
            }
            serializer.end();
        }
        // The completion date below needs both this flag and a date, so a task marked not complete
        // drops any stored completion date from the output.
        serializer.data(586, mComplete ? "1" : "0");
        if (mComplete && mDateCompleted != null) {
            serializer.data(587, EasUtils.formatDate(mDateCompleted));
        }
        if (mDueDate != null) {
            serializer.data(588, EasUtils.formatDate(mDueDate));
        }
        if (mUtcDueDate != null) {
            serializer.data(589, EasUtils.formatDate(mUtcDueDate));
        }
        // Zero counts as set: importance 0 writes "0", and only -1 or lower is left out.
        if (mImportance > -1) {
            serializer.data(590, Integer.toString(mImportance));
        }
        // A recurrence with every field unset still writes an empty 591 element, because the start
        // and end here do not depend on its contents.
        if (mRecurrence != null) {
            serializer.start(591);
            if (mRecurrence.mType > -1) {
                serializer.data(592, Integer.toString(mRecurrence.mType));
            }
            if (mRecurrence.mStart != null) {
                serializer.data(593, EasUtils.formatDate(mRecurrence.mStart));
            }
            if (mRecurrence.mUntil != null) {
                serializer.data(594, EasUtils.formatDate(mRecurrence.mUntil));
            }
            if (mRecurrence.mOccurrences > -1) {
                serializer.data(595, Integer.toString(mRecurrence.mOccurrences));
            }
            if (mRecurrence.mInterval > -1) {
                serializer.data(596, Integer.toString(mRecurrence.mInterval));
            }
            if (mRecurrence.mDayOfMonth > -1) {
                serializer.data(597, Integer.toString(mRecurrence.mDayOfMonth));
            }
            if (mRecurrence.mDayOfWeek > -1) {
                serializer.data(598, Integer.toString(mRecurrence.mDayOfWeek));
            }
            if (mRecurrence.mWeekOfMonth > -1) {
                serializer.data(599, Integer.toString(mRecurrence.mWeekOfMonth));
            }
            if (mRecurrence.mMonthOfYear > -1) {
                serializer.data(600, Integer.toString(mRecurrence.mMonthOfYear));
            }
            serializer.end();
        }
        // As with completion, the reminder time is sent only when this flag is true and a time
        // exists.
        serializer.data(603, mReminderSet ? "1" : "0");
        if (mReminderSet && mReminderTime != null) {
            serializer.data(604, EasUtils.formatDate(mReminderTime));
        }
        if (mSensitivity > -1) {
            serializer.data(605, Integer.toString(mSensitivity));
        }
        if (mStartDate != null) {
            serializer.data(606, EasUtils.formatDate(mStartDate));
        }
        if (mUtcStartDate != null) {
            serializer.data(607, EasUtils.formatDate(mUtcStartDate));
        }
        // The subject is written last in every case, as an empty string when null.
        serializer.data(608, mSubject != null ? mSubject : "");
    }

}
