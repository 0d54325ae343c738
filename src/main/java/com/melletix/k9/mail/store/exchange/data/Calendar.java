/*
 * Holds the fields of one calendar item, using -1 for unset Integer fields, and writes them as
 * WBXML through a Serializer. serializeToWBXML emits elements in a fixed order: timezone, all-day
 * flag, busy status, dates, location, organizer, reminder, sensitivity, subject, UID, meeting
 * status, body, attendees, recurrence, exceptions and categories. The attendee, exception and
 * category lists are created lazily by their getters, and the serializer calls those getters
 * before it iterates the fields. The IItem uid is backed by mSUid, while mUID is the value
 * serialized and returned by toString.
 */
package com.melletix.k9.mail.store.exchange.data;

import com.melletix.k9.MLog;
import com.melletix.k9.mail.IItem;
import com.melletix.k9.mail.exchange.EasUtils;
import com.melletix.k9.mail.exchange.calendar.Utils;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class Calendar implements IItem, Serializable {

    String mUID;
    String mTimezone; 
    boolean mAllDayEvent;
    // -1 means not set for the Integer fields below.
    Integer mBusyStatus = -1;
    String mBody;
    boolean mDisallowNewTimeProposal;
    Integer mMeetingStatus = -1;
    Date mEndTime;
    Date mStartTime;
    String mLocation;
    Date mDtStamp;
    Integer mNativeBodyType = -1;
    String mOnlineMeetingConfLink;
    String mOnlineMeetingExternalLink;
    String mOrganizerEmail;
    String mOrganizerName;
    Date mAppointmentReplyTime;
    Integer mReminder = -1;
    boolean mResponseRequested;
    Integer mResponseType = -1;
    Integer mSensitivity = -1;
    String mSubject;
    Recurrence mRecurrence;
    
    /**
     * This stays -1 until setCalendarId assigns it, and it is never written to WBXML.
     */
    long mCalendarId = -1;
    /**
     * getSUID/setSUID and the IItem getUid/setUid all read and write this field, which is separate
     * from mUID.
     */
    String mSUid;
    String mFolderId;
	/**
	 * Exception resolves to this package's data class and not java.lang.Exception, which is why
	 * the catch clauses below spell out java.lang.Exception. All three lists stay null until their
	 * getter or setter runs.
	 */
	List<Exception> mCalendarExceptions;
	List<Attendee> mCalendarAttendees;
	List<Category> mCalendarCategories;


	public Integer getBusyStatus() {
		return mBusyStatus;
	}


	public void setBusyStatus(Integer busyStatus) {
		this.mBusyStatus = busyStatus;
	}


	public long getCalendarId() {
		return mCalendarId;
	}


	public void setCalendarId(long calendarId) {
		this.mCalendarId = calendarId;
	}


	public boolean isAllDayEvent() {
		return mAllDayEvent;
	}


	public void setAllDayEvent(boolean allDayEvent) {
		this.mAllDayEvent = allDayEvent;
	}


	public String getBody() {
		return mBody;
	}


	public void setBody(String body) {
		this.mBody = body;
	}


	public boolean isDisallowNewTimeProposal() {
		return mDisallowNewTimeProposal;
	}


	public void setDisallowNewTimeProposal(boolean disallowNewTimeProposal) {
		this.mDisallowNewTimeProposal = disallowNewTimeProposal;
	}


	public Date getEndTime() {
		return mEndTime;
	}


	public void setEndTime(Date endTime) {
		this.mEndTime = endTime;
	}


	public String getLocation() {
		return mLocation;
	}


	public void setLocation(String location) {
		this.mLocation = location;
	}


	public Integer getMeetingStatus() {
		return mMeetingStatus;
	}


	public void setMeetingStatus(Integer meetingStatus) {
		this.mMeetingStatus = meetingStatus;
	}


	public Date getDtStamp() {
		return mDtStamp;
	}


	public void setDtStamp(Date dtStamp) {
		this.mDtStamp = dtStamp;
	}


	public Date getAppointmentReplyTime() {
		return mAppointmentReplyTime;
	}


	public void setAppointmentReplyTime(Date appointmentReplyTime) {
		this.mAppointmentReplyTime = appointmentReplyTime;
	}


	public Integer getNativeBodyType() {
		return mNativeBodyType;
	}


	public void setNativeBodyType(Integer nativeBodyType) {
		this.mNativeBodyType = nativeBodyType;
	}


	public String getOnlineMeetingConfLink() {
		return mOnlineMeetingConfLink;
	}


	public void setOnlineMeetingConfLink(String onlineMeetingConfLink) {
		this.mOnlineMeetingConfLink = onlineMeetingConfLink;
	}


	public String getOnlineMeetingExternalLink() {
		return mOnlineMeetingExternalLink;
	}


	public void setOnlineMeetingExternalLink(String onlineMeetingExternalLink) {
		this.mOnlineMeetingExternalLink = onlineMeetingExternalLink;
	}


	public String getOrganizerEmail() {
		return mOrganizerEmail;
	}


	public void setOrganizerEmail(String organizerEmail) {
		this.mOrganizerEmail = organizerEmail;
	}


	public String getOrganizerName() {
		return mOrganizerName;
	}


	public void setOrganizerName(String organizerName) {
		this.mOrganizerName = organizerName;
	}


	public Integer getReminder() {
		return mReminder;
	}


	public void setReminder(Integer reminder) {
		this.mReminder = reminder;
	}


	public boolean isResponseRequested() {
		return mResponseRequested;
	}


	public void setResponseRequested(boolean responseRequested) {
		this.mResponseRequested = responseRequested;
	}


	public Integer getResponseType() {
		return mResponseType;
	}


	public void setResponseType(Integer responseType) {
		this.mResponseType = responseType;
	}


	public Integer getSensitivity() {
		return mSensitivity;
	}


	public void setSensitivity(Integer sensitivity) {
		this.mSensitivity = sensitivity;
	}


	public Date getStartTime() {
		return mStartTime;
	}


	public void setStartTime(Date startTime) {
		this.mStartTime = startTime;
	}


	public String getSubject() {
		return mSubject;
	}


	public void setSubject(String subject) {
		this.mSubject = subject;
	}


	public String getTimezone() {
		return mTimezone;
	}


	public void setTimezone(String timezone) {
		this.mTimezone = timezone;
	}


	public String getUID() {
		return mUID;
	}


	public void setUID(String uid) {
		this.mUID = uid;
	}


	public Recurrence getRecurrence() {
		return mRecurrence;
	}


	public void setRecurrence(Recurrence recurrence) {
		this.mRecurrence = recurrence;
	}


	/**
	 * This creates an empty LinkedList on first call, so callers can add to the returned list
	 * directly and the serializer can loop over the field afterwards without a null check.
	 */
	public List<Attendee> getCalendarAttendees() {
		if (mCalendarAttendees == null) {
			mCalendarAttendees = new LinkedList<Attendee>();
		}
		return mCalendarAttendees;
	}


	/**
	 * Null is accepted here, and the next getCalendarAttendees call replaces it with an empty
	 * list.
	 */
	public void setCalendarAttendees(List<Attendee> calendarAttendee) {
		this.mCalendarAttendees = calendarAttendee;
	}


	public List<Category> getCalendarCategories() {
		if (mCalendarCategories == null) {
			mCalendarCategories = new LinkedList<Category>();
		}
		return mCalendarCategories;
	}


	public void setCalendarCategories(List<Category> calendarCategory) {
		this.mCalendarCategories = calendarCategory;
	}


	public List<Exception> getCalendarExceptions() {
		if (mCalendarExceptions == null) {
			mCalendarExceptions = new LinkedList<Exception>();
		}
		return mCalendarExceptions;
	}


	public void setCalendarExceptions(List<Exception> calendarExceptions) {
		this.mCalendarExceptions = calendarExceptions;
	}


	/**
	 * Serializes this calendar item and its sub-objects into their WBXML representations.
	 *
	 * @param serializer               WBXML serializer
	 * @param protocolVersion          the EAS protocol version that is used
	 * @param hasSyncBodyPreference    whether a body preference is in use
	 */
	public void serializeToWBXML(Serializer serializer, double protocolVersion, boolean hasSyncBodyPreference) throws IOException {
		// This passes computerToServer as false, so DtStamp, start, end, organizer, UID and
		// meeting status are all eligible for output.
		serializeToWBXML(serializer, protocolVersion, hasSyncBodyPreference, false);
	}
	
	// The integer arguments are WBXML tag tokens.
	public void serializeToWBXML(	
			Serializer serializer, 
			double protocolVersion, 
			boolean hasSyncBodyPreference, 
			boolean computerToServer) throws IOException {
		
		// When computerToServer is true, DtStamp, start and end times, organizer, UID and meeting
		// status are left out. Without a stored timezone, the device default zone is converted by
		// Utils.timeZoneToString so that a timezone element is written in every case.
		if (mTimezone != null) {
			serializer.data(261, mTimezone);
		} else {
			serializer.data(261, Utils.timeZoneToString(TimeZone.getDefault()));
		}
		
		String allDayEvent = (mAllDayEvent) ? "1" : "0";
		serializer.data(262, allDayEvent);
		
		// Tag 269 takes mBusyStatus, or "2" when it is unset; for example, 0 writes "0" and -1
		// writes "2". Comparing with -1 unboxes the Integer, so the field must not be null.
		String meetingStatus = (mBusyStatus > -1) ? Integer.toString(mBusyStatus) : "2";
		serializer.data(269, meetingStatus);

		// Each date sits in its own try block, so a failed format only logs and drops that one
		// element while the rest of the item is still written.
		if (!computerToServer) {
			try {
				serializer.data(273, EasUtils.formatCompactDate(mDtStamp));
			} catch (java.lang.Exception de) {
				MLog.error("EASCalendar serializer", "Problem with date serialization - CALENDAR_DTSTAMP");
			}
			try {
				serializer.data(295, EasUtils.formatCompactDate(mStartTime));
			} catch (java.lang.Exception de) {
				MLog.error("EASCalendar serializer", "Problem with date serialization - CALENDAR_START_TIME");
			}
			try {
				serializer.data(274, EasUtils.formatCompactDate(mEndTime));
			} catch (java.lang.Exception de) {
				MLog.error("EASCalendar serializer", "Problem with date serialization - CALENDAR_END_TIME");
			}	
		}
		
		// Location and subject are always written, as empty text when null, unlike the organizer
		// fields, which are omitted when null.
		if (mLocation != null) {
			serializer.data(279, mLocation);
		} else {
			serializer.data(279, "");
		}
		
		if (!computerToServer) {
			// The organizer is sent for protocol versions above 2.5, and for 2.5 or below only
			// when no body preference is in use.
			if (protocolVersion > 2.5d || !hasSyncBodyPreference) {
				if (mOrganizerEmail != null) {
					serializer.data(281, mOrganizerEmail);
				}
				if (mOrganizerName != null) {
					serializer.data(282, mOrganizerName);
				}
			}
		}

		// The reminder is omitted entirely when unset, whereas sensitivity falls back to "0".
		if (mReminder > -1) {
			serializer.data(292, Integer.toString(mReminder));
		}
		
		String sensitivity = (mSensitivity > -1) ? Integer.toString(mSensitivity) : "0";
		serializer.data(293, sensitivity);
		
		if (mSubject != null) {
			serializer.data(294, mSubject);
		} else {
			serializer.data(294, "");
		}
	
		if (!computerToServer && mUID != null) {
			serializer.data(296, mUID);
		}
	
		// Meeting status is written only outside computer-to-server mode and when the version is
		// not exactly 12.1, 14.0 or 14.1, compared as exact doubles.
		if (!computerToServer && protocolVersion != 12.1d && protocolVersion != 14.0d && protocolVersion != 14.1d) {
			if (mMeetingStatus > -1) {
				serializer.data(280, Integer.toString(mMeetingStatus));
			}
		}
		
		// Above 2.5 the body goes into a nested element with type "1" and the text, which is empty
		// when null, followed by tag 1110 with "1". At 2.5 or below it is a single flat element.
		if (protocolVersion > 2.5d) {
			if (mBody != null) {
				serializer
					.start(1098)
						.data(1094, "1")
						.data(1099, mBody)
					.end();
			} else {
				serializer
					.start(1098)
						.data(1094, "1")
						.data(1099, "")
					.end();
			}
			
			serializer.data(1110, "1");
		} else {
			serializer.data(267, (mBody != null) ? mBody : "");
		}
	
		// The getter runs first so that mCalendarAttendees is non-null when the loop reads it
		// directly.
		if (!getCalendarAttendees().isEmpty()) {
			serializer.start(263);
			for (Attendee attendee: mCalendarAttendees) {
				serializer.start(264);
				if (attendee.mEmail != null) {
					serializer.data(265, attendee.mEmail);
				}
				if (attendee.mName != null) {
					serializer.data(266, attendee.mName);
				}
				// Status and type are written only above 2.5. Because of the Attendee defaults, a
				// fresh attendee sends status 5 and no type.
				if (protocolVersion > 2.5d) {
					if (attendee.mAttendeeStatus > -1) {
						serializer.data(297, Integer.toString(attendee.mAttendeeStatus));
					}
					if (attendee.mAttendeeType > -1) {
						serializer.data(298, Integer.toString(attendee.mAttendeeType));
					}
				}
				serializer.end();
			}
			serializer.end();
		}
	
		// Each recurrence number is written only when above -1, and Until only when non-null, so
		// unset parts of the recurrence produce no element.
		if (mRecurrence != null) {
			serializer.start(283);
			if (mRecurrence.mDayOfMonth > -1) {
				serializer.data(289, Integer.toString(mRecurrence.mDayOfMonth));
			}
			if (mRecurrence.mDayOfWeek > -1) {
				serializer.data(288, Integer.toString(mRecurrence.mDayOfWeek));
			}
			if (mRecurrence.mInterval > -1) {
				serializer.data(287, Integer.toString(mRecurrence.mInterval));
			}
			if (mRecurrence.mMonthOfYear > -1) {
				serializer.data(291, Integer.toString(mRecurrence.mMonthOfYear));
			}
			if (mRecurrence.mOccurrences > -1) {
				serializer.data(286, Integer.toString(mRecurrence.mOccurrences));
			}
			if (mRecurrence.mType > -1) {
				serializer.data(284, Integer.toString(mRecurrence.mType));
			}
			try {
				if (mRecurrence.mUntil != null) {
					serializer.data(285, EasUtils.formatCompactDate(mRecurrence.mUntil));
				}
			} catch (java.lang.Exception de) {
				MLog.error("EASCalendar serializer", "Problem with date serialization - CALENDAR_RECURRENCE_UNTIL");
			}	
			if (mRecurrence.mWeekOfMonth > -1) {
				serializer.data(290, Integer.toString(mRecurrence.mWeekOfMonth));
			}
			serializer.end();
		}
		
		// Each exception gets its own element inside one container, and its deleted and all-day
		// flags are always written as "1" or "0".
		if (!getCalendarExceptions().isEmpty()) {
			serializer.start(276);
			for (Exception exception: mCalendarExceptions) {
				serializer.start(275);
				
				String exceptionDeleted = (exception.isDeleted()) ? "1" : "0";
				serializer.data(277, exceptionDeleted);
	
				try {
					if (exception.mExceptionStartTime != null) {
						serializer.data(278, EasUtils.formatCompactDate(exception.mExceptionStartTime));
					}
				} catch (java.lang.Exception de) {
					MLog.error("EASCalendar serializer", "Problem with date serialization - EXCEPTION_START_TIME");
				}
				
				String exceptionAllDayEvent = (exception.mAllDayEvent) ? "1" : "0";
				serializer.data(262, exceptionAllDayEvent);
				
				if (exception.mBusyStatus > -1) {
					serializer.data(269, Integer.toString(exception.mBusyStatus));
				}
				
				try {
					if (exception.mDtStamp != null) {
						serializer.data(273, EasUtils.formatCompactDate(exception.mDtStamp));
					}
				} catch (java.lang.Exception de) {
					MLog.error("EASCalendar serializer", "Problem with date serialization - EXCEPTION_CALENDAR_DTSTAMP");
				}
				try {
					if (exception.mEndTime != null) {
						serializer.data(274, EasUtils.formatCompactDate(exception.mEndTime));
					}
				} catch (java.lang.Exception de) {
					MLog.error("EASCalendar serializer", "Problem with date serialization - EXCEPTION_CALENDAR_END_TIME");
				}
				
				if (exception.mLocation != null) {
					serializer.data(279, exception.mLocation);
				} else {
					serializer.data(279, "");
				}
				
				if (exception.mReminder > -1) {
					serializer.data(292, Integer.toString(exception.mReminder));
				}
				
				// Unlike the item itself, an exception's sensitivity has no default; it is skipped
				// when unset or when the version is 2.5 or below.
				if (protocolVersion > 2.5d) {
					if (exception.mSensitivity > -1) {
						serializer.data(293, Integer.toString(exception.mSensitivity));
					}
				}
				
				try {
					if (exception.mStartTime != null) {
						serializer.data(295, EasUtils.formatCompactDate(exception.mStartTime));
					}
				} catch (java.lang.Exception de) {
					MLog.error("EASCalendar serializer", "Problem with date serialization - EXCEPTION_CALENDAR_START_TIME");
				}	
				
				if (exception.mSubject != null) {
					serializer.data(294, exception.mSubject);
				} else {
					serializer.data(294, "");
				}
	
				if (protocolVersion > 2.5d) {
					if (exception.mBody != null) { 
						serializer
							.start(1098)
								.data(1094, "1")
								.data(1099, exception.mBody)
							.end();
					} else {
						serializer
							.start(1098)
								.data(1094, "1")
								.data(1099, "")
							.end();
					}
				} else {
					 serializer.data(267, (exception.mBody != null) ? exception.mBody : "");
				}
				
				// Exception attendees are left out when the version is exactly 12.1. Here status
				// is written at any version but type only above 2.5, and mExceptionAttendees is
				// read directly, so it must be non-null.
				if (protocolVersion != 12.1d) {
					
					if (!exception.mExceptionAttendees.isEmpty()) {
						serializer.start(263);
						for (Attendee attendee: exception.mExceptionAttendees) { 
							serializer.start(264);
							if (attendee.mEmail != null) {
								serializer.data(265, attendee.mEmail);
							}
							if (attendee.mName != null) {
								serializer.data(266, attendee.mName);
							}
							if (attendee.mAttendeeStatus > -1) {
								serializer.data(297, Integer.toString(attendee.mAttendeeStatus));
							}
							if (protocolVersion > 2.5d) {
								if (attendee.mAttendeeType > -1) {
									serializer.data(298, Integer.toString(attendee.mAttendeeType));
								}
							}
							serializer.end();
						}
						serializer.end();
					}
				}
						
				// The sort is done in place by category id, so it reorders the exception's own
				// list. Categories with a null name are sorted but not written.
				if (!exception.mExceptionCategories.isEmpty()) {
					Collections.sort(exception.mExceptionCategories, new Comparator<Category>() {
				        public int compare(Category o1, Category o2) {
				            return (int) (o1.getCategoryId() - o2.getCategoryId());
				        }
					});
					serializer.start(270);
					for (Category category: exception.mExceptionCategories) {
						if (category.getName() != null) {
							serializer.data(271, category.getName());
						}
					}
					serializer.end();
				}
				serializer.end();
			}
			serializer.end();
		}
	
		if (!getCalendarCategories().isEmpty()) {
			// The item's categories are sorted in place by id before writing, so the stored list
			// order changes as a side effect of serializing.
			Collections.sort(mCalendarCategories, new Comparator<Category>() {
		        public int compare(Category o1, Category o2) {
		        	return ((int) (o1.getCategoryId() - o2.getCategoryId()));
		        }
			});
			serializer.start(270);
			for (Category category: mCalendarCategories) {
				if (category.getName() != null) {
					serializer.data(271, category.getName());
				}
			}
			serializer.end();
		}
	}
	
	/**
	 * These accessors share mSUid with the IItem getUid and setUid.
	 */
	public String getSUID() {
		return mSUid;
	}
	
	public void setSUID(String suid) {
		this.mSUid = suid;
	}

	public String getFolderId() {
		return mFolderId;
	}

	public void setFolderId(String folderId) {
		this.mFolderId = folderId;
	}
	
	/**
	 * This returns mUID, which can be null, and not the IItem uid held in mSUid.
	 */
	@Override
	public String toString() {
		return mUID;
	}

	@Override
	public String getUid() {
		return mSUid;
	}

	@Override
	public void setUid(String uid) {
		mSUid = uid;
	}

}
