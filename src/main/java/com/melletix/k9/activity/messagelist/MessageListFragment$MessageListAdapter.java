/*
 * Backs the message list with MessageInfoHolder rows and can add one extra sync-separator row that
 * marks the account's sync cutoff date. addOrUpdateMessages sorts incoming messages into removals,
 * additions, in-place updates and holders that need a search check, then hands them to
 * removeMessages, addMessages and refreshDataOnUi. Those methods post their list changes to the UI
 * thread and do nothing while the fragment is detached. notifyDataSetChanged works out where the
 * separator goes. getCount, getItem and getView then shift every later message index by one to
 * make room for it.
 */
package com.melletix.k9.activity.messagelist;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.FolderInfoHolder;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.activity.messagelist.events.MessageUpdatedEvent;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.helper.Contacts;
import com.melletix.k9.helper.MessageHelper;
import com.melletix.k9.mail.store.LocalStore;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.IMimeMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import android.text.TextUtils;

import pl.meldetro.contrib.k9.view.MessageListItem;
import pl.meldetro.contrib.k9.view.MessageListItem$CryptoLvl;
import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.ThemeUtils;
import pl.meldetro.securephone.activity.theme.ThemeManager;

public class MessageListFragment$MessageListAdapter extends BaseAdapter {
	
	    /**
	     * Owning fragment. The adapter reads its account, folderName, mode, search, listView and
	     * controllers on every call.
	     */
	    final MessageListFragment fragment;
	    private final MessageListFriendlyNameLoader friendlyNameLoader;
	    List<MessageInfoHolder> messages = new ArrayList<MessageInfoHolder>();

	    /**
	     * Held while a queued add checks for duplicates and inserts, and while a refresh sorts.
	     * Removals do not take it.
	     */
	    Object lock = new Object();
	    private boolean pendingUpdate = false;
		/**
		 * Always -1. It means "no separator row" when returned by getSyncSeparatorPosition.
		 */
		private final int noPosition;
		/**
		 * Index at which the separator row is shown, set by notifyDataSetChanged. It equals the
		 * number of messages dated after the cutoff point.
		 */
		private int syncSeparatorPosition;
		/**
		 * Orders holders newest first by negating the date comparison. The binary search in
		 * notifyDataSetChanged needs this same order.
		 */
		private final Comparator<MessageInfoHolder> dateComparator;
		private SparseArray<Paint> paintCache;
		private Contacts contacts;
		private final int theme;
		/**
		 * The three crypto icons are loaded once, with the theme read at construction, and are
		 * shared by every row.
		 */
		private final Drawable signedIcon;
		private final Drawable encryptedIcon;
		private final Drawable signedEncryptedIcon;
		
		public MessageListFragment$MessageListAdapter(MessageListFragment fragment) {
			super();
			this.friendlyNameLoader = MessageListFriendlyNameLoader.getInstance();
			this.fragment= fragment;
			this.noPosition = -1;
			this.syncSeparatorPosition = noPosition;
			
			this.dateComparator = new Comparator<MessageInfoHolder>() {
	            public int compare(MessageInfoHolder holder1, MessageInfoHolder holder2) {
	            	return -1 * holder1.date.compareTo(holder2.date);
	            }
			};
			paintCache=new SparseArray<Paint>();
			
			// fragment.listView must already exist, because its context is read here.
			contacts = Contacts.getInstance(fragment.listView.getContext());
			
			theme = ThemeManager.getInstance().getThemeId();
			signedIcon = ThemeUtils.getThemeDrawable(K9.app, theme, R.attr.msm_ml_ic_sign);
			encryptedIcon = ThemeUtils.getThemeDrawable(K9.app, theme, R.attr.msm_ml_ic_encrypt);
			signedEncryptedIcon = ThemeUtils.getThemeDrawable(K9.app, theme, R.attr.msm_ml_ic_sign_enc_sign);
			
		}
	
	    public void setPendingUpdate(boolean pendingUpdate) {
	        this.pendingUpdate = pendingUpdate;
	    }
	
	    /**
	     * Checks if MessageAccountFolderIsSearchHolder object corresponds to list's current folder.
	     */
	    private boolean matchesCurrentFolder(MessageListFragment$MessageAccountFolderIsSearchHolder cand) {
	        // In any mode other than FOLDER, every holder that did not come from a search counts
	        // as a match.
	        boolean oneOfAllMessagesMode = !MainActivityMode.FOLDER.equals(fragment.mode);
	        if(oneOfAllMessagesMode){
	        	return !cand.isSearch;
	        }
	        
	    	// In folder mode, the holder must belong to the fragment's account, and its query must
	    	// equal the open folder name.
	    	return cand.account.equals(fragment.account) && fragment.folderName != null && cand.query != null && cand.query.equals(fragment.folderName);
	    }
	
