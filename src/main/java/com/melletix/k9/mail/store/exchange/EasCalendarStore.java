/*
 * Keeps one calendar store per account that talks to an Exchange ActiveSync server, and keeps the
 * account's calendar folders in memory keyed by remote name. While the store sync key is "0", a
 * FolderSync request fills that map; otherwise the map is rebuilt from the local calendar store
 * when it is empty. Each EasCalendarFolder sends Sync requests through its owning store to add,
 * change or delete one calendar entry, or to pull server changes into the local database. Push
 * failures are written to the calendar changelog. Every request path re-sends at most once after
 * provisioning succeeds.
 */
package com.melletix.k9.mail.store.exchange;

import android.app.Application;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.MessageRetrievalListener;
import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.Folder.FolderClass;
import com.melletix.k9.mail.Folder.FolderType;
import com.melletix.k9.mail.Folder.OpenMode;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.PushReceiver;
import com.melletix.k9.mail.Pusher;
import com.melletix.k9.mail.RetryAfterProvisioningException;
import com.melletix.k9.mail.ServerSettings;
import com.melletix.k9.mail.exchange.EasTooManyFrequentRequests;
import com.melletix.k9.mail.exchange.calendar.EasCalendarSyncParser;
import com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController;
import com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController.Request;
import com.melletix.k9.mail.store.AbstractStore;
import com.melletix.k9.mail.store.AbstractStore.StoreType;
import com.melletix.k9.mail.store.EasPusher;
import com.melletix.k9.mail.store.EasStore;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.exchange.adapter.CalendarFolderSyncParser;
import com.melletix.k9.mail.store.exchange.adapter.Parser.EasNeedsProvisioningException;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.database.CalendarChangelogDbManager;
import com.melletix.k9.mail.store.exchange.database.CalendarChangelogDbManager.CalendarChangeType;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Remote calendar side of an account; the HTTP client set up in the constructor is shared by every
 * folder through the folder's store reference.
 */
public class EasCalendarStore  extends AbstractStore {

    /**
     * Cache keyed by account UUID; getStore and removeStore are static synchronized, so checking
     * and filling the cache happen under the class lock.
     */
    protected static ConcurrentHashMap<String, EasCalendarStore> instances = new ConcurrentHashMap<String, EasCalendarStore>();
    /**
     * Plain HashMap, but the shown code only touches it from static synchronized methods, which
     * serializes access.
     */
    protected static HashMap<String, EasLocalCalendarStore> localStores = new HashMap<String, EasLocalCalendarStore>();
	
	/**
	 * Keyed by remote folder name, not display name; every read and rebuild in this class locks on
	 * this map.
	 */
	private HashMap<String, EasCalendarFolder> folders = new HashMap<String, EasCalendarFolder>();

	/**
	 * Connection fields come from the account's store URI; a malformed URI surfaces as
	 * MessagingException, and the HTTP client is set up only after host, port and credentials are
	 * filled.
	 */
	public EasCalendarStore(Account account) throws MessagingException {
		mAccount = account;
		// Parse the StoreURI for connection information
        try
        {
            ServerSettings settings = EasStore.decodeUri(mAccount.getStoreUri());
            mHost = settings.host;
            mPort = settings.port;
            mUsername = settings.username;
            mPassword = settings.password;
        }
        catch (final IllegalArgumentException e)
        {
            throw new MessagingException("Error while decoding store URI", e);
        }
        mSecure = mAccount.getLocalStore().isSecure();
        
		setupHttpClient();
	}

	/**
	 * On a MessagingException the stack trace is printed and null is returned without caching, so
	 * the next call tries to build the local store again.
	 */
	public static synchronized EasLocalCalendarStore getLocalCalendarStore(
			Account account, Application application) {
		
		EasLocalCalendarStore result = localStores.get(account.getUuid());
		if (result == null) {
			try {
				result = (EasLocalCalendarStore) new EasLocalCalendarStore(account,application);
				localStores.put(account.getUuid(), result);
			} catch (MessagingException e) {
				e.printStackTrace();
				result = null;
			}
		}
		return result;
	}


