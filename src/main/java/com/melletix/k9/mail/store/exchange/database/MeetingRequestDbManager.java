/*
 * Entry point for storing and finding meeting requests in a LockableDatabase. Each operation hands
 * one of the numbered callback classes to db.execute, and reads collect rows through a list that
 * the callback fills. toContentValues and the readers in those callbacks share one field-to-column
 * pairing, keyed by ServerMeetingRequestId, which holds the request's getLocation value.
 * saveRequest is an upsert on that key, and findByGlobalObjIdSafe scans all rows and compares
 * decoded GlobalObjId values.
 */
package com.melletix.k9.mail.store.exchange.database;

import android.content.ContentValues;
import android.util.Base64;

import com.melletix.k9.MLog;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;

import java.util.LinkedList;
import java.util.List;

public class MeetingRequestDbManager
{
	static String tableName = "MeetingRequest";

	/**
	 * The order of this array is the contract for the cursor indices in the query callbacks: index
	 * 0 is MeetingRequestId, 10 is RecurrenceId, 16 is GlobalObjId and so on.
	 */
	static String[] requestColumns = new String[] {
	        "MeetingRequest.MeetingRequestId",
	        "MeetingRequest.ServerMeetingRequestId",
	        "MeetingRequest.MeetingRequestClass",
	        "MeetingRequest.AllDayEvent",
	        "MeetingRequest.StartTime",
	        "MeetingRequest.DtStamp" ,
	        "MeetingRequest.EndTime" ,
	        "MeetingRequest.InstanceType",
	        "MeetingRequest.Location" ,
	        "MeetingRequest.Organizer" ,
	        "MeetingRequest.RecurrenceId" ,
	        "MeetingRequest.Reminder" ,
	        "MeetingRequest.ResponseRequested" ,
	        "MeetingRequest.Sensitivity" ,
	        "MeetingRequest.BusyStatus" ,
	        "MeetingRequest.TimeZone" ,
	        "MeetingRequest.GlobalObjId",
	        "MeetingRequest.DisallowNewTimeProposal",
	        "MeetingRequest.MeetingMessageType"
	    };
	
	/**
	 * Returns null both when no row has this server id and when any exception is raised; the
	 * exception is logged.
	 */
	public static MeetingRequest findByServerId( LockableDatabase db, final String id )
	{
		MeetingRequest req = null;
		try {
			req = queryByServerId(db, id);
		} catch (Exception e) {
			MLog.error("MeetingRequest DB", "Error while adding mr to db", e);
		}
		return req;
    }
	
	/**
	 * Unlike findByServerId, this catches only UnavailableStorageException, so other exceptions
	 * reach the caller.
	 */
	public static MeetingRequest findByGlobalObjIdSafe( LockableDatabase db, final String strGlobObjId )
	{
		MeetingRequest req = null;
		try {
			req = findByGlobalObjId(db, strGlobObjId);
		} catch (UnavailableStorageException e) {
			MLog.error("MeetingRequest DB", "Error while adding mr to db", e);
		}
		return req;
    }
	
	/**
	 * Chooses insert or update from a prior lookup on request.getLocation(); the lookup and the
	 * write run as separate execute calls.
	 */
	public static void saveRequest( LockableDatabase db, final MeetingRequest request ){
		try {
			MeetingRequest dbRequest = queryByServerId(db, request.getLocation());
			if ( dbRequest == null ){
				insertRequest(db, request);
			} else {
				updateRequest(db, request);
			}
		} catch (UnavailableStorageException e) {
			MLog.error("MeetingRequest DB", "Error while adding mr to db", e);
		}
	}
	
	private static void updateRequest( LockableDatabase db, final MeetingRequest request ) throws UnavailableStorageException
	{
		db.execute( true, new MeetingRequestDbManager$2(request) );
	}
	
	private static void insertRequest( LockableDatabase db, final MeetingRequest request ) throws UnavailableStorageException
	{
		db.execute( true, new MeetingRequestDbManager$1(request) );
	}
	
	private static MeetingRequest queryByServerId(  LockableDatabase db, final String serverId ) throws UnavailableStorageException
    {
        final List<MeetingRequest> results = new LinkedList<MeetingRequest>();
        db.execute( true, new MeetingRequestDbManager$4(serverId, results) );
        // The callback adds at most one request, so a size of 1 means found and 0 means no row.
        if (results.size() == 1) {
            return results.get( 0 );
        }
        return null;
    }
	
