package com.melletix.k9.activity.exchange.calendar;

import com.melletix.k9.activity.exchange.form.IMultichoiceable;

import java.io.Serializable;

/**
 * A day of the week in the recurrence picker: its id is the day's bit in the recurrence day mask,
 * and its name is what the list shows.
 */
public class WeekDay implements IMultichoiceable, Serializable {

    private final int id;
    private final String name;

    public WeekDay(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