	/**
	 * For an account still flagged as new, any cached instance is dropped and the fresh store is
	 * not cached, so each call builds a new one until the flag clears.
	 */
	public static synchronized EasCalendarStore getStore(Account account) throws MessagingException {
		String uri = account.getStoreUri();
		String accountUuid = account.getUuid();
		
		if (account.isNewAccount(K9.app)) {
			instances.remove(accountUuid);
		}	

		// A URI beginning with "local" fails fast with an unchecked exception rather than
		// MessagingException.
		if (uri.startsWith("local")) {
			throw new RuntimeException("Asked to get non-local Store object but given LocalStore URI");
		}
		
		EasCalendarStore result = instances.get(accountUuid);
		if (result == null) {
			result = new EasCalendarStore(account);
			if (!account.isNewAccount(K9.app)){
				instances.put(accountUuid, result);
			}
		}
		if (result == null) {
			throw new MessagingException("Unable to locate an applicable Store for "+uri);
		}
		return result;
	}
       
	/**
	 * Runs a FolderSync and then overlays the map with folders from the local store; a local
	 * folder with the same remote name replaces the synced entry.
	 */
	public void buildAuthStrings() throws MessagingException {
		syncFolderList();
		restoreFoldersFromLocal();
	}
	
	@Override
	public String getStoreType() {
		return StoreType.CALENDARS.name();
	}

	/**
	 * A sync key of "0" means no folder list has been fetched yet; sync failures are only logged,
	 * so the method falls back to local folders and returns null for an unknown remote name.
	 */
	@Override
	public Folder getFolder(String folderName) {

		if (getStoreSyncKey().equals("0")) {
			try {
				syncFolderList();
			} catch (MessagingException e) {
				MLog.error("mySecureMail","Exception encountered while fetching the initial folder list",e);
			} catch (RuntimeException e) {
				MLog.error("mySecureMail","RuntimeException encountered while fetching the initial folder list",e);
			}
		}
		synchronized(folders) {

			// An empty map is refilled from the local store first, so a lookup still works after a
			// failed or skipped FolderSync.
			if (folders.isEmpty()) {
				restoreFoldersFromLocal();
			}
			return folders.get(folderName);
		}
	}
	
	/**
	 * Every restored folder gets type 8 whatever kind it was stored as; a null local store leaves
	 * the map as it is, and a MessagingException is logged, not thrown.
	 */
	private void restoreFoldersFromLocal() {
		try {

			EasLocalCalendarStore  localStore = mAccount.getLocalCalendarStore();
			if ( localStore != null ) {

				List<? extends Folder> localFolders = localStore.getPersonalNamespaces(false);
				synchronized(folders) {

					for (Folder localFolder: localFolders){
						// 8 = calendar folder type
						EasCalendarFolder folder =  new EasCalendarFolder(this, localFolder.getName(), localFolder.getRemoteName(), 8);
						folders.put(localFolder.getRemoteName(), folder);
						// cache the folder's sync key
						folder.setSyncKey(folder.getSyncKey());
					}
				}
			}
		} catch (MessagingException e) {
			MLog.error("mySecureMail","Exception encountered while restoring folders from the local store",e);
		}
	}

	/**
	 * With sync key "0" the result is the list a fresh FolderSync returns; a RuntimeException
	 * there is logged and an empty list is returned, while MessagingException propagates.
	 */
	@Override
	public 	List<? extends  Folder> getPersonalNamespaces(FolderClass folderClass,
			String[] excludeFolders, boolean forceListAll)
			throws MessagingException {
		
		List<? extends  Folder> list;

		if (getStoreSyncKey().equals("0")) {
			list = new LinkedList<Folder>();
			try {
				list = syncFolderList();
			} catch (RuntimeException e) {
				MLog.error(e.toString());
				e.printStackTrace();
			}
		}else {
			synchronized(folders) {

				if (folders.isEmpty()) {
					restoreFoldersFromLocal();
				}
				// Returns a copy of the map values so callers can iterate after the lock is
				// released.
				list = new ArrayList<EasCalendarFolder>(folders.values());
			}
		}
		return list;
	}
	
