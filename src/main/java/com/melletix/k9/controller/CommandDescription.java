package com.melletix.k9.controller;

/**
 * What a queued command does and on what (account, folder): two commands with the same
 * description do the same work.
 */
public class CommandDescription {
    private final String command;
    private final String target;

    public CommandDescription(String command, String target) {
        this.command = command;
        this.target = target;
    }

    @Override
    public String toString() {
        return command + ": " + target;
    }
}
