/*
 * Orders messages newest first, with undated messages placed after dated ones.
 */
package com.melletix.k9.controller;

import com.melletix.k9.mail.Message;

import java.util.Comparator;

public class MessageDateComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        Message msg1 = (Message) o1;
        Message msg2 = (Message) o2;
        return compareByDate(msg1, msg2);
    }

    public int compareByDate(Message msg1, Message msg2) {
        int ret = 0;

        // The comparison is reversed: if msg1 is older, msg2's date compares greater, the result
        // is positive and msg1 sorts later. Two null dates give 0, and any exception leaves ret at
        // 0.
        try {
            ret = msg1.getDate() == null
                          ? (msg2.getDate() == null ? 0 : 1)
                          : (msg2.getDate() == null ? -1 : msg2.getDate().compareTo(msg1.getDate()));
        }
        catch (Exception e) {
        }

        return ret;
    }
}