	/**
	 * Sends one FolderSync carrying the store sync key, lets the parser fill a local list, then
	 * swaps that list into the shared map.
	 */
	private List<? extends Folder> syncFolderList() throws MessagingException,    RuntimeException {

		List<Folder> folders = new LinkedList<Folder>();

		HttpResponse resp;
		HttpEntity ent;
		InputStream is;
		CalendarFolderSyncParser ftcp;
		// xmlRetryCount allows one re-send: a first RetryAfterProvisioningException bumps it from
		// 0 to 1 and loops, a second one becomes MessagingException.
		boolean retry = true;
		int xmlRetryCount = 0;

		// retry once after provisioning
		while (retry == true)
		{
			try
			{
				Serializer s = new Serializer();
				s.start(470)
				.start(466)
				.text(getStoreSyncKey())
				.end().end().done();

				resp = sendHttpClientPost("FolderSync", s.toByteArray());
				try
				{
					int httpCode = resp.getStatusLine().getStatusCode();
					if (httpCode != HttpStatus.SC_OK)
					{
						// Provisioning errors re-send only when tryProvision succeeds; auth errors
						// escape as a bare RuntimeException.
						if (isProvisionError(httpCode))
						{
							if (tryProvision()) {
								throw new RetryAfterProvisioningException("provisioning required:" );
							} else {
								throw new MessagingException("provisioning required:" );
							}
							
						} else if ( isAuthError(httpCode)) {

							throw new RuntimeException();
						}
						MLog.warn("mySecureMail", "FolderSync response error: " + httpCode);
						// A 503 lets the store read the Retry-After header before failing with a
						// MessagingException that carries the throttling status.
						if (HttpStatus.SC_SERVICE_UNAVAILABLE == httpCode) {
							handleRetryAfterHeader(resp);
							EasTooManyFrequentRequests throttleThis = new EasTooManyFrequentRequests("Eas server unavailable");
							throw new MessagingException("io", throttleThis, throttleThis.status);
						}
						throw new RuntimeException("FolderSync response error: " + httpCode);
					}

					ent = resp.getEntity();
					// Only a length of exactly zero skips parsing and leaves the list empty; an
					// unknown length, which HttpEntity reports as -1, is still parsed.
					if ((int) ent.getContentLength() != 0 ) {
						is = ent.getContent();
						ftcp = new CalendarFolderSyncParser(is, this,folders);	
						// A true result from the folder parser is treated as failure and stops the
						// sync with a RuntimeException.
						if (ftcp.parse()) {
							throw new RuntimeException();
						}
					}
				}
				catch (final EasNeedsProvisioningException e)
				{
					if (tryProvision()) {
						throw new RetryAfterProvisioningException("provisioning required:" );
					} else {
						throw new MessagingException("provisioning required:" );
					}
				}
				finally
				{
					// Runs on every exit, including the provisioning throws above, so the
					// connection is handed back before any retry.
					reclaimConnection(resp);
				}
				retry = false;
			}
			catch (RetryAfterProvisioningException rape)
			{
				if (xmlRetryCount < 1)
				{
					++xmlRetryCount;
					retry = true;
				}
				else
				{
					throw new MessagingException("provisioning required:" );
				}
			}
			catch (final IOException ioe)
			{
				throw new MessagingException("io", ioe);
			}
		}

		// The map is cleared and refilled under its own lock; an empty response therefore leaves
		// no folders in memory.
		synchronized (this.folders) {
			this.folders.clear();
			for (Folder f:folders){
				EasCalendarFolder cf  = (EasCalendarFolder) f;
				// 8 = calendar folder type
				if (cf.getFolderType() == 8) {
					mAccount.setCalendarFolderName(cf.getName());
				}
				this.folders.put(cf.getRemoteName(), cf);
				//put the syncKey for this folder into the "cache"
				cf.setSyncKey(cf.getSyncKey());					
			}			
			// Preferences are saved once after the loop, which persists the calendar folder name
			// chosen above.
			mAccount.savePreferences(Preferences.getPreferences(K9.app));
			resolveFolderPaths(this.folders);
			return folders;
		}
	}



	/**
	 * Only folders whose parent id is neither null nor "0" get a path-style display name.
	 */
	private void resolveFolderPaths(HashMap<String, EasCalendarFolder> folders){
		for(Map.Entry<String, EasCalendarFolder> f : folders.entrySet()){
			String parentId = f.getValue().getParentId();

			if(parentId != null && !parentId.equals("0")){
				EasCalendarFolder folder = f.getValue();
				resolveFolderPath(folder, folders);
			}
		}
	}