	private static MeetingRequest findByGlobalObjId(  LockableDatabase db, final String strGlobObjId ) throws UnavailableStorageException
    {
        final List<MeetingRequest> results = new LinkedList<MeetingRequest>();
        db.execute( true, new MeetingRequestDbManager$5(results) );
        // Requests are checked newest DtStamp first, and the first whose decoded GlobalObjId
        // equals strGlobObjId is returned; an empty list or no match gives null.
        if (results.size() >= 1) {
        	for ( MeetingRequest mr : results ){
        		final String decodedStr = decodeGlobalObjId(mr.getOnlineMeetingExternalLink());
        		if ( decodedStr != null && decodedStr.equals(strGlobObjId)){
        			return mr;
        		}
        	}
        	return null;
        }
        return null;
    }
	
	static ContentValues toContentValues(MeetingRequest request) {
		final ContentValues cv = new ContentValues();
        // Getters are written to columns in a fixed pairing that the readers reverse; for example,
        // getOrganizer goes to MeetingRequestClass and comes back from index 2.
        cv.put("ServerMeetingRequestId", request.getLocation());
        cv.put("MeetingRequestClass", request.getOrganizer());
        cv.put("AllDayEvent", request.getBusyStatus());
        // Dates are stored as epoch milliseconds, and a null date stores SQL NULL.
        cv.put("StartTime", (request.getStartTime() != null) ? request.getStartTime().getTime() : null);
        cv.put("DtStamp", (request.getDtStamp() != null) ? request.getDtStamp().getTime() : null);
        cv.put("EndTime", (request.getEndTime() != null) ? request.getEndTime().getTime() : null);
        cv.put("InstanceType", request.getReminder());
        cv.put("Location", request.getSubject());
        cv.put("Organizer", request.getBody());
        // A missing recurrence stores -1 rather than NULL.
        cv.put("RecurrenceId", ((request.getRecurrence() != null) ? request.getRecurrence().getRecurrenceId() : -1L));
        cv.put("Reminder", request.getMeetingStatus());
        // Booleans are stored as 1 or 0 and read back as true for any non-zero value.
        cv.put("ResponseRequested", request.getAllDay() ? 1 : 0);
        cv.put("Sensitivity", request.getSensitivity());
        cv.put("BusyStatus", request.getResponseType());
        cv.put("TimeZone", request.getOnlineMeetingConfLink());
        cv.put("GlobalObjId", request.getOnlineMeetingExternalLink());
        cv.put("DisallowNewTimeProposal", request.getPriority());
        cv.put("MeetingMessageType", request.getImportance());
        
        return cv;
	}
	
	// Returns the vCal-Uid found in the Base64-decoded id, otherwise the decoded bytes as hex.
	private static String decodeGlobalObjId(String data){
		final StringBuilder sb = new StringBuilder();
		String response = data;
		byte[] decodedBytes;
		try {
			// Malformed Base64 throws IllegalArgumentException, which the catch below turns into
			// returning the input unchanged.
			decodedBytes = Base64.decode(data, Base64.DEFAULT);

			String decoded = new String(decodedBytes);

			// The marker must appear after position 0. The result starts 12 characters past the
			// marker's start, which is 4 beyond its 8 letters, and drops the decoded string's last
			// character.
			if(decoded.indexOf("vCal-Uid") > 0){
				response = decoded.substring(decoded.indexOf("vCal-Uid") + 12, decoded.length()-1);
			}else{
				// Otherwise every decoded byte becomes two uppercase hex digits; for example,
				// bytes 0x0A and 0xFF give "0AFF".
				for (byte b : decodedBytes) {
					appendHexByte(sb, b);
				}
				response = sb.toString();
			}
		} catch (RuntimeException e) {
			// undecodable input: the raw value is returned
		}

		return response;
	}
	
	private final static String chars = "0123456789ABCDEF";

	/**
	 * Masking with 0xff turns a negative byte such as -1 into 255, so b >> 4 is 15 and b & 0xf is
	 * 15, giving "FF".
	 */
	private static StringBuilder appendHexByte(StringBuilder sb, int b) {
		b &= 0xff;
		sb.append(chars.charAt(b >> 4)).append(chars.charAt(b & 0xf));
		return sb;
	}
}
