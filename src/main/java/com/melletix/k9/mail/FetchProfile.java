package com.melletix.k9.mail;

import java.util.ArrayList;

/**
 * What a fetch should bring of each message.
 */
public class FetchProfile extends ArrayList<FetchProfile.Item> {
    private static final long serialVersionUID = 1L;

    public enum Item {
        BODY
    }
}
