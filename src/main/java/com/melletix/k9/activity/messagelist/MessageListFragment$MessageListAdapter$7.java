/*
 * Orders message holders newest first by date. Null holders, and then holders with null dates,
 * sort after all others.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.activity.MessageInfoHolder;

import java.util.Comparator;

class MessageListFragment$MessageListAdapter$7 implements Comparator {
    final MessageListFragment$MessageListAdapter adapter;

    MessageListFragment$MessageListAdapter$7(MessageListFragment$MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public int compare(Object object1, Object object2) {
        return this.compareHolders((MessageInfoHolder) object1, (MessageInfoHolder) object2);
    }

    public int compareHolders(MessageInfoHolder holder1, MessageInfoHolder holder2) {

        if (holder1 == null && holder2 == null)
            return 0;
        else if (holder1 == null)
            return 1;
        else if (holder2 == null)
            return -1;

        // Two holders with null dates compare equal, so their relative order is left to the sort.
        if (holder1.date == null && holder2.date == null)
            return 0;
        else if (holder1.date == null)
            return 1;
        else if (holder2.date == null)
            return -1;

        // Negating compareTo reverses ascending order. Example: if holder1 is later, compareTo
        // gives a positive value, the result is negative, and holder1 sorts first.
        return holder1.date.compareTo(holder2.date) * -1;
    }
}
