package com.melletix.k9.controller;

import java.util.List;

/**
 * What a queued command does and on what (account, folder): two commands with the same
 * description do the same work.
 */
public class CommandDescription {
    private final String command;
    private final String target;
    private final List<?> arguments;

    public CommandDescription(String command, String target) {
        this(command, target, null);
    }

    /**
     * A command on the given items: it is the same work only for the same items.
     */
    public CommandDescription(String command, String target, List<?> arguments) {
        this.command = command;
        this.target = target;
        this.arguments = arguments;
    }

    @Override
    public String toString() {
        return command + ": " + target + (arguments != null ? " " + arguments : "");
    }
}
