/*
 * Adds navigation, menus and trial handling to the inherited month list. A touch listener stores
 * the finger's x so the row-click listener can pick the day cell under it. onResume picks between
 * the unlock dialog and the trial bar from ExchangeTrialHandler's state. The menu goes through
 * onCalendarItemSelected, which the agenda also calls. handleEvent answers the calendar
 * controller's go-to and refresh events by moving the list or reloading events.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.controller.ActionsListener;
import com.melletix.k9.controller.EasCalendarController;
import com.melletix.k9.mail.exchange.calendar.CalendarController;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.lic.MSMLicenseManagementActivity;

/**
 * The calendar screen's month view of an account. Tapping a day opens it in the day view; the menu
 * switches views and checks the calendar; go-to (32) and refresh (128) calendar events move and
 * reload it.
 */
public class FullMonthCalendarFragment extends SimpleMonthCalendarFragment implements CalendarController.EventHandler {

    /**
     * Stays null when the framework's no-argument constructor is used; onResume checks for that
     * before touching the trial state.
     */
    private Account account;
    /**
     * Written by the touch listener and read by the click listener on the same gesture.
     */
    private float downX;

    public FullMonthCalendarFragment(MessageListActivity activity, String accountUuid, long timeMillis, boolean miniMonth) {
        account = Preferences.getPreferences(activity).getAccount(accountUuid);
        // When true, the inherited loadEvents returns at once, so the rows show no event titles.
        this.miniMonth = miniMonth;
        // A timeMillis of 0 means "now".
        if (timeMillis == 0L) {
            // time is the inherited field that onCreateView passes to goTo, so it decides the
            // first month shown.
            time.setToNow();
        } else {
            time.set(timeMillis);
        }
    }

    /** Used by the framework when it recreates the fragment. */
    public FullMonthCalendarFragment() {
        time.setToNow();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Returning false leaves the touch to the list, so it still scrolls and still fires the
        // item click.
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                downX = event.getX();
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Time day = new Time();
                // Maps the stored x to one of the row's seven cells; with a 700-pixel row and
                // downX 350, the cell is 350*7/700 = 3, the row's first day plus 3.
                day.setJulianDay(((SimpleMonthCalendarView) view).getDayFromLocation(downX));
                // setJulianDay puts the time at the start of that day, so the day view opens at
                // the beginning of the tapped day.
                MessageListActivity.openCalendarView(getActivity(), account, day.toMillis(true), CalendarState.DAY_VIEW);
            }
        });
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ExchangeTrialHandler exchangeTrial = ExchangeTrialHandler.getInstance();
        // With no account the unlock dialog is dismissed and the trial bar is hidden.
        if (account != null && account.supportsEas() && !exchangeTrial.isExchangeUnlocked()
                && !exchangeTrial.isTrialActive()) {
            exchangeTrial.showUnlockerDialog(getSherlockActivity(), account);
        } else {
            exchangeTrial.dismissUnlockerDialog(getSherlockActivity());
        }
        // The trial bar shows only while Exchange is still locked and the trial is running; in
        // every other case it is hidden.
        if (account != null && !exchangeTrial.isExchangeUnlocked() && exchangeTrial.isTrialActive()) {
            trialBar.setVisibility(View.VISIBLE);
            trialBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MSMLicenseManagementActivity.launch(getActivity());
                }
            });
            TextView trialTv = (TextView) trialBar.findViewById(R.id.trialCounterTv);
            // The trial string is a format pattern, and the remaining trial days fill its
            // placeholder.
            trialTv.setText(String.format(getString(R.string.trial_bar_text),
                    exchangeTrial.getRemainingTrialDays()));
        } else {
            trialBar.setVisibility(View.GONE);
        }
        // Only a MessageListActivity host is told that the calendar resumed; any other host is
        // skipped.
        if (getActivity() instanceof MessageListActivity) {
            ((MessageListActivity) getActivity()).onCalendarResumed();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.calendar_list_option, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Passes the month item as the one shown, so picking month again returns true without
        // reopening it; items this helper does not handle go to super.
        return onCalendarItemSelected(getActivity(), account, time.toMillis(true), item.getItemId(), R.id.calendar_month)
                || super.onOptionsItemSelected(item);
    }

    /**
     * The calendar menu's items, shared with the agenda: opens the view named at the given time,
     * unless it is the one shown (shownItemId), or checks the calendar; false for another item.
     */
    static boolean onCalendarItemSelected(Context context, Account account, long millis, int itemId, int shownItemId) {
        // Returning true consumes the click even though nothing is opened.
        if (itemId == shownItemId) {
            return true;
        }
        switch (itemId) {
            case R.id.calendar_day:
                MessageListActivity.openCalendarView(context, account, millis, CalendarState.DAY_VIEW);
                return true;
            case R.id.calendar_week:
                MessageListActivity.openCalendarView(context, account, millis, CalendarState.WEEK_VIEW);
                return true;
            case R.id.calendar_agenda:
                MessageListActivity.openCalendarView(context, account, millis, CalendarState.AGENDA_VIEW);
                return true;
            case R.id.calendar_month:
                MessageListActivity.openCalendarView(context, account, millis, CalendarState.MONTH_VIEW);
                return true;
            case R.id.check_calendar:
                // This branch reads the account directly, so the check item needs a non-null
                // account.
                if (account.isServiceUnavailable()) {
                    // Remaining wait in milliseconds; with an interval of 300000 and the outage
                    // set 100000 ms ago, 200000 ms remain and the toast says 200 seconds, because
                    // integer division drops any fraction.
                    long interval = account.getServiceUnavailableInterval() - (System.currentTimeMillis() - account.getServiceUnavailableTimestamp());
                    Toast.makeText(K9.app, "Service unavailable. Try again later (in " + (interval / 1000) + " seconds)", Toast.LENGTH_LONG).show();
                } else {
                    EasCalendarController controller = K9.app.getEasCalendarController(account);
                    // Lists the account's folders, then synchronizes all of them; both steps use
                    // the same controller taken from K9.app.
                    K9.app.getCommandManager(account.getUuid()).listFolders(account, true, null, controller);
                    controller.synchronizeAllFolders(new ActionsListener() {
                    });
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * 32 | 128 = 160, so only go-to and refresh events reach handleEvent.
     */
    @Override
    public long getEventMask() {
        // go-to (32) and refresh (128) events
        return 160L;
    }

    @Override
    public void handleEvent(CalendarController.EventInfo event) {
        if (event.eventType == 32L) {
            // A selected time wins over the event's start time when both are present.
            goTo(event.selectedTime != null ? event.selectedTime : event.startTime);
        } else if (event.eventType == 128L) {
            // Rereads the events of the weeks on screen; in mini mode this does nothing.
            loadEvents();
        }
    }
}
