/*
 * Enumerates the views the main activity can show and derives one from a LocalSearch. match checks
 * the search's boolean flags first, then the numbers of accounts, folders and condition nodes, and
 * falls back to SEARCH when nothing more specific fits.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.search.ConditionsTreeNode;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SearchSpecification;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.Searchfield;

public enum MainActivityMode {
    UNIFIED_INBOX,
    ALL_MESSAGES,
    SEARCH,
    ACCOUNT_UNREAD,
    ACCOUNT_FLAGGED,
    FOLDER_UNREAD,
    FOLDER_FLAGGED,
    FOLDER,
    CONTACTS,
    CALENDAR,
    NOTES,
    TASKS;

    /**
     * Pseudo account id that marks a search as the unified inbox; match compares the search's
     * single account entry against it.
     */
    public static final String UNIFIED_INBOX_UUID = "unified_inbox";

    /**
     * Try to pick correct mode from search conditions
     */
    public static MainActivityMode match(LocalSearch search) {
        // A null search is rejected with an exception rather than mapped to a mode.
        if (search == null) {
            throw new IllegalStateException("Cannot match null search!");
        }


        // These flag checks come before every count check, in this order, so a threaded search is
        // CONTACTS whatever its accounts, folders or conditions.
        if (search.getThreaded()) {
            return CONTACTS;
        } else if(search.getSubscribedOnly()) {
            return CALENDAR;
        } else if(search.getExactMatch()) {
            return NOTES;
        } else if(search.getNeedsRefresh()) {
            return TASKS;
        } else if (search.getExactMatch()) {
            return NOTES;
        }

        int accountCount = search.getAccounts().length;
        int folderCount = search.getFolders().size();
        int conditionCount = search.getConditionNodes().size();

        // Example: accounts {"unified_inbox"} returns UNIFIED_INBOX here even if folders or
        // conditions are also present.
        if (accountCount == 1 && UNIFIED_INBOX_UUID.equals(search.getAccounts()[0])) {
            return UNIFIED_INBOX;
        }

        // One account, one folder and no conditions is a plain folder view.
        if (accountCount == 1 && folderCount == 1 && conditionCount == 0) {
            return FOLDER;
        }

        if (accountCount == 1 && conditionCount == 1) {
            // With exactly one condition the loop body runs once, so that first node alone decides
            // between flagged, unread and generic search.
            for (ConditionsTreeNode node : search.getConditionNodes()) {
                if (node.condition.field == SearchSpecification.Searchfield.FLAGGED &&
                        node.condition.attribute == SearchSpecification.Attribute.CONTAINS &&
                        node.condition.value.equals("FLAGGED")) {
                    // Flagged with zero or several folders counts as account-wide, and exactly one
                    // folder makes it folder-scoped; example: one account, two folders, FLAGGED
                    // CONTAINS "FLAGGED" gives ACCOUNT_FLAGGED.
                    if (folderCount == 0 || folderCount > 1) {
                        return ACCOUNT_FLAGGED;
                    } else {
                        return FOLDER_FLAGGED;
                    }
                } else if (node.condition.field == SearchSpecification.Searchfield.READ &&
                        node.condition.attribute == SearchSpecification.Attribute.NOT_CONTAINS &&
                        node.condition.value.equals("SEEN")) {
                    // Unlike the flagged case, any folder count above zero gives the folder-scoped
                    // unread mode.
                    if (folderCount == 0) {
                        return ACCOUNT_UNREAD;
                    } else {
                        return FOLDER_UNREAD;
                    }
                }

                return SEARCH;
            }
        }

        // Reached only with one account and neither folders nor conditions; the special
        // "all_messages" id selects ALL_MESSAGES.
        if (accountCount == 1 && folderCount == 0 && conditionCount == 0) {
            if (search.getAccounts()[0].equals("all_messages")) {
                return ALL_MESSAGES;
            } else if (search.getAccounts()[0].equals(UNIFIED_INBOX_UUID)) {
                return UNIFIED_INBOX;
            }
        }

        return SEARCH;
    }
}
