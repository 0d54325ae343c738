/*
 * Bundles an account, a search query, a message and a search flag with the owning fragment. All
 * are set once in the constructor, and only the fragment reference is final.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.Account;
import com.melletix.k9.mail.IMessage;

class MessageListFragment$MessageAccountFolderIsSearchHolder {
    final MessageListFragment fragment;
    Account account;
    String query;
    IMessage message;
    boolean isSearch;

    MessageListFragment$MessageAccountFolderIsSearchHolder(MessageListFragment fragment, Account account, String query, IMessage message, boolean isSearch) {
        this.fragment = fragment;
        this.account = account;
        this.query = query;
        this.message = message;
        this.isSearch = isSearch;
    }
}
