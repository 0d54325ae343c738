package com.melletix.k9.mail;

import java.util.List;

/**
 * Keeps a connection to the server that reports changes in the named folders as they happen.
 */
public interface Pusher {
    /**
     * Starts pushing the given mail, contacts, calendar, notes and tasks folders.
     */
    void start(List<String> mailFolders, List<String> contactsFolders, List<String> calendarFolders,
               List<String> notesFolders, List<String> tasksFolders);

    void stop();
}
