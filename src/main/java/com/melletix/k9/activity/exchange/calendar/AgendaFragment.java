package com.melletix.k9.activity.exchange.calendar;

import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import pl.meldetro.securemail.R;

/**
 * Shows the account's events as a scrolling agenda list, starting at the given time.
 */
public class AgendaFragment extends SherlockFragment {
    private Account account;
    private MessageListActivity messageActivity;
    private boolean justToday;
    private final Time time = new Time();
    private AgendaView agendaView;

    public AgendaFragment(MessageListActivity activity, Account account, long timeMillis, boolean justToday) {
        this.account = account;
        messageActivity = activity;
        this.justToday = justToday;
        // A timeMillis of 0 means "now".
        if (timeMillis == 0L) {
            time.setToNow();
        } else {
            time.set(timeMillis);
        }
    }

    /** Used by the framework when it recreates the fragment. */
    public AgendaFragment() {
        time.setToNow();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Keeps the constructor arguments across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        agendaView = new AgendaView(getActivity(), null);
        return agendaView;
    }

    @Override
    public void onResume() {
        super.onResume();
        agendaView.onResume();
        agendaView.goTo(time, -1, null, false, false);
    }

    @Override
    public void onPause() {
        agendaView.onPause();
        super.onPause();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_list_option, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return FullMonthCalendarFragment.onCalendarItemSelected(getActivity(), account, time.toMillis(true), item.getItemId(),
                R.id.calendar_agenda) || super.onOptionsItemSelected(item);
    }

    /** Reloads the events shown, as after an event was added, changed or deleted. */
    public void refresh() {
        agendaView.refresh(true);
    }
}