	    public List<MessageInfoHolder> getMessages() {
	        return messages;
	    }
	
	    /**
	     * Looks up the holder by uid, folder and account. An unknown reference is only logged.
	     */
	    public void removeMessage(MessageReference messageReference) {
	        MessageInfoHolder holder = findHolderByReference(messageReference);
	        if (holder == null) {
	            MLog.warn("Got callback to remove non-existent message with UID " + messageReference.uid);
	        } else {
	        	removeMessages(Collections.singletonList(holder));
	        }
	    }
	    
	    /**
	     * Holders whose folder differs from the fragment's folderName are skipped, and null
	     * holders are skipped too. When folderName is null, every non-null holder is removed. Each
	     * holder gets its own UI-thread task, so n removals give n unread-count resets and n
	     * notifications.
	     */
	    public void removeMessages(final List<MessageInfoHolder> holders) {
	    	if(!holders.isEmpty()){
				FragmentActivity fragmentActivity=fragment.getActivity();
				if(fragmentActivity==null || !fragment.isAdded()){
					//fragment is not yet attached
					return;
				}

				for(MessageInfoHolder holder : holders){
					if(holder == null)
						continue;
					
					// only messages of the current folder are removed
					if(fragment.folderName != null && (holder.folder == null || !holder.folder.name.equals(fragment.folderName)))
						continue;
					
					fragmentActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							messages.remove(holder);
		
				            // fix for unread count in folder when a message is deleted
				            fragment.resetUnreadCountOnThread();
		
				            fragment.switchToList();
							notifyListChanged();
						}
					});
				}
	    	}
	    }
	
	    /**
	     * Uses the same folder filter as removeMessages and also drops messages whose
	     * isEmptyMessage check is true. The duplicate check and insertion happen later on the UI
	     * thread, so a holder queued twice before either task runs is added only once.
	     */
	    public void addMessages(List<MessageInfoHolder> holders) {
	    	MLog.verbose(MLog.getTag(fragment),"add() messages.size() "+ holders.size());
	    	
	    	if(!holders.isEmpty()){
				FragmentActivity fragmentActivity=fragment.getActivity();
				if(fragmentActivity==null || !fragment.isAdded()){
					//fragment is not yet attached
					return;
				}
				
	    		for(MessageInfoHolder holder : holders){
	                if(fragment.folderName != null && (holder == null || holder.folder == null || holder.folder.name == null || !holder.folder.name.equals(fragment.folderName)))
	                    continue;
	                
	                if(isEmptyMessage(holder.message))
	                	continue;
	                
	    			fragmentActivity.runOnUiThread(new Runnable() {
	    				@Override
	    				public void run() {
	    				        synchronized (lock) {
    				                // containsMessage runs against the live list at insertion
    				                // time, not against the list as it was when the task was
    				                // posted.
    				                boolean duplicate= containsMessage(holder, messages);
	    				        	
									if(!duplicate)
									{
										// inserted where the chosen sort puts it
										new MessageListFragment$MessageListAdapter$2(MessageListFragment$MessageListAdapter.this, holder).run();
	
							            // fix for unread count in folder when a new
							            // message arrives
										fragment.resetUnreadCountOnThread();
	
										
										
										// resize footer view upon email(s) addition (only
										// folder lists have one)
										if (fragment.footerView != null) {
										fragment.footerView.setVisibility(View.GONE);
										fragment.footerView.setVisibility(View.VISIBLE);
										}
										
							            fragment.switchToList();
										
								        MLog.verbose(MLog.getTag(fragment),"added() to  messages.size() "+ messages.size());
									        
									}
	    				        }
							}
	    			});
	    		}
	    	}
	    }
	    /**
	     * refreshes UI with data according to current folder
	     */
	    public void refreshDataOnUi()
	    {
	    	FragmentActivity fragmentActivity=fragment.getActivity();
			if(fragmentActivity==null || !fragment.isAdded()){
				//fragment is not yet attached
				return;
			}
			
	    	fragmentActivity.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    		 		// Sorts by the chosen order. The separator's binary search in
	    		 		// notifyDataSetChanged needs date order, which the separator is only shown in.
	    		 		new MessageListFragment$MessageListAdapter$3(MessageListFragment$MessageListAdapter.this).run();
	    		   		 fragment.switchToList();
	    		}
	    });
	    }

	    /**
	     * Calls {@link #notifyDataSetChanged()} on the UI thread
	     */
	    public void notifyListChanged() {
	    	FragmentActivity fragmentActivity=fragment.getActivity();
			if(fragmentActivity==null || !fragment.isAdded()){
				//fragment is not yet attached
				return;
			}
			
	    	fragmentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyDataSetChanged();					
				}
			});
	    }

		/**
		 * Two holders match when both the message uid and folderName are equal. If the comparison
		 * throws, for example because a uid is null, the method answers true, so the holder is
		 * left out rather than possibly added twice.
		 */
		boolean containsMessage(MessageInfoHolder holderToSearch, List<MessageInfoHolder> messageList) {
			for (MessageInfoHolder holderInList : messageList) {
				try {
					if (holderToSearch.message.getUid().equals(holderInList.message.getUid())) {
						if (holderToSearch.folderName.equals(holderInList.folderName)) {
							return true;
						}
					}
				} catch (Exception e) {
					// a failed comparison counts as a duplicate
					return true;
				}
			}
			return false;
		}
	    
	    /**
	     * A message counts as empty only when the body is null, the timestamp is 0, the subject is
	     * empty and the From, To, Cc and Bcc arrays all have length 0. If reading any field
	     * throws, the error is logged and the message is treated as non-empty.
	     */
	    private boolean isEmptyMessage(IMessage message){
	    	try {
				if(message.getBody()==null && (message.getTimestamp()==0) && TextUtils.isEmpty(message.getSubject())
						&& message.getFrom().length==0 && message.getRecipients(Message.RecipientType.TO).length==0
						&& message.getRecipients(Message.RecipientType.CC).length==0
						&& message.getRecipients(Message.RecipientType.BCC).length==0
						){
					return true;
				}
			} catch (Exception e) {
	    		MLog.error(MLog.getTag(this), null, e);
			}
	    	
	    	return false;
	    }
	
	    public void replaceReference(MessageReference oldMessageReference, MessageReference newMessageReference) {
	    	// When the old and new references name different folders, the method returns without
	    	// changing any holder.
	    	if (!oldMessageReference.folderName.equals(newMessageReference.folderName)){
	    		for (int i = 0; i < fragment.adapter.messages.size(); i++) {
	                MessageInfoHolder holder = fragment.adapter.messages.get(i);
	                if(holder.message.getUid().equals(oldMessageReference.uid)&&holder.folder.name.equals(oldMessageReference.folderName)){
	                	return;
	                }
	            }
	    		return;
	    	}
	    	
	        // For a reference within the same folder, the matching holder keeps its place in the
	        // list and takes the new uid as both its key and its message uid.
	        MessageInfoHolder holder = findHolderByReference(oldMessageReference);
	        if (holder != null) {
	            holder.key = newMessageReference.uid;
	            holder.message.setUid(newMessageReference.uid);
	        }
	    }
	
	    /**
	     * The first pass only fills local lists and updates existing holders. After that, the
	     * search check is started, then removals, then additions, and finally a re-sort if any
	     * holder was updated.
	     */
	    public void addOrUpdateMessages(List<MessageListFragment$MessageAccountFolderIsSearchHolder> messageHolders) {
	    	MLog.info("addOrUpdateMessages", "Called with list of size: " + messageHolders.size());

	    	List<MessageInfoHolder> messagesToAdd = new ArrayList<MessageInfoHolder>();
	    	List<MessageInfoHolder> messagesToRemove = new ArrayList<MessageInfoHolder>();
	    	boolean changed = false;
	    	
	    	List<IMessage> messagesToVerify = new ArrayList<IMessage>();

	    	MessageHelper messageHelper = fragment.messageHelper;

	    	for (MessageListFragment$MessageAccountFolderIsSearchHolder holder : messageHolders) {
                if (holder == null || holder.message == null)
                {
                	MLog.debug("MessageListFragment#addOrUpdateMessages: messageHolder = " + holder);
                	continue;
                }

	    		MLog.info("addOrUpdateMessages", "===PROCESSING: Processing message: " + holder.message.getUid());

	    		// Check to see if we have a Holder for the message in the UI yet
	    		MessageInfoHolder messageInfoHolder = findHolder(holder.message);

	    		// A deleted message is removed only if it is already listed. A deleted message not
	    		// yet in the list is ignored.
	    		if (holder.message.isFlagSet(Flag.DELETED)) {
	    			if (messageInfoHolder != null) {
	    				// removeDuplicate drops an earlier entry with the same uid and the same
	    				// account uuid, so the list ends up holding only the latest holder for
	    				// that message.
	    				removeDuplicate(messagesToRemove, holder);
	    				messagesToRemove.add(messageInfoHolder);
	    				MLog.verbose("addOrUpdateMessages", "REMOVING: Added to remove list: " + messageInfoHolder.key);
	    			}
	    		} else {
	    			Folder folder = holder.message.getFolder();
	    			Account account = folder.getAccount();

	    			if (messageInfoHolder == null) {
	    				MLog.info("addOrUpdateMessages", "MessageInfoHolder is null for message: " + holder.message.getUid());
						// A new message is built into a holder only when matchesCurrentFolder
						// accepts it.
						if (matchesCurrentFolder(holder)) {
	    					messageInfoHolder = new MessageInfoHolder();

	    					FolderInfoHolder folderInfoHolder = new FolderInfoHolder(K9.app,folder, account);

	    					messageHelper.populateMessageInfo(messageInfoHolder, holder.message, folderInfoHolder, account);

	    					removeDuplicate(messagesToAdd, holder);

	    					messagesToAdd.add(messageInfoHolder);

	    					MLog.info("addOrUpdateMessages", "ADDING: update is FOR ME for message: " + holder.message.getUid());
	    				} else if (holder.isSearch) {
	    					messagesToVerify.add(holder.message);
	    					MLog.info("addOrUpdateMessages", "additional verification against search needed for message: " + holder.message.getUid());
	    				}
	    			} else {
	    				MLog.info("addOrUpdateMessages", "UPDATING: MessageInfoHolder is already PRESENT for message: " + holder.message.getUid());
	    				
	    				// Update the Holder
	    				messageInfoHolder.selected = false;
	    				FolderInfoHolder oldFolderInfoHolder = new FolderInfoHolder(K9.app,folder, holder.account);

	    				messageHelper.populateMessageInfo(messageInfoHolder, holder.message, oldFolderInfoHolder, holder.account);
	    				changed = true;

	    				fragment.dispatchMessageEvent(new MessageUpdatedEvent(fragment, messageInfoHolder));
	    			} 
	    		}		
	    	}

	    	//additional verification against search
	    	if (!messagesToVerify.isEmpty()) {
	    		// The result limit of 40 is split across the controllers with integer division.
	    		// For example, 3 controllers get 13 each.
	    		for (MessagingController c : fragment.controllers) {
	    			// The messages that match go back through the handler's addOrUpdateMessages.
	    			c.searchMessages(fragment.search, new MessageListFragment$MessageListAdapter$5(this), 40 / fragment.controllers.size(), c.getListenerToken(), fragment.sortUnreadFirst);
	    		}
	    	}

	    	if(!messagesToRemove.isEmpty()){
	    		removeMessages(messagesToRemove);
	    		MLog.info("addOrUpdateMessages", "Removing: "+messagesToRemove.size()+" messages");
	    	}

	    	if(!messagesToAdd.isEmpty()){
	    		addMessages(messagesToAdd);
	    		MLog.info("addOrUpdateMessages", "Adding: "+messagesToAdd.size()+" messages");
	    	}

	    	// Updated holders may now carry new dates, so the list is sorted again.
	    	if (changed) {
	    		refreshDataOnUi();
	    	}
	    }
	    
		/**
		 * Entries are matched on uid and on folderName compared with the account uuid, which is
		 * the same way findHolder matches folderName.
		 */
		private void removeDuplicate(List<MessageInfoHolder> messagesToRemove,	MessageListFragment$MessageAccountFolderIsSearchHolder holder) {
			//purpose is to avoid duplicates in lists
			for (Iterator<MessageInfoHolder> iterator = messagesToRemove.iterator(); iterator.hasNext();) {
			    MessageInfoHolder toRemove = iterator.next();
			    if (toRemove.message.getUid().equals(holder.message.getUid())) {
			    	if (toRemove.folderName.equals(holder.account.getUuid())) {
			    		iterator.remove();
	    				MLog.info("addOrUpdateMessages", "DUPLICATE: " + toRemove.key);
			    	}
			    }
			}
		}
	
	    /**
	     * Each message is looked up with findHolder. The holder field for the flag is set, and a
	     * MessageUpdatedEvent is sent even for flags that have no case. Only one
	     * notifyDataSetChanged is posted, after the loop, and only while the fragment has an
	     * activity.
	     */
	    public void setMessageFlag(List<IMessage> messages, Flag flag) {
			for(IMessage message : messages){
	    		MessageInfoHolder holder = findHolder(message);

	    		switch (flag) {
					case ANSWERED: {
						holder.answered = true;
						break;
					}
					case FORWARDED: {
						holder.flagged=true;
						break;
					}
					case X_DOWNLOADED_FULL: {
						holder.signed=true;
						break;
					}
					case X_DOWNLOADED_PARTIAL: {
						holder.encrypted=true;
						break;
					}
					default: {
						//do nothing
						break;
					}
				}	    		
	    		
	            fragment.dispatchMessageEvent(new MessageUpdatedEvent(fragment, holder));
	    	}
	    	
	        if(fragment.getActivity() != null) {
	        	fragment.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
	        }
	    }
	
	    /**
	     * Calls getText on the message and on every listed message, logging any failure, before
	     * matching. A match needs an equal key, folder name and folderName (compared to the
	     * account's getUuid). A null uid never matches.
	     */
	    MessageInfoHolder findHolder(IMessage message) {
	        String uid = message.getUid();
	        Folder folder = message.getFolder();
	        
	        try {
				message.getText();
			} catch (MessagingException e) {
				MLog.warn(MLog.getTag(String.valueOf(getClass()) +"getMessage(Message message) - getMessageId failed"));
				e.printStackTrace();
			}
	
	        for (int i = 0; i < messages.size(); i++) {
	            MessageInfoHolder holder = messages.get(i);
		        try {
					holder.message.getText();
				} catch (MessagingException e) {
					MLog.warn(MLog.getTag(String.valueOf(getClass()) +"getMessage(Message message) - getMessageId failed"));
					e.printStackTrace();
				}

	            if (holder != null && uid != null
	                    && (holder.key.equals(uid))
	                    && holder.folder.name.equals(folder.getName())
	                    && holder.folderName.equals(folder.getAccount().getUuid())) {
	                return holder;
	            }
	        }
	
	        return null;
	    }
	
	    /**
	     * A holder matches when its key is the same reference as the uid or equal to it, its
	     * folder name matches, and its folderName equals the reference's account uuid.
	     */
	    private MessageInfoHolder findHolderByReference(MessageReference messageReference) {
	        for(MessageInfoHolder holder : messages) {
	            String uid = messageReference.uid;
	            if((holder.key==uid || uid.equals(holder.key)) && holder.folder.name.equals(messageReference.folderName)
	            	   && holder.folderName.equals(messageReference.accountUuid)) {	
	                return holder;
	            }
	        }
	
	        return null;
	    }
	
	    @Override
	    public int getCount() {
	        // With a separator, 10 messages give a count of 11. Without an account, no separator
	        // row is ever counted.
	        int baseCount = messages.size();
	        int count;
	        if (fragment.account != null) {
	            // synchronizing messages is displayed as a list item
	            count = baseCount + (shouldShowSyncSeparator() ? 1 : 0);
	        } else {
	            // no synchronizing messages list item
	            count = baseCount;
	        }
	
	        return count;
	    }
	
	    @Override
	    public int getViewTypeCount() {
	        // With an account there are two row types: 0 for messages and 1 for the separator.
	        return fragment.account != null ? 2 : 1;
	    }
	
	    @Override
	    public int getItemViewType(int position) {
	        if (fragment.account != null) { // View mode
	            int syncListItem = getSyncSeparatorPosition();
	            if (position == syncListItem) {
	                return 1;
	            }
	        }
	        return 0;
	    }
	
	    @Override
	    public void notifyDataSetChanged() {
	    	
	        // The separator position is recomputed only for a non-EAS account that has a cutoff
	        // date. In every other case the previous position is kept.
	        if (fragment.account != null) {
	            MessageInfoHolder tempSeparator = new MessageInfoHolder();

	            if (!fragment.account.supportsEas() && fragment.account.getCutoffDate() != null) {
		            Date cutoffDate = fragment.account.getCutoffDate();		            
		            Calendar cutoffDateCdr = Calendar.getInstance();
		            cutoffDateCdr.setTime(cutoffDate);

		            Calendar tempSeparatorCdr = Calendar.getInstance();
		            tempSeparatorCdr.setTime(fragment.account.getCutoffDate());
		            // Setting HOUR to 12 less than its current value lets the lenient Calendar
		            // move back 12 hours. For example, a cutoff at 3 PM sets HOUR to -9, which
		            // gives 3 AM on the same day.
		            tempSeparatorCdr.set(Calendar.HOUR, cutoffDateCdr.get(Calendar.HOUR) - 12);

		            tempSeparator.date = tempSeparatorCdr.getTime();

		            // With message dates 10, 8 and 5 and a separator date of 7, the insertion
		            // point is 2. binarySearch returns -3, and -(-3) - 1 turns that back into 2.
		            syncSeparatorPosition = Arrays.binarySearch(messages.toArray(new MessageInfoHolder[] { }), tempSeparator,
							dateComparator);
					if (syncSeparatorPosition < 0) {
						syncSeparatorPosition = -syncSeparatorPosition - 1;
					}
	            }
	        }

	        super.notifyDataSetChanged();
	    }
	
	    @Override
	    public long getItemId(int position) {
	        try {
	            // The separator row has no holder, so its id is its position. A failure or any
	            // other null row gives -1.
	            final MessageInfoHolder holder = (MessageInfoHolder) getItem(position);
	            if (holder != null) {
	                return holder.message.getSize();
	            } else { // getItem(position) returns null because invalid position
	                int syncListItem = getSyncSeparatorPosition();
	                if (position == syncListItem) {
	                    return position;
	                }
	            }
	        } catch (Exception e) {
	            MLog.error(MLog.getTag(this), "getItemId(" + position + "): " + e.getMessage());
	        }
	        return -1;
	    }
	
	    @Override
	    public Object getItem(int position) {
	        // Indices after the separator move down by one. For example, with the separator at 2,
	        // list position 3 reads messages.get(2).
	        if (position == getSyncSeparatorPosition()) {
	            return null;
	        }
	        // if sync list item is shown then count item position down
	        if (shouldShowSyncSeparator() && position > getSyncSeparatorPosition()) {
	            position--;
	        }

	        try {
	            // A position past the end gives null instead of throwing.
	            return position < messages.size() ? messages.get(position) : null;
	        } catch (Exception e) {
	            MLog.error(MLog.getTag(this),
	                       "getItem(" + position + "), but folder.messages.size() = "
	                             + messages.size()
	                             + ": " + e.getMessage());
	        }
	        return null;
	    }
	
	    protected int getSyncSeparatorPosition() {
	    	// Returns noPosition whenever the separator is hidden, so comparisons against a list
	    	// position never match.
	    	return shouldShowSyncSeparator() ? syncSeparatorPosition : noPosition;
	    }
	
	    protected boolean shouldShowSyncSeparator() {
	        // The separator is shown only for an imap or eas store URI, when unread-first sorting
	        // is off, when its position is inside the list rather than past the last message, and
	        // when the sorting controller supports sync.
	        return (fragment.account != null &&
	                ((fragment.account.getStoreUri() != null && fragment.account.getStoreUri().startsWith("imap")) || (fragment.account.getStoreUri() != null && fragment.account.getStoreUri().startsWith("eas")))
	                && !fragment.sortUnreadFirst && syncSeparatorPosition != -1 && syncSeparatorPosition != messages.size() &&
	                fragment.sortingController.isSyncSupported());
	    }
	
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

	    	MLog.debug(" * MessageListFragment * ","POSITION = "+position);
	        View view;
	        if (position == getSyncSeparatorPosition()) {
	            // The separator view is inflated again on each call and never reuses convertView.
	            view = fragment.layoutInflater.inflate(R.layout.sync_stop_separator, parent, false); 
	            final TextView tv = (TextView) view.findViewById(R.id.stop_sync_divider_text);
	            if (tv != null) {
	            	tv.setText(fragment.account.isSynchronizeChangesInstantly() ? R.string.message_list_one_way_sync_divider : R.string.message_list_stop_sync_divider);
	            }
	        } else {
	        	MessageInfoHolder message = (MessageInfoHolder) getItem(position);
	        	
				MessageListItem itemView;
				// Only a recycled MessageListItem is reused. Any other convertView is ignored.
				if (convertView != null && convertView instanceof MessageListItem) {
					itemView = (MessageListItem) convertView;
					view = itemView;
				} else {
					itemView = (MessageListItem) fragment.layoutInflater.inflate(R.layout.message_list_item, null);
					view = itemView;
				}
				
				bindItemView(position, itemView, message);
				

	            int count = fragment.listView.getCount();
	            
	            // While a search is pending, one more page is requested once a syncing controller
	            // reaches a row in the last 10 of the list, or the row being synced. For example,
	            // with 50 rows, positions 41 to 49 trigger it. searchPending is cleared before the
	            // request, so only one request is sent.
	            if(fragment.searchPending) {
	            	for(MessagingController c : fragment.controllers) {
	    		        if(c.isSyncing() && (position > count - 10 || message.key.equals(c.getSyncingMessageUid()))) {
	    		            if(fragment.activityState.getMode() == MainActivityMode.FOLDER) {
	    		                if(fragment.searchPending && fragment.folderName != null) {
	    		                	fragment.searchPending = false;
	    		                	c.synchronizeFolder(fragment.folderName, fragment.activityListener, 60, c.getListenerToken(), fragment.sortUnreadFirst);
	    		                }
	    		            }
	    		        	else {
	    		                fragment.searchPending = false;
	    		                c.searchMessages(fragment.search, fragment.activityListener, 40 / fragment.controllers.size(), c.getListenerToken(), fragment.sortUnreadFirst);
	    		            }
	    		        }
	            	}
	            }
	        }

	        return view;
	    }
	    private void bindItemView(final int position, final MessageListItem view, final MessageInfoHolder message) {
	        view.setPosition(position);

	        view.setAdapter(this);
	        view.setTag(message);

	        boolean read = message.read;

	        view.selectionCheckbox.setVisibility(K9.isCheckboxVisible() ? View.VISIBLE : View.GONE);
	        view.from.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
	        view.subject.setTypeface(null, read ? Typeface.NORMAL : Typeface.BOLD);
	        view.from.setTextSize(TypedValue.COMPLEX_UNIT_DIP, K9.getFontSizes().getSenderSize());
	        view.subject.setTextSize(TypedValue.COMPLEX_UNIT_DIP, K9.getFontSizes().getSubjectSize());
	        view.preview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, K9.getFontSizes().getSubjectSize());
	        view.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, K9.getFontSizes().getDateSize());
	        int chipColor=message.message.getFolder().getAccount().getChipColor();
	        view.chip.setBackgroundColor(chipColor);
	        
		        Address[] recipienntFrom;
		        // In the account's sent folder the row shows the To recipients. Elsewhere it shows
		        // the senders, or null when there are none.
		        if(message.message.getFolder().getName().equals(message.message.getFolder().getAccount().getSentFolderName()))
		        {
		        	try {
						recipienntFrom = message.message.getRecipients(Message.RecipientType.TO);
					} catch (MessagingException e) {
						e.printStackTrace();
						recipienntFrom = null;
					}
		        } else
		        {
		        	if (message.message.getFrom().length > 0) {
		        		recipienntFrom = message.message.getFrom();
					} else {
						recipienntFrom = null;
					}
		        }
	        
		        // The checked state is written both to the item view and to the ListView, so they
		        // stay in step when a view is recycled.
		        final boolean checked = fragment.adapter.isItemChecked(position);
		        view.setItemChecked(checked);
		        fragment.listView.setItemChecked(position, checked);

		        view.selectionCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The position is read from the checkbox tag when the box is clicked. The
						// tag is reset on every bind, so a recycled view reports its current row.
						final int position = (Integer) buttonView.getTag();
						fragment.setMessagesSelected(Collections.singletonList((MessageInfoHolder) fragment.adapter.getItem(position)), isChecked);
					}
				});
		        view.selectionCheckbox.setTag(Integer.valueOf(position));
		        view.selectionCheckbox.setChecked(checked);
	        
	        friendlyNameLoader.loadFriendlyNames(fragment.getActivity(), view.from, recipienntFrom);
	        
	        if (read) {
		        view.setBackgroundDrawable(ThemeUtils.getThemeDrawable(fragment.getActivity(), theme, R.attr.msm_ml_selector_read));        	
	        } else {
	            view.setBackgroundDrawable(ThemeUtils.getThemeDrawable(fragment.getActivity(), theme, R.attr.msm_ml_selector_unread));
	        }
	
	       
	        final long msgTime = message.message.getReceivedDate().getTime();
	        String dateTime=DateUtils.getRelativeTimeSpanString(fragment.getActivity(), msgTime).toString();
	        
	        view.date.setText(dateTime);
			int previewLines  = K9.getPreviewLines();
			view.preview.setLines(previewLines);
	        
			//crypto
			boolean encrypted = message.message.isFlagSet(Flag.S_ENCRYPTED_SIGNED) || message.message.isFlagSet(Flag.S_SIGNED_ENCRYPTED_SIGNED);
	        StringBuilder messageStringSubject = new StringBuilder();
	        StringBuilder messageStringPreview = new StringBuilder();
	        if(encrypted){
	        	messageStringPreview.append(fragment.getString(R.string.general_preview_encrypted));
	        } else {
		        if (message.flagged) {
					messageStringSubject.append(Preferences.getPreferences(fragment.getActivity()).getFlaggedSymbol()+" ");
		        }
		        if (message.answered) {
					messageStringSubject.append(Preferences.getPreferences(fragment.getActivity()).getAnsweredSymbol()+" ");    
		        }
		        
		        // Non-encrypted rows must hold a LocalStore.LocalMessage. Otherwise this cast
		        // throws.
		        messageStringPreview.append(((LocalStore.LocalMessage) message.message).getPreview());
	        }
	        
	        String subject = message.message.getSubject().trim();
	        final String frSub = fragment.getResources().getString(R.string.general_no_subject);
	        messageStringSubject.append(!subject.isEmpty() ? subject : frSub);
	
	        view.subject.setText(messageStringSubject.toString());	        
	        view.preview.setText(messageStringPreview.toString().trim());

	        // The flags are tested in order, so a message carrying more than one crypto flag shows
	        // the first icon that matches.
	        if (message.message.isFlagSet(Flag.S_SIGNED)) {
        		view.cryptoLevel = MessageListItem$CryptoLvl.SIGNED;
        		
        		view.cryptoIcon.setVisibility(View.VISIBLE);
        		view.cryptoIcon.setImageDrawable(signedIcon);
        	} else if(message.message.isFlagSet(Flag.S_ENCRYPTED_SIGNED)) {
        		view.cryptoLevel = MessageListItem$CryptoLvl.ENCRYPTED;
        		view.cryptoIcon.setVisibility(View.VISIBLE);
        		view.cryptoIcon.setImageDrawable(encryptedIcon);
        	} else if(message.message.isFlagSet(Flag.S_SIGNED_ENCRYPTED_SIGNED)) {
        		view.cryptoLevel = MessageListItem$CryptoLvl.SIGNED_ENCRYPTED;
        		view.cryptoIcon.setVisibility(View.VISIBLE);
        		view.cryptoIcon.setImageDrawable(signedEncryptedIcon);
        	} else {
        		view.cryptoLevel = MessageListItem$CryptoLvl.NONE;
        		view.cryptoIcon.setVisibility(View.GONE);
        	}
			//crypto
        	
	        boolean showInternalDate = ((message.message.getInternalDate() != null) && (message.message.getInternalDate().getTime() > 0));
	        view.internalDateIndicator.setVisibility(showInternalDate ? View.VISIBLE : View.GONE);
	
	        boolean showAttachmentIcon = ((IMimeMessage) message.message).hasAttachments() && !encrypted;
	
	        view.attachmentIcon.setVisibility(showAttachmentIcon ? View.VISIBLE : View.GONE);
			
	        boolean flagged = message.flagged;
			// detach the listener so that setChecked() doesn't trigger it
			view.flagToggle.setOnCheckedChangeListener(null);
			// The toggle's state comes from flagged. A user toggle calls toggleFlagged.
			view.flagToggle.setChecked(flagged);
	
			view.flagToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					toggleFlagged(view);
				}
			});
	    }
	    
	    @Override
	    public boolean hasStableIds() {
	        // getItemId is not unique per message, so ids are not reported as stable.
	        return false;
	    }

	    /**
	     * The separator row, or a position with no holder, reports false.
	     */
	    public boolean isItemChecked(int position) {
	        final MessageInfoHolder holder = (MessageInfoHolder) fragment.adapter.getItem(position);
	        return  holder != null && holder.checked;
	    }
	    
	    /**
	     * Flips the row's checked state through the fragment, so the selection bookkeeping stays
	     * in one place.
	     */
	    public void toggleItemChecked(MessageListItem itemView) {
	        final MessageInfoHolder holder = (MessageInfoHolder) fragment.adapter.getItem(itemView.getPosition());
	        fragment.setMessagesSelected(Collections.singletonList(holder), !holder.checked);
	    }

	    public void toggleFlagged(MessageListItem view) {
	        final MessageInfoHolder message = (MessageInfoHolder) view.getTag();
	        fragment.toggleFlagged(message);	    	
	    }

	    /**
	     * Forgets the Exchange sync keys of the searched folders, so their next sync brings them
	     * whole from the server.
	     */
	    void clearEasTimestamp() {
	        // Non-Exchange accounts are skipped. If resetting one folder fails, the error is
	        // logged and the remaining folders are still reset. Each account is saved once, after
	        // all its folders.
	        for (Account account : searchedAccounts()) {
	            if (!account.supportsEas()) {
	                continue;
	            }
	            for (String folderName : fragment.search.getFolders()) {
	                try {
	                    account.resetFolderSyncKey(account.getLocalStore().getFolder(folderName).getRemoteName());
	                } catch (MessagingException e) {
	                    MLog.error(MLog.getTag(fragment), "Unable to reset the sync of " + folderName, e);
	                }
	            }
	            account.save(Preferences.getPreferences(K9.app));
	        }
	    }

	    /** Syncs each searched folder with its server and lists it again. */
	    void loadMessagesFromEachFolder() {
	        for (Account account : searchedAccounts()) {
	            MessagingController controller = K9.app.getController(account);
	            for (String folderName : fragment.search.getFolders()) {
	                // Runs with a result limit of 60 and listener token -1 for each folder of each
	                // searched account.
	                controller.synchronizeFolder(folderName, fragment.activityListener, 60, -1, fragment.sortUnreadFirst);
	            }
	        }
	    }

	    /**
	     * Gives the open account alone. Otherwise it gives the searchable accounts, leaving out
	     * any uuid that no longer resolves to an account.
	     */
	    private List<Account> searchedAccounts() {
	        if (fragment.account != null) {
	            return Collections.singletonList(fragment.account);
	        }
	        List<Account> accounts = new ArrayList<Account>();
	        for (String uuid : fragment.search.getSearchableAccountUuids(K9.app)) {
	            Account account = Preferences.getPreferences(K9.app).getAccount(uuid);
	            if (account != null) {
	                accounts.add(account);
	            }
	        }
	        return accounts;
	    }

	    public boolean hasListener() {
	        // True only while the fragment's batch action mode exists.
	        return fragment.batchActionMode != null;
	    }

}
