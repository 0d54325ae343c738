package com.melletix.k9.controller;

import com.melletix.k9.controller.AbstractController.ControllerType;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A queued piece of work of a command manager: the runnable, the listener told about it and the
 * text of its description (kept in accountUuid).
 */
public class Command {

    private static final AtomicInteger sequencer = new AtomicInteger();

    public Runnable runnable;
    public ActionsListener listener;
    public String accountUuid;
    public boolean highPriority;
    public ControllerType controllerType;
    public final int sequence = sequencer.incrementAndGet();

    /**
     * Commands with the same description for the same listener and controller do the same work.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Command)) {
            return false;
        }
        Command other = (Command) o;
        return same(accountUuid, other.accountUuid) && listener == other.listener
                && controllerType == other.controllerType;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        return accountUuid == null ? 0 : accountUuid.hashCode();
    }
}
