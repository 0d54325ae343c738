/*
 * Holds the main activity's view state (a mode, the LocalSearch it came from and an optional
 * message reference) and writes it to and reads it from a Parcel. fromIntent builds a search from
 * an Intent and passes it to fromSearch, which derives the mode with MainActivityMode.match. The
 * helper queries resolve the search's single account and folder through Preferences and the
 * account's local store.
 */
package com.melletix.k9.activity.messagelist;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.helper.MessageHelper;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SearchSpecification;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.Searchfield;

public class MainActivityState  implements Parcelable {

    private MainActivityMode mode;

    private LocalSearch search;

    private MessageReference messageReference;

    MainActivityState() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them: mode, then search, then message
     * reference.
     */
    public MainActivityState(Parcel in) {
        this.mode = (MainActivityMode) in.readSerializable();
        this.search = in.readParcelable(LocalSearch.class.getClassLoader());
        this.messageReference = in.readParcelable(MessageReference.class.getClassLoader());
    }

    public MessageReference getMessageReference() {
        return messageReference;
    }

    public void setMessageReference(MessageReference messageReference) {
        this.messageReference = messageReference;
    }

    /**
     * The mode is computed once here; later changes to the search do not update it.
     */
    public static MainActivityState fromSearch(LocalSearch search) {
        MainActivityState state = new MainActivityState();

        state.search = search;
        state.mode = MainActivityMode.match(search);

        return state;
    }

    /**
     * A search action carrying a query takes the search from APP_DATA, or from the bundle nested
     * under "search_bundle_workaround" if present. Otherwise the search comes from the extras, and
     * if neither source supplies one a default search is built.
     */
    public static MainActivityState fromIntent(Intent intent) {
        LocalSearch search = null;

        if (Intent.ACTION_SEARCH.equals(intent.getAction()) && intent.getStringExtra(SearchManager.QUERY) != null) {
            Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
            if (appData != null) {
                Bundle workaround = appData.getBundle("search_bundle_workaround");
                if(workaround != null) {
                    appData = workaround;
                }

                // Get the "real" search that was performed
                search = appData.getParcelable("search");
                // When the stored search has no sender filter, the query becomes that filter and
                // is also ORed in as a CONTAINS condition on subject, contents, sender, To, Cc and
                // Bcc.
                if (search.getSenderFilter() == null) {
                    // Use the query string as a general search string.
                    String query = intent.getStringExtra(SearchManager.QUERY);

                    search.setSenderFilter(query);
                    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.SUBJECT,
                            SearchSpecification.Attribute.CONTAINS, query));
                    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.MESSAGE_CONTENTS,
                            SearchSpecification.Attribute.CONTAINS, query));
                    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.SENDER,
                            SearchSpecification.Attribute.CONTAINS, query));
                    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.TO,
                            SearchSpecification.Attribute.CONTAINS, query));
                    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.CC,
                            SearchSpecification.Attribute.CONTAINS, query));
                    search.or(new SearchSpecification.SearchCondition(SearchSpecification.Searchfield.BCC,
                            SearchSpecification.Attribute.CONTAINS, query));
                }
            }
        }

        if(search == null) {
            Bundle extras = intent.getExtras();
            // The direct "search" key is preferred over the nested workaround bundle when both are
            // present.
            if (extras != null &&
                    (extras.containsKey("search") || extras.containsKey("search_bundle_workaround"))) {
                if (extras.containsKey("search")) {
                    search = extras.getParcelable("search");
                } else {
                    search = extras.getBundle("search_bundle_workaround").getParcelable("search");
                }
            } else {
                // create empty search
                search = new LocalSearch();
                // In single-account mode only the default account is added, with no folder.
                // Otherwise the first account's auto-expand folder is used, or its inbox when that
                // is null, so the default search names one account and one folder.
                if (K9.isSingleAccountMode()) {
                    search.addAccount(Preferences.getInstance(K9.app).getDefaultAccount().getUuid());
                } else {
                    Account account = Preferences.getInstance(K9.app).getFirstAccount();
                    search.addAccount(account.getUuid());
                    if (account.getAutoExpandFolderName() != null) {
                        search.addFolder(account.getAutoExpandFolderName());
                    } else {
                        search.addFolder(account.getInboxFolderName());
                    }
                }
            }
        }

        return fromSearch(search);
    }

    /**
     * True in single-account mode when the mode is UNIFIED_INBOX, or when the search's one account
     * is the default account and isFolderView holds.
     */
    public boolean isUnifiedInboxView() {
        return  (K9.isSingleAccountMode() && getMode() == MainActivityMode.UNIFIED_INBOX)||
                ((getAccount() != null) &&
                        Preferences.getInstance(K9.app).getDefaultAccount().equals(getAccount()) &&
                        isFolderView());
    }

    public boolean isFolderView() {
        // The null and mode checks short-circuit before get(0), and FOLDER mode is only chosen
        // when there is exactly one folder.
        return  (getAccount() != null) &&
                MainActivityMode.FOLDER.equals(getMode()) &&
                search.getFolders().get(0).equals(getAccount().getInboxFolderName());
    }

    /**
     * Returns null unless the search names exactly one account uuid.
     */
    protected Account getAccount() {
        Account account = null;
        if (search.getAccounts().length == 1) {
           account = Preferences.getInstance(K9.app).getAccountByUuid(search.getAccounts()[0]);
        }

        return account;
    }

    /**
     * Returns null unless one account resolves and exactly one folder is named; a
     * MessagingException from the store becomes an IllegalStateException.
     */
    protected AbstractLocalFolder getLocalFolder() {
        AbstractLocalMessageFolder localFolder = null;
        Account account = getAccount();

        if (account != null && search.getFolders().size() == 1) {
            try {
                localFolder = account.getLocalStore().getFolder(search.getFolders().get(0));
            } catch (MessagingException e) {
                throw new IllegalStateException("Failed to get local store for account: " + e);
            }
        }
        return localFolder;
    }

    public MainActivityMode getMode() {
        return mode;
    }

    public LocalSearch getSearch() {
        return search;
    }

    /**
     * Null when no message is referenced or the referenced message cannot be retrieved.
     */
    public MessageInfoHolder getMessageInfoHolder() {
        MessageInfoHolder holder = null;

        if (messageReference != null) {
            IMessage mMessage = messageReference.retrieveMessage(K9.app);
            if (mMessage != null) {
                holder = MessageHelper.getInstance(K9.app).toInfoHolder(mMessage);
            }
        }

        return holder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor; changing one without the other
        // corrupts restored state.
        dest.writeSerializable(mode);
        dest.writeParcelable(search, 0);
        dest.writeParcelable(messageReference, 0);
    }

    public static final Creator<MainActivityState> CREATOR = new Creator() {
        public MainActivityState createFromParcel(Parcel in) {
            return new MainActivityState(in);
        }

        // Fills the array with empty states whose fields are all null, instead of leaving null
        // slots.
        public MainActivityState[] newArray(int size) {
            MainActivityState[] arr = new MainActivityState[size];
            for (int i = 0; i < size; i++) {
                arr[i] = new MainActivityState();
            }

            return arr;
        }
    };
}