	/**
	 * The parent is resolved first, then this folder's display name becomes the parent name, a
	 * slash and its own name, so names "Work" and "Team" give "Work/Team".
	 */
	private void resolveFolderPath(EasCalendarFolder folder, HashMap<String, EasCalendarFolder> folders){
		EasCalendarFolder parentFolder = folders.get(folder.getParentId());
		if(parentFolder != null){
			String parentId = parentFolder.getParentId();
			if(parentId != null && !parentId.equals("0")){
				// recurse
				resolveFolderPath(parentFolder, folders);
			}

			folder.setDisplayName(parentFolder.getName() + "/" + folder.getName());
			// Clearing the parent id makes the outer loop skip this folder when it is reached
			// later, so a nested folder is not prefixed twice.
			folder.setParentId(null);
		}
	}


	/**
	 * Builds an EasPusher from the account's stores with this instance as the calendar store; a
	 * MessagingException yields null instead of a pusher.
	 */
	@Override
	public Pusher getPusher(final PushReceiver mailReceiver, final PushReceiver contactsReceiver, final PushReceiver calendarReceiver,
            final PushReceiver notesReceiver, final PushReceiver tasksReceiver)
    {
    	Pusher result = null;
		try {
			result = new EasPusher( (EasStore) mAccount.getRemoteStore(), mAccount.getContactsStore(), this, mAccount.getNotesStore(), mAccount.getTasksStore(),
					mailReceiver, contactsReceiver, calendarReceiver, notesReceiver, tasksReceiver,
					mAccount);
		} catch (MessagingException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	/**
	 * One server calendar folder; the store reference supplies the HTTP client, protocol version
	 * and provisioning checks for every request.
	 */
	public static class EasCalendarFolder extends EasAbstractFolder {
		final EasCalendarStore store;

		public EasCalendarFolder(EasCalendarStore store, String fName, String fRemoteName, final int folderType) {
			super(store.getAccount(), fName, fRemoteName,folderType);
			this.store = store;
		}


		/**
		 * Adds send the local calendar id; updates send the server id (SUID).
		 */
		public void addCalendar(Calendar calendar, boolean sendInviteIfAttendees) {
			pushCalendarChange(calendar, false, sendInviteIfAttendees);
		}

		public void updateCalendar(Calendar calendar, boolean sendInviteIfAttendees) {
			pushCalendarChange(calendar, true, sendInviteIfAttendees);
		}

		/**
		 * Sends one Sync command for a single calendar with a 40000 timeout and never throws:
		 * every failure is caught, logged where shown, and written to the changelog as UPDATED or
		 * INSERTED.
		 */
		public void pushCalendarChange(Calendar calendar, boolean updated, boolean sendInviteIfAttendees){

			HttpResponse resp;
			HttpEntity ent;
			InputStream is;
			EasCalendarSyncParser ftcp;
			boolean retry = true;
			int xmlRetryCount = 0;
			
			while (retry) {
				
			// A new serializer each round, so a re-send after provisioning builds the request from
			// scratch with the current sync key.
			Serializer s = new Serializer(true,true);
			try {
				double protocolVersion = store.getProtocolVersionDouble();
				String syncKey = getSyncKey();
				s.start(5).start(28).start(15);
				// The class name element is only written for protocol versions below 12.1.
				if (protocolVersion < 12.1) {
					s.data(16, getSyncClassName());
				}
				s.data(11, syncKey)
				.data(18, getServerName());
				s.start(22); // Commands

				if (updated) {
					s.start(8);
					s.data(13, calendar.getSUID());
				}
				else {
					s.start(7);
					s.data(12, "" + calendar.getCalendarId());
				}

				s.start(29); // ApplicationData
				calendar.serializeToWBXML(s, protocolVersion,updated);
				// Six end() calls close everything opened above, from ApplicationData back out to
				// the first start.
				s.end().end().end().end().end().end().done();
			
				resp = store.sendHttpClientPost("Sync", new ByteArrayEntity(s
						.toByteArray()),40000);
				try {
					int code = resp.getStatusLine().getStatusCode();
					if (code != HttpStatus.SC_OK) {
						// The changelog entry is written before the error is classified, so every
						// non-200 reply leaves a record of the pending change.
						CalendarChangelogDbManager.saveChange(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId(), calendar.getSUID(), updated ? CalendarChangeType.UPDATED : CalendarChangeType.INSERTED);

						if (store.isProvisionError(code)) {
							if (store.tryProvision()) {
								throw new RetryAfterProvisioningException("provisioning required:" );
							} else {
								throw new MessagingException("provisioning required:" );
							}
						}else if ( store.isAuthError(code)) {
							throw new MessagingException("Authentication error received while downloading messages");
						} else {
							throw new MessagingException("Unknown error received while downloading messages");
						}
					}

					ent = resp.getEntity();
					is = ent.getContent();
					if (is != null) {
						ArrayList<Calendar> changedCalendars = new ArrayList<Calendar>();
						changedCalendars.add(calendar);
						// The parser receives a one-element list holding the calendar being
						// pushed.
						ftcp = new EasCalendarSyncParser(is, this,mAccount,changedCalendars);
						ftcp.parse();
						int status = ftcp.getResultStatus();

						// A status of 140 from the parser takes the same provisioning path as an
						// HTTP provisioning error.
						if (status == 140) {
							if (store.tryProvision()) {
								throw new RetryAfterProvisioningException("provisioning required:" );
							} else {
								throw new MessagingException("provisioning required:" );
							}
						}

						// On status 1 the new sync key is stored in memory and as the local
						// folder's push state, an added calendar is saved locally, invites go out
						// only when attendees exist and the caller asked for them, and the
						// changelog entries for this calendar are removed last.
						if (status == 1) {
							String newSyncKey = ftcp.getNewSyncKey();
							if (newSyncKey != null ) {
								setSyncKey(newSyncKey);
								// The local folder is looked up by this folder's display name.
								mAccount.getLocalCalendarStore().getLocalFolder(displayName).setPushState(newSyncKey);
								
								K9.app.getController(mAccount).addListener(new ActionsListener() {
									
								});
							} 
							if (!updated)
								CalendarDbManager.saveCalendar(mAccount.getLocalCalendarStore().getDatabase(), mAccount, calendar,false);
							
							if (calendar.getCalendarAttendees().isEmpty() == false && sendInviteIfAttendees)
								MeetingRequestController.sendMeetingRequest(Request.REQUEST, mAccount, calendar);
							CalendarChangelogDbManager.deleteChangesByCalendar(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId());
						} else if (status == 3) {
							revertSyncKey();
						}
					} else {
						MLog.debug("mySecureMail", "Empty input stream in sync command response");
					}
				} catch (final EasNeedsProvisioningException e) {
					if (store.tryProvision()) {
						throw new RetryAfterProvisioningException("provisioning required:" );
					} else {
						throw new MessagingException("provisioning required:" );
					}
				}finally {
					store.reclaimConnection(resp);
				}
				retry = false;
			}
			catch (RetryAfterProvisioningException rape)
			{
				if (xmlRetryCount < 1)
				{
					++xmlRetryCount;
					retry = true;
				}
				else
				{
					retry = false;
				}
			} catch (IOException e) {
				// A failure while writing the changelog is swallowed, so the original error is
				// only printed.
				try {
					CalendarChangelogDbManager.saveChange(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId(), calendar.getSUID(), updated ? CalendarChangeType.UPDATED : CalendarChangeType.INSERTED);
				} catch (Exception e1) {};
				e.printStackTrace();
				retry = false;
			}catch (MessagingException e) {
				try {
					CalendarChangelogDbManager.saveChange(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId(), calendar.getSUID(), updated ? CalendarChangeType.UPDATED : CalendarChangeType.INSERTED);
				} catch (Exception e1) {};
				e.printStackTrace();
				retry = false;
			} catch (Exception e) {
				try {
					CalendarChangelogDbManager.saveChange(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId(), calendar.getSUID(), updated ? CalendarChangeType.UPDATED : CalendarChangeType.INSERTED);
				} catch (Exception e1) {};
				retry = false;
			}
			}
		}
		
		/**
		 * Same request shape, retry rule and changelog handling as pushCalendarChange, but sends a
		 * delete by SUID with a 30000 timeout and records DELETED on failure.
		 */
		public void deleteCalendar(Calendar calendar) {
			HttpResponse resp;
			HttpEntity ent;
			InputStream is;
			EasCalendarSyncParser ftcp;
			boolean retry = true;
			int xmlRetryCount = 0;
			
			while (retry) {
				
			Serializer s = new Serializer(true,true);
			try {
				double protocolVersion = store.getProtocolVersionDouble();
				String syncKey = getSyncKey();
				s.start(5).start(28).start(15);
				if (protocolVersion < 12.1) {
					s.data(16, getSyncClassName());
				}
				s.data(11, syncKey)
				.data(18, getServerName());
				// The delete element, Commands and the collection elements are closed in one chain
				// here.
				s.start(22).start(9).data(13, calendar.getSUID()).end().end().end().end().end().done();
			
				resp = store.sendHttpClientPost("Sync", new ByteArrayEntity(s
						.toByteArray()),30000);

				try {
					int code = resp.getStatusLine().getStatusCode();
					if (code != HttpStatus.SC_OK) {
						CalendarChangelogDbManager.saveChange(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId(), calendar.getSUID(), CalendarChangeType.DELETED);

						if (store.isProvisionError(code)) {
							if (store.tryProvision()) {
								throw new RetryAfterProvisioningException("provisioning required:" );
							} else {
								throw new MessagingException("provisioning required:" );
							}
						}else if ( store.isAuthError(code)) {
							throw new MessagingException("Authentication error received while downloading messages");
						} else {
							throw new MessagingException("Unknown error received while downloading messages");
						}
					}

					ent = resp.getEntity();
					is = ent.getContent();
					if (is != null) {
						ftcp = new EasCalendarSyncParser(is, this,mAccount);
						ftcp.parse();
						int status = ftcp.getResultStatus();
						
						if (status == 140) {
							if (store.tryProvision()) {
								throw new RetryAfterProvisioningException("provisioning required:" );
							} else {
								throw new MessagingException("provisioning required:" );
							}
						}

						if (status == 1) {
							String newSyncKey = ftcp.getNewSyncKey();
							if (newSyncKey != null ) {
								setSyncKey(newSyncKey);
								mAccount.getLocalCalendarStore().getLocalFolder(displayName).setPushState(newSyncKey);
							} 
							// A failure while removing changelog entries is swallowed so it cannot
							// mark a successful delete as failed.
							try {
							CalendarChangelogDbManager.deleteChangesByCalendar(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId());
							} catch (Exception e1) {};
						
						} else if (status == 3) {
							revertSyncKey();
						}
					} else {
						MLog.debug("mySecureMail", "Empty input stream in sync command response");
					}
				} catch (final EasNeedsProvisioningException e) {
					if (store.tryProvision()) {
						throw new RetryAfterProvisioningException("provisioning required:" );
					} else {
						throw new MessagingException("provisioning required:" );
					}
				}finally {
					store.reclaimConnection(resp);
				}
				retry = false;
			}
			catch (RetryAfterProvisioningException rape)
			{
				if (xmlRetryCount < 1)
				{
					++xmlRetryCount;
					retry = true;
				}
				else
				{
					retry = false;
				}
			} catch (IOException e) {
				try {
					CalendarChangelogDbManager.saveChange(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId(), calendar.getSUID(), CalendarChangeType.DELETED);
				} catch (Exception e1) {};
				e.printStackTrace();
				retry = false;
			}catch (MessagingException e) {
				try {
					CalendarChangelogDbManager.saveChange(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId(), calendar.getSUID(), CalendarChangeType.DELETED);
				} catch (Exception e1) {};
				e.printStackTrace();
				retry = false;
			} catch (Exception e) {
				try {
					CalendarChangelogDbManager.saveChange(mAccount.getLocalCalendarStore().getDatabase(), calendar.getCalendarId(), calendar.getSUID(), CalendarChangeType.DELETED);
				} catch (Exception e1) {};
				retry = false;
			}
			}
		}
		
		/**
		 * Sent in Sync requests only for protocol versions below 12.1.
		 */
		public String getSyncClassName() {
			return "Calendar";
		}
		
		/**
		 * Repeats Sync rounds while the parser reports more data, saving changed entries and
		 * applying deletions locally in each round; added entries are only collected and returned,
		 * not saved here, and IOException or MessagingException reach the caller.
		 */
		public List<Calendar> fetchCalendars() throws IOException, MessagingException {
			
			HttpResponse resp; 
			HttpEntity ent;
			InputStream is;
			EasCalendarSyncParser ftcp;
			boolean retry = true;
			int xmlRetryCount = 0;
			List<Calendar> addedCalendars = new ArrayList<Calendar>();
			List<Calendar> changedCalendars = new ArrayList<Calendar>();
			List<String> deletedUids = new ArrayList<String>();

			while (retry) {
				// Reset before each attempt, so only the provisioning catch below can start
				// another pass.
				retry = false;
				try {
					Boolean moreAvailable = true;
					double protocolVersion = store.getProtocolVersionDouble();
					while (moreAvailable) {		
						Serializer s = new Serializer(true,true);
						String syncKey = getSyncKey();
						s.start(5)
						.start(28)
						.start(15);

						if (protocolVersion < 12.1) {
							s.data(16, this.getSyncClassName());
						}

						s.data(11,syncKey)
						.data(18, getServerName());
						//If its not the initial sync i.e. 0 request a new sync
						int timeout = 30000;
						// A sync key of "0" is the initial request: no window size is sent and the
						// timeout grows to 120000, four times the 30000 used for later rounds.
						if (!syncKey.equals("0")) {

							s.tag(30);
							s.tag(19);
							// The window size comes from the account settings, converted to text.
							s.data(21, Integer.toString(mAccount.getWindowSize()));

							//specify the synchronisation window
							s.start(23);
							// The option values differ by protocol: 12.0 and later send "0" plus a
							// nested block, older versions send "2" and "7".
							if (store.getProtocolVersionDouble() >= 12.0) {
								s.data(34, "0");
								s.start(1093);
								s.data(1094, "1");
								s.end();
							}
							else {
								s.data(34, "2");
								s.data(35, "7");
							}
							s.end();
						} else {
							//Synchronisation window NO use in initial sync request
							if (protocolVersion >= 12.0) {
								s.start(23);
								s.data(34, "0");
								s.start(1093);
								s.data(1094, "1");
								s.end();
								s.end();
							}
							timeout = 1000*60*2;
						}

		            	// Closes the three elements opened at the start; the option blocks above
		            	// are already closed.
		            	s.end().end().end().done();

		            	resp = store.sendHttpClientPost("Sync", new ByteArrayEntity(s
		            			.toByteArray()),timeout);

		            	try {
		            		int code = resp.getStatusLine().getStatusCode();
		            		if (code != HttpStatus.SC_OK) {
		            			if (store.isProvisionError(code)) {
		            				if (store.tryProvision()) {
		            					throw new RetryAfterProvisioningException("provisioning required:" );
		            				} else {
		            					throw new MessagingException("provisioning required:" );
		            				}
		            			}else if ( store.isAuthError(code)) {
		            				throw new MessagingException("Authentication error received while downloading messages");
		            			} else {
		            				throw new MessagingException("Unknown error received while downloading messages");
		            			}
		            		}

		            		ent = resp.getEntity();
		            		is = ent.getContent();
		            		if (is != null) {
		            			ftcp = new EasCalendarSyncParser(is, this,mAccount);
		            			// The parse result decides whether another round follows; an empty
		            			// stream also ends the loop.
		            			moreAvailable = ftcp.parse();
		            			int status = ftcp.getResultStatus();
		            			if (status == 140) {
		            				if (store.tryProvision()) {
		            					throw new RetryAfterProvisioningException("provisioning required:" );
		            				} else {
		            					throw new MessagingException("provisioning required:" );
		            				}
		            			}
		            			if (status == 1) {
		            				String newSyncKey = ftcp.getNewSyncKey();
		            				if (newSyncKey != null ) {
		            					// The new key is stored both in memory and as push state,
		            					// so the next round and later syncs start from it.
		            					setSyncKey(newSyncKey);
		            					setPushState(newSyncKey);
		            				} 
		            				addedCalendars.addAll(ftcp.getAddedCalendars());
		            				changedCalendars.addAll(ftcp.getChangedCalendars());
		            				LockableDatabase db = mAccount.getLocalCalendarStore().getDatabase();
		            				// The lists grow across rounds, and each round passes the
		            				// whole list so far to the database call.
		            				CalendarDbManager.saveCalendars(db,mAccount,changedCalendars,false);
		            				deletedUids.addAll(ftcp.getDeletedUids());
		            				CalendarDbManager.deleteCalendarsBySuid(db,mAccount,deletedUids,false);
		            				MLog.debug("XXX", "Count od new Calendar: " + addedCalendars.size());
		            			} else if (status == 3) {
		            				// Status 3 reverts the sync key, and the next round, if the
		            				// parser asked for one, sends the reverted key.
		            				revertSyncKey();
		            			}
		            		} else {
		            			MLog.debug("mySecureMail", "Empty input stream in sync command response");
		            			moreAvailable = false;
		            		}
		            	} catch (final EasNeedsProvisioningException e) {
		            		if (store.tryProvision()) {
		            			throw new RetryAfterProvisioningException("provisioning required:" );
		            		} else {
		            			throw new MessagingException("provisioning required:" );
		            		}
		            	}finally {
		            		store.reclaimConnection(resp);
		            	}
					}
				}catch (RetryAfterProvisioningException rape) {
					if (xmlRetryCount < 1) {
						++xmlRetryCount;
						retry = true;
					}else {
						retry = false;
					}
				}
			}
			return addedCalendars;
		}

		@Override
		public String getNewPushState(String newPushState, IMessage message) {
			return getPushState();
		}

		@Override
		public int getMessagesCountByFlag(Flag flag, boolean setFlag) {
			// Returns -1 for any flag.
			return -1;
		}

		@Override
		public void close() {
            if (!isLockedAgainstClosing.get())
                open = false;
			
		}

		/**
		 * Message operations below do nothing or return fixed values (null, 0, false or true);
		 * calendar entries only move through the add, update, delete and fetch methods above.
		 */
		@Override
		public OpenMode getMode() {
			return null;
		}

		@Override
		public boolean create(FolderType type) throws MessagingException {
			return true;
		}

		@Override
		public void appendMessages(IMessage[] messages) throws MessagingException {
		}

		@Override
		public void setFlags(IMessage[] messages, Flag[] flags, boolean value)
				throws MessagingException {
		}

		@Override
		public void setFlags(Flag[] flags, boolean value)
				throws MessagingException {
		}

		@Override
		public boolean exists() throws MessagingException {
			return false;
		}

		@Override
		public int getMessageCount() throws MessagingException {
			return 0;
		}

		@Override
		public int getUnreadMessageCount() throws MessagingException {
			return 0;
		}

		@Override
		public int getFlaggedMessageCount() throws MessagingException {
			return 0;
		}

		@Override
		public IMessage getMessage(String uid) throws MessagingException {
			return null;
		}

		@Override
		public IMessage[] getMessages(MessageRetrievalListener listener)
				throws MessagingException {
			return null;
		}

		@Override
		public IMessage[] getMessages(String[] uids, MessageRetrievalListener listener)
				throws MessagingException {
			return null;
		}

		@Override
		public String getUidFromMessageId(IMessage messageId)
				throws MessagingException {
			return null;
		}

		@Override
		public void fetch(IMessage[] messages, FetchProfile fp,
				MessageRetrievalListener listener) throws MessagingException {

		}

		@Override
		public void delete(boolean recurse) throws MessagingException {
		}

		@Override
		public Flag[] getPermanentFlags() {
			return null;
		}
	} 	
	
	/**
	 * Drops the cached local calendar store so the next getLocalCalendarStore call builds a new
	 * one.
	 */
	public static synchronized void removeLocalStore(final String accountUuid)
	throws Exception
	{
		localStores.remove(accountUuid);
	}

	/**
	 * Drops the cached remote store so the next getStore call constructs a fresh instance.
	 */
	public static synchronized void removeStore(final String accountUuid)
	throws Exception
	{
		instances.remove(accountUuid);
	}
}
