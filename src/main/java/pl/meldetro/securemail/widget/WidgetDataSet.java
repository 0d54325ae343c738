/*
 * Holds a widget configuration, the account it was built for and an ordered list of entries added
 * one at a time and read back by position. getItem throws IndexOutOfBoundsException outside 0 to
 * getItemCount() - 1.
 */
package pl.meldetro.securemail.widget;

import com.melletix.k9.Account;

import java.util.ArrayList;
import java.util.List;

class WidgetDataSet {
    final WidgetConfiguration configuration;
    private List<WidgetEntry> items;
    private Account account;

    public WidgetDataSet(WidgetConfiguration configuration, Account account) {
        this.configuration = configuration;
        this.items = new ArrayList<WidgetEntry>();
        this.account = account;
    }

    public void addItem(WidgetEntry item) {
        items.add(item);
    }

    public WidgetEntry getItem(int position) {
        return items.get(position);
    }

    public int getItemCount() {
        return items.size();
    }

    public Account getAccount() {
        return account;
    }
}
