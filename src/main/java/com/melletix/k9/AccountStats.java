package com.melletix.k9;

import java.io.Serializable;

/**
 * Message counts of an account, as shown beside it.
 */
public class AccountStats implements Serializable {
    private static final long serialVersionUID = 1L;

    public int unreadMessageCount = 0;
    public int flaggedMessageCount = 0;
}
