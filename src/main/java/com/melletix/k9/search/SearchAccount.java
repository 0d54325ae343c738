/*
 * Wraps a LocalSearch as an account-like entry with a uuid, a display name and a description. One
 * factory builds the all-messages search with a single SEARCHABLE equals "1" condition. The other
 * builds the unified inbox search, optionally narrowed by one extra condition. Each is keyed to
 * its pseudo uuid. getSearch hands out copies, so callers can add conditions or folders without
 * changing the stored search.
 */
package com.melletix.k9.search;

import android.content.Context;

import com.melletix.k9.BaseAccount;

import pl.meldetro.securemail.R;

/**
 * Pseudo-account backed by a LocalSearch. getUuid returns the pseudo uuid ("all_messages"
 * or "unified_inbox") that LocalSearch treats as covering every account.
 */
public class SearchAccount implements BaseAccount
{
    private String uuid;
    private LocalSearch search;
    private String description;
    private String name;

    public static SearchAccount createAllMessagesAccount(Context context)
    {
        String name = context.getString(R.string.search_all_messages_title);
        LocalSearch search = new LocalSearch(name);
        search.addAccountUuid("all_messages");
        // The only condition of this search; matching all conditions is then switched off.
        search.and(SearchSpecification.Searchfield.SEARCHABLE, "1", SearchSpecification.Attribute.EQUALS);
        search.setMatchAllConditions(false);
        search.setName(context.getString(R.string.search_all_messages_title));
        return new SearchAccount("all_messages", search, name, context.getString(R.string.search_all_messages_detail));
    }

    public static SearchAccount createUnifiedInbox(Context context)
    {
        return createFilteredInbox(context,
                                   null,
                                   null);
    }

    public static SearchAccount createFilteredInbox(Context context,
            SearchSpecification.SearchCondition searchCondition, String name)
    {
        String defaultName = context.getString(R.string.integrated_inbox_title);
        LocalSearch search = new LocalSearch(defaultName);
        search.addAccountUuid("unified_inbox");
        search.setMatchAllConditions(false);
        // With a name, the search is titled "name: " followed by the inbox title, while the
        // returned account keeps the plain title as its name.
        search.setName((name != null ? (name + ": ") : "")
                                                         + context.getString(R.string.integrated_inbox_title));
        // A null condition leaves the search with no conditions at all.
        if (searchCondition != null)
        {
            search.and(searchCondition);
        }
        return new SearchAccount("unified_inbox", search, defaultName, context.getString(R.string.integrated_inbox_detail));
    }

    public SearchAccount(String uuid, LocalSearch search, String name, String description) throws IllegalArgumentException
    {
        // A null search is rejected here, since getSearch copies it on every call.
        if (search == null)
        {
            throw new IllegalArgumentException("Provided LocalSearch was null");
        }
        this.uuid = uuid;
        this.search = search;
        this.name = name;
        this.description = description;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public LocalSearch getSearch()
    {
        // Each call returns a new copy, so the caller's changes never reach the stored search, and
        // two calls give separate objects.
        return search.copy();
    }

    @Override
    public String getUuid()
    {
        return uuid;
    }
}
