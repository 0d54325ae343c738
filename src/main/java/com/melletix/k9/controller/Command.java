package com.melletix.k9.controller;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A unit of work in a CommandManager's queue. Foreground commands come out before background
 * ones, and commands of the same priority in the order they were queued.
 */
public class Command implements Comparable<Command> {
    private static final AtomicInteger sequencing = new AtomicInteger(0);

    public Runnable runnable;
    public ActionsListener listener;
    /** The command's description (see CommandManager.putCommand). */
    public String description;
    public boolean highPriority;
    public AbstractController.ControllerType controllerType;
    public final int sequence = sequencing.getAndIncrement();

    @Override
    public int compareTo(Command other) {
        if (other.highPriority != highPriority) {
            return highPriority ? -1 : 1;
        }
        return sequence < other.sequence ? -1 : (sequence == other.sequence ? 0 : 1);
    }

    /**
     * Commands are equal when they describe the same work for the same controller and tell the
     * same listener.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Command)) {
            return false;
        }
        Command other = (Command) o;
        return description != null && description.equals(other.description)
                && controllerType == other.controllerType && listener == other.listener;
    }

    @Override
    public int hashCode() {
        return description == null ? 0 : description.hashCode();
    }
}
