/*
 * Orders messages by received date, newest first, by comparing the second argument's date with the
 * first's; non-IMessage arguments throw ClassCastException.
 */
package pl.meldetro.securemail.widget;

import com.melletix.k9.mail.IMessage;

import java.util.Comparator;

class MessageDateComparator implements Comparator {
    @Override
    public int compare(Object o1, Object o2) {
        return compareByDate((IMessage)o1, (IMessage)o2);
    }

    public int compareByDate(IMessage m1, IMessage m2) {
        return m2.getReceivedDate().compareTo(m1.getReceivedDate());
    }
}
