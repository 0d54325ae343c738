/*
 * Holds the settings of one message search: a tree of search conditions with a flat set of its
 * leaves, the account uuids and folder names it covers, and view flags such as threading and
 * calendar state. Conditions are built by repeated and/or calls, which grow the tree at its root,
 * or are replaced whole by setConditions or removeSearchCondition; each of these also updates the
 * leaf set so getLeafSet stays in step with the tree. An empty account set stands for all accounts
 * and is reported as the single entry "allAccounts", while a lone "all_messages" or
 * "unified_inbox" entry is expanded to real accounts by getSearchableAccountUuids. Instances
 * travel between activities as Parcels, and copy clones the condition tree and copies the
 * collections.
 */
package com.melletix.k9.search;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.calendar.CalendarState;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link SearchSpecification} implementation to wrap a message search.
 * This class also implements {@link Parcelable} to allow passing an
 * instance of this class to an {@link android.app.Activity} as part of an
 * {@link android.content.Intent}.
 */
public class LocalSearch implements SearchSpecification, Cloneable
{

    private String              name;
    private boolean             prefixed          = false;
    private boolean             matchAll          = false;
    /**
     * Read and written through isManualSearch/setManualSearch and the
     * getRemoteSearch/setRemoteSearch aliases.
     */
    private boolean             remoteSearch      = false;
    private boolean             localOnly         = false;
    private boolean             threaded          = false;
    private boolean             subscribedOnly    = false;
    /**
     * Parceled as its ordinal, which the Parcel constructor maps back through values().
     */
    private CalendarState       calendarState     = CalendarState.MONTH_VIEW;
    private String              senderFilter;
    private String              message;
    /**
     * Defaults to the moment of construction; copy and the Parcel constructor carry over the
     * original value instead.
     */
    private long                creationTime      = System.currentTimeMillis();
    private boolean             exactMatch        = false;
    private boolean             needsRefresh      = false;
    /**
     * Empty means every account, which getAccountUuids reports as "allAccounts". It may also hold
     * the pseudo uuids "all_messages" or "unified_inbox", which isAccountIntegrated treats as
     * covering every account.
     */
    private HashSet<String>     accountUuids      = new HashSet<String>();
    /**
     * Kept free of duplicates by addAllowedFolder; setSearchableFolders copies the given list as
     * it is.
     */
    private List<String>        folderNames       = new ArrayList<String>();
    /**
     * Root of the condition tree, or null while no condition has been added.
     */
    private ConditionsTreeNode  conditions        = null;
    /**
     * Leaves of the conditions tree, extended or rebuilt each time the tree changes, so callers
     * can read the conditions without walking the tree.
     */
    private HashSet<ConditionsTreeNode> conditionNodes  = new HashSet<ConditionsTreeNode>();

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Delegates to copy rather than Object.clone, so the result gets its own condition tree
        // and collections and no CloneNotSupportedException is raised.
        return copy();
    }

    public LocalSearch()
    {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change on one side must be
     * made on the other, or every later field reads the wrong bytes.
     */
    public LocalSearch(Parcel in)
    {
        name = in.readString();
        prefixed = in.readByte() == 1;
        matchAll = in.readByte() == 1;
        accountUuids.addAll(in.createStringArrayList());
        // The class loader of LocalSearch lets the Parcel resolve the ConditionsTreeNode class
        // while unmarshalling.
        conditions = in.readParcelable(LocalSearch.class.getClassLoader());
        folderNames.addAll(in.createStringArrayList());
        // The leaf set is not in the parcel; it is rebuilt from the restored tree, and is empty
        // when no tree was written.
        conditionNodes = (conditions == null ? new HashSet<ConditionsTreeNode>() : conditions.getLeafSet());
        remoteSearch = in.readByte() == 1;
        senderFilter = in.readString();
        localOnly = in.readByte() == 1;
        threaded = in.readByte() == 1;
        subscribedOnly = in.readByte() == 1;
        calendarState = CalendarState.values()[in.readInt()];
        creationTime = in.readLong();
    }

    public LocalSearch(String description)
    {
        name = description;
    }

    /**
     * Takes account uuids as one comma-separated string: "a,b,a" adds a and b once each because
     * accountUuids is a set, and null adds none. The leaf set is built from the given tree so it
     * matches from the start.
     */
    protected LocalSearch(String description, ConditionsTreeNode conditions, String accounts, boolean prefixed)
    {
        this(description);
        this.conditions = conditions;
        this.prefixed = prefixed;

        conditionNodes = new HashSet<ConditionsTreeNode>();
        if (this.conditions != null)
        {
            conditionNodes.addAll(this.conditions.getLeafSet());
        }

        if (accounts != null)
        {
            for (String accountUuid : accounts.split(","))
            {
                accountUuids.add(accountUuid);
            }
        }
    }

    /**
     * Clones the condition tree and passes null accounts to the constructor, then copies the
     * account set and folder list into new collections, so changes to the copy do not reach this
     * search. The constructor builds the copy's leaf set from the cloned tree rather than sharing
     * this one.
     */
    public LocalSearch copy()
    {

        ConditionsTreeNode tempConditions = (conditions == null ? null : conditions.cloneTree());

        LocalSearch search = new LocalSearch(name, tempConditions, null, prefixed);

        search.matchAll = matchAll;
        search.accountUuids = new HashSet<String>(accountUuids);
        search.folderNames = new ArrayList<String>(folderNames);
        search.threaded = threaded;
        search.subscribedOnly = subscribedOnly;
        search.calendarState = calendarState;
        search.creationTime = creationTime;
        search.remoteSearch = remoteSearch;
        search.localOnly = localOnly;
        search.senderFilter = senderFilter;

        return search;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void addAccountUuid(String accountUuid)
    {
        // The token "allAccounts" empties the set, which is how all accounts are stored;
        // getAccountUuids returns the same token for an empty set, so its output can be fed back
        // here. A null uuid throws NullPointerException from equals. Example: adding "x" then
        // "allAccounts" leaves the set empty.
        if (accountUuid.equals("allAccounts"))
        {
            accountUuids.clear();
        }
        else
        {
            accountUuids.add(accountUuid);
        }
    }

    public void addAccountUuids(String[] uuids)
    {
        for (String accountUuid : uuids)
        {
            addAccountUuid(accountUuid);
        }
    }

    public boolean removeAccountUuid(String accountUuid)
    {
        return accountUuids.remove(accountUuid);
    }

    public void clearAccountUuids()
    {
        accountUuids.clear();
    }

    public void and(Searchfield searchfield, String value, Attribute attribute)
    {
        // Builds a leaf from the three values and ANDs it in; the returned node is dropped.
        and(new SearchCondition(searchfield, attribute, value));
    }

    public ConditionsTreeNode and(SearchCondition condition)
    {
        // Holds the node that and(ConditionsTreeNode) yields; it stays null if that call throws,
        // since the exception is caught and not rethrown.
        ConditionsTreeNode node = null;
        try
        {
            node = and(new ConditionsTreeNode(condition));
        }
        catch (Exception e)
        {
        }

        return node;
    }

    /**
     * Registers the new node's leaves first, then makes it the root when the tree is empty.
     * Otherwise the root is replaced by the result of conditions.and(node), and that new root is
     * returned rather than the node passed in.
     */
    public ConditionsTreeNode and(ConditionsTreeNode node) throws Exception
    {
        conditionNodes.addAll(node.getLeafSet());

        if (conditions == null)
        {
            conditions = node;
        }
        else
        {
            conditions = conditions.and(node);
            node = conditions;
        }

        return node;
    }

    public ConditionsTreeNode or(SearchCondition condition)
    {
        ConditionsTreeNode node = null;
        try
        {
            node = or(new ConditionsTreeNode(condition));
        }
        catch (Exception e)
        {
        }

        return node;
    }

    /**
     * Same as the AND variant but joins with conditions.or; it returns the passed node for an
     * empty tree and the new root otherwise.
     */
    public ConditionsTreeNode or(ConditionsTreeNode node) throws Exception
    {
        conditionNodes.addAll(node.getLeafSet());

        if (conditions == null)
        {
            conditions = node;
        }
        else
        {
            conditions = conditions.or(node);
            node = conditions;
        }

        return node;

    }

    public void addAllowedFolder(String name)
    {
        // Adds a folder only when it is absent, so repeated calls keep a single entry.
        if (!folderNames.contains(name))
        {
            folderNames.add(name);
        }
    }

    public void setSearchableFolders(List<String> folderNames)
    {
        // Replaces the whole list; a null argument leaves it empty.
        this.folderNames.clear();
        if (folderNames != null)
            this.folderNames.addAll(folderNames);
    }

    /**
     * Return the list of searchable folders.
     *
     * @return List of searchable folders.
     */
    public List<String> getFolderNames()
    {
        // Returns the internal list itself, so a change the caller makes to it changes this
        // search.
        return folderNames;
    }

    public Set<ConditionsTreeNode> getLeafSet()
    {
        // Returns the live set, which later and/or calls keep extending.
        return conditionNodes;
    }

    public boolean matchAllConditions()
    {
        return matchAll;
    }

    public void setMatchAllConditions(boolean matchAll)
    {
        this.matchAll = matchAll;
    }

    public String[] getAccountUuids()
    {
        String[] uuids;
        // An empty set yields the one-element array {"allAccounts"}; otherwise the uuids come out
        // in the set's iteration order, which HashSet does not define.
        if (accountUuids.size() == 0)
        {
            uuids = new String[]
            {
                "allAccounts"
            };
        }
        else
        {
            uuids = new String[accountUuids.size()];
            accountUuids.toArray(uuids);
        }
        return uuids;
    }

    public ConditionsTreeNode getConditions()
    {
        return conditions;
    }

    public boolean isManualSearch()
    {
        return remoteSearch;
    }

    public void setManualSearch(boolean isManualSearch)
    {
        this.remoteSearch = isManualSearch;
    }

    /** The text the search was started with; a refresh of the shown folder clears it. */
    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getSenderFilter()
    {
        return senderFilter;
    }

    public void setSenderFilter(String senderFilter)
    {
        this.senderFilter = senderFilter;
    }

    public Boolean isAccountIntegrated(String accountUuid)
    {

        // A pseudo uuid "all_messages" or "unified_inbox" anywhere in the set makes every uuid
        // count as integrated. Otherwise this is a plain membership test, so an empty set gives
        // false for every uuid.
        if (accountUuids.contains("all_messages") || accountUuids.contains("unified_inbox"))
        {
            return true;
        }
        else
        {
            return accountUuids.contains(accountUuid);
        }
    }

    public void setConditions(ConditionsTreeNode conditions)
    {
        this.conditions = conditions;
        // The leaf set is taken from the new tree, or emptied for null, so no leaves of the old
        // tree remain.
        conditionNodes = (conditions == null ? new HashSet<ConditionsTreeNode>() : conditions.getLeafSet());
    }

    public String[] getSearchableAccountUuids(Context context)
    {
        Account[] accounts = Preferences.getPreferences(context).getAccounts();
		
		// Without an active trial or an Exchange unlock, accounts that support EAS are dropped
		// from the configured accounts before any are used.
		ExchangeTrialHandler egHandler = ExchangeTrialHandler.getInstance();
		//Skip accounts with EAS protocol if user doesn't have an active trial
		//and didn't unlock Exchange
		if(!egHandler.isTrialActive() && !egHandler.isExchangeUnlocked()) {
			ArrayList<Account> newAccList = new ArrayList<Account>();
			for(int i = 0; i < accounts.length; i++) {
				if(!accounts[i].supportsEas()) {
					newAccList.add(accounts[i]);
				}
			}
			
			accounts = newAccList.toArray(new Account[newAccList.size()]);
		}

        String[] uuids;
        // Only a set of exactly one entry that is a pseudo uuid expands to the filtered accounts.
        // Example: {"unified_inbox"} with three accounts, one of them EAS, and no trial or unlock
        // yields the other two uuids. Any other set, including an empty one, is returned as
        // stored, without the EAS filter.
        if (accountUuids.size() == 1 && (isAccountIntegrated("all_messages") == true || isAccountIntegrated("unified_inbox") == true))
        {
            uuids = new String[accounts.length];
            for (int i = 0; i < accounts.length; i++)
            {
                uuids[i] = accounts[i].getUuid();
            }
        }
        else
        {
            uuids = new String[accountUuids.size()];
            accountUuids.toArray(uuids);
        }

        return uuids;
    }

    public void clearFolderNames()
    {
        folderNames.clear();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Writes in the order the Parcel constructor reads. The sets are copied to lists because
        // writeStringList takes a List, and the enum is written as its ordinal.
        dest.writeString(name);
        dest.writeByte((byte)(prefixed ? 1 : 0));
        dest.writeByte((byte)(matchAll ? 1 : 0));
        dest.writeStringList(new ArrayList<String>(accountUuids));
        dest.writeParcelable(conditions, flags);
        dest.writeStringList(new ArrayList<String>(folderNames));
        dest.writeByte((byte)(remoteSearch ? 1 : 0));
        dest.writeString(senderFilter);
        dest.writeByte((byte)(localOnly ? 1 : 0));
        dest.writeByte((byte)(threaded ? 1 : 0));
        dest.writeByte((byte)(subscribedOnly ? 1 : 0));
        dest.writeInt(calendarState.ordinal());
        dest.writeLong(creationTime);
    }

    /**
     * Lets Android rebuild instances from a Parcel, for example when a LocalSearch is put in a
     * Bundle or Intent.
     */
    public static final Parcelable.Creator<LocalSearch> CREATOR = new Parcelable.Creator<LocalSearch>()
    {
        @Override
        public LocalSearch createFromParcel(Parcel in)
        {
            return new LocalSearch(in);
        }

        @Override
        public LocalSearch[] newArray(int size)
        {
            return new LocalSearch[size];
        }
    };

    public boolean isLocalOnly()
    {
        return localOnly;
    }

    public void setLocalOnly(boolean localOnly)
    {
        this.localOnly = localOnly;
    }

    /**
     * Returns true once the set names at least one account that supports EAS and one that does
     * not. Each uuid is looked up among the available accounts: pseudo or unknown uuids match none
     * and are ignored, and an empty set gives false. Example: for {IMAP account, EAS account}, the
     * first sets hasNoExchange and the second returns true.
     */
    public boolean hasExchangeAndNonExchangeAccounts()
    {
        boolean hasExchange = false;
        boolean hasNoExchange = false;
        for (String accUuid : accountUuids)
        {
            // The available accounts are fetched again for each uuid in the set.
            Account[] accounts = Preferences.getPreferences(K9.app).getAvailableAccounts();
            for (Account acc : accounts)
            {
                if (!accUuid.equals(acc.getUuid())) continue;
                if (!acc.supportsEas())
                {
                    if (hasExchange) return true;
                    hasNoExchange = true;
                }
                else if (acc.supportsEas())
                {
                    if (hasNoExchange) return true;
                    hasExchange = true;
                }
            }
            if (hasExchange && hasNoExchange) return true;
        }

        return false;
    }

	/**
	 * @return the isThreaded
	 */
	public boolean isThreaded()
	{
		return threaded;
	}

	/**
	 * @param isThreaded the isThreaded to set
	 */
	public void setThreaded(boolean isThreaded)
	{
		this.threaded = isThreaded;
	}

	/**
	 * @return the subscribedOnly
	 */
	public boolean isSubscribedOnly()
	{
		return subscribedOnly;
	}

	/**
	 * @param subscribedOnly the subscribedOnly to set
	 */
	public void setSubscribedOnly(boolean subscribedOnly)
	{
		this.subscribedOnly = subscribedOnly;
	}

	public CalendarState getCalendarState() {
		return calendarState;
	}

	public void setCalendarState(CalendarState calendarState) {
		this.calendarState = calendarState;
	}
	
	public long getCreationTime() {
		return creationTime;
	}

	public void setCreationTime(long creationTime) {
		this.creationTime = creationTime;
	}
	
	public boolean isExactMatch() {
		return exactMatch;
	}

	public void setExactMatch(boolean exactMatch) {
		this.exactMatch = exactMatch;
	}
	
	public boolean needsRefresh() {
	    return needsRefresh;
	}
	
	public void setNeedsRefresh(boolean needsRefresh) {
	    this.needsRefresh = needsRefresh;
	}
	// The names the callers use for the members above.

	public void addAccount(String accountUuid) {
		addAccountUuid(accountUuid);
	}

	public void addAccounts(String[] accountUuids) {
		addAccountUuids(accountUuids);
	}

	public String[] getAccounts() {
		return getAccountUuids();
	}

	/** True when no account was added, i.e. every account is searched. */
	public boolean searchesAllAccounts() {
		return accountUuids.isEmpty();
	}

	public boolean hasMixedAccounts() {
		return hasExchangeAndNonExchangeAccounts();
	}

	public void addFolder(String name) {
		addAllowedFolder(name);
	}

	public List<String> getFolders() {
		return getFolderNames();
	}

	public void setFolders(List<String> folderNames) {
		setSearchableFolders(folderNames);
	}

	public void clearFolders() {
		clearFolderNames();
	}

	public Set<ConditionsTreeNode> getConditionNodes() {
		return getLeafSet();
	}

	public boolean getMatchAll() {
		return matchAllConditions();
	}

	public void setMatchAll(boolean matchAll) {
		setMatchAllConditions(matchAll);
	}

	public boolean getRemoteSearch() {
		return isManualSearch();
	}

	public void setRemoteSearch(boolean remoteSearch) {
		setManualSearch(remoteSearch);
	}

	public boolean getLocalOnly() {
		return isLocalOnly();
	}

	public boolean getThreaded() {
		return isThreaded();
	}

	public boolean getSubscribedOnly() {
		return isSubscribedOnly();
	}

	public boolean getExactMatch() {
		return isExactMatch();
	}

	public boolean getNeedsRefresh() {
		return needsRefresh();
	}

	/** Takes the condition out of the conditions; its sibling takes the place of their join. */
	public void removeSearchCondition(SearchCondition condition) {
		conditions = without(conditions, condition);
		// The leaf set is rebuilt from the pruned tree, or emptied when nothing is left.
		conditionNodes = conditions == null ? new HashSet<ConditionsTreeNode>() : conditions.getLeafSet();
	}

	/**
	 * Returns the pruned subtree, or null when every leaf under it was removed. A leaf is dropped
	 * when its condition is the same instance as the argument, compared with == and not equals,
	 * and every leaf holding that instance goes. Example: removing B from AND(A, OR(B, C)) turns
	 * OR(B, C) into C, and the root is rebuilt as A.and(C).
	 */
	private static ConditionsTreeNode without(ConditionsTreeNode node, SearchCondition condition) {
		if (node == null || (node.left == null && node.right == null)) {
			return node == null || node.condition == condition ? null : node;
		}
		ConditionsTreeNode left = without(node.left, condition);
		ConditionsTreeNode right = without(node.right, condition);
		if (left == null || right == null) {
			return left == null ? right : left;
		}
		// When neither side changed, the original node is returned, so untouched subtrees keep
		// their identity and are not rebuilt.
		if (left == node.left && right == node.right) {
			return node;
		}
		// Only a changed pair is joined again, using the operator of the node it replaces.
		return node.operator == ConditionsTreeNode.Operator.OR ? left.or(right) : left.and(right);
	}
}
