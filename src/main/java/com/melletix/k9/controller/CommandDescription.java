package com.melletix.k9.controller;

import java.util.Collection;

/**
 * Names a queued command: what it does, what it works on ("uuid/folder") and, for commands that
 * carry data, the items. Its text tells one command from another in the queue and in the log.
 */
public class CommandDescription {

    private final String name;
    private final String extras;
    private final Collection<?> items;

    public CommandDescription(String name, String extras) {
        this(name, extras, null);
    }

    public CommandDescription(String name, String extras, Collection<?> items) {
        this.name = name;
        this.extras = extras;
        this.items = items;
    }

    @Override
    public String toString() {
        return name + ":" + extras + (items == null ? "" : ":" + items);
    }
}
