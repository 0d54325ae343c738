/*
 * Runs the screen that creates or edits one calendar event, either a whole series or a single
 * occurrence. Static launchers put the account, the times, the event id and the update-all flag
 * into an Intent. onCreate uses these to build the shared event and calendar fields and the
 * isMeeting, updateAll and sendResponse flags, with saved state as a fallback. Those fields then
 * set the tabs, the menu items, saving, deleting and the unsaved-changes check. The tab fragments
 * reach this state through the public getters, and TabsAdapter keeps the ViewPager and the action
 * bar tabs in step.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.calendar.CalendarProvider;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.database.CalendarDbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.TreeSet;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.ContextMenuBuilder;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

/**
 * Intent extras and saved-state keys are plain strings shared between the launchers, onCreate and
 * onSaveInstanceState. A key renamed in one place must be renamed in all of them, and that
 * includes the "reponse" spelling.
 */
public class EditCalendarActivity extends MESherlockFragmentActivity {

    ViewPager viewPager;
    Event event;
    Calendar calendar;
    Account account;
    private boolean isMeeting;
    private boolean updateAll;
    private boolean sendResponse;
    /**
     * The field is static, so the dialog shown last by any caller is the one the item listener
     * dismisses. It is assigned only after builder.show() returns.
     */
    private static AlertDialog updateChoiceDialog;
    AlertDialog deleteChoiceDialog;
    /**
     * The value stays -1 unless the Intent or saved state supplies a "calendar_id". When it is not
     * -1, onCreate loads the stored calendar by this id instead of querying event instances.
     */
    private long calendarId = -1;

    protected ActionBar      actionBar;
    protected TabsAdapter    tabsAdapter;

    /**
     * Opens the editor for an existing event that was tapped in a fragment. The account is looked
     * up by name, and a two-choice dialog (this occurrence or the whole series) appears only when
     * the event repeats and the account's email equals the given email. In every other case,
     * including when no instance is found, the editor starts with updateAll true. Example: a
     * weekly meeting organised by someone else gives own false, so the series editor opens at
     * once.
     */
    public static void editEventFromFragment(final Fragment fragment, final String account, final long id, final int eventStartDay, final int eventEndDay, final long eventStartMillis, final long eventEndMillis, final long exceptionMillis, final String email){
        // This throws if the account name is unknown or the account has no email, because
        // getEmail() is dereferenced without a check.
        boolean own = Preferences.getInstance(fragment.getActivity()).getAccount(account).getEmail().equals(email);
        Event e = findEventInstanceFor(fragment, id, eventStartDay, eventEndDay, eventStartMillis, eventEndMillis);
        if (e!=null && e.isRepeating && own) {
            ContextMenuBuilder builder = ContextMenuBuilder.create(fragment.getActivity());
            builder.setTitle(R.string.exchange_calendar_item_update_label);
            builder.setItems(builder.createItems(new int[] { R.id.exchange_calendar_item_update_one,
                            R.id.exchange_calendar_item_update_all },
                    new int[] { R.string.exchange_calendar_item_update_one,
                            R.string.exchange_calendar_item_update_all })
            );
            builder.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                    updateChoiceDialog.dismiss();
                    // Each list row carries its R.id value as text in a hidden TextView. The value
                    // is parsed back to decide which option was picked, so the position argument
                    // is not used.
                    int viewId = parseViewId(view);
                    try {
                        if (viewId == R.id.exchange_calendar_item_update_one) {
                            startEditActivity(fragment, account, id, eventStartDay, eventEndDay, eventStartMillis, eventEndMillis, exceptionMillis, false);
                        } else if (viewId == R.id.exchange_calendar_item_update_all) {
                            startEditActivity(fragment, account, id, eventStartDay, eventEndDay, eventStartMillis, eventEndMillis, exceptionMillis, true);
                        }
                    } catch (Exception exception) {
                    }
                }

                private int parseViewId(View view) {
                    return Integer.parseInt(((TextView) view.findViewById(R.id.id)).getText().toString());
                }
            });
            updateChoiceDialog = builder.show();
        }else{
            startEditActivity(fragment, account, id, eventStartDay, eventEndDay, eventStartMillis, eventEndMillis, exceptionMillis, true);
        }
    }

    /**
     * Id -1 keeps the event and day extras out of the Intent. onCreate then sees no event id and
     * no calendar id and builds a blank Event spanning the given times.
     */
    public static void startNewEvent(final Fragment fragment, final String account, final long eventStartMillis, final long eventEndMillis){
        startEditActivity(fragment, account, -1, 0, 0, eventStartMillis, eventEndMillis, -1, true);
    }

    /**
     * Result code 10001 comes back to the calling fragment's onActivityResult. The event id and
     * day extras are added only for a real id, so a missing "event" extra is what marks a new
     * event.
     */
    static void startEditActivity(final Fragment fragment, final String account, final long id, final int eventStartDay, final int eventEndDay, final long eventStartMillis, final long eventEndMillis, final long exceptionMillis, final boolean updateAll){
        Intent intent = new Intent(fragment.getActivity(), EditCalendarActivity.class);
        intent.putExtra("account", account);
        intent.putExtra("event_start_millis", eventStartMillis);
        intent.putExtra("event_end_millis", eventEndMillis);
        intent.putExtra("event_exception_millis", exceptionMillis);
        intent.putExtra("update_all", updateAll);
        if (id!=-1) {
            intent.putExtra("event", id);
            intent.putExtra("event_start_day", eventStartDay);
            intent.putExtra("event_end_day", eventEndDay);
        }
        fragment.startActivityForResult(intent, 10001);
    }

    /**
     * Opens the editor on a Calendar object passed whole as a Serializable extra, without a
     * database lookup. onCreate then takes its calendar-present branch, which forces isMeeting and
     * updateAll to true. sendResponse is stored under the "reponse" key that onCreate reads.
     */
    public static void startForCalendar(final Context context, Calendar calendar, Account account, boolean sendResponse) {
        Intent intent = new Intent(context, EditCalendarActivity.class);
        intent.putExtra("calendar", calendar);
        // getUuid is the key that Preferences.getAccount looks up here and in
        // onSaveInstanceState.
        intent.putExtra("account", account.getUuid());
        intent.putExtra("reponse", sendResponse);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Intent extras win over saved state. Each value falls back to the saved Bundle only when
        // the Intent lacks it, which shows up as null or as the -1 default.
        calendar = (Calendar) intent.getSerializableExtra("calendar");
        if (savedInstanceState != null && calendar == null) calendar = (Calendar) savedInstanceState.getSerializable("calendar");
        String accountId = intent.getStringExtra("account");
        if (savedInstanceState != null && accountId == null) accountId = savedInstanceState.getString("account");
        account = Preferences.getInstance(this).getAccount(accountId);
        // An unknown or missing account id falls back to the default account, so the later account
        // dereferences assume that one exists.
        if (account == null) account = Preferences.getInstance(this).getDefaultAccount();
            sendResponse = intent.getBooleanExtra("reponse", true);
        if (savedInstanceState != null && accountId == null) sendResponse = savedInstanceState.getBoolean("reponse", true);
        if (calendar == null) {
            long eventStartMillis = intent.getLongExtra("event_start_millis", -1);
            long eventEndMillis = intent.getLongExtra("event_end_millis", -1);
            long exceptionMillis = intent.getLongExtra("event_exception_millis", -1);
            if (savedInstanceState != null && eventStartMillis == -1) eventStartMillis = savedInstanceState.getLong("event_start_millis", -1);
            if (savedInstanceState != null && eventEndMillis == -1) eventEndMillis = savedInstanceState.getLong("event_end_millis", -1);
            if (savedInstanceState != null && exceptionMillis == -1) exceptionMillis = savedInstanceState.getLong("event_exception_millis", -1);
            updateAll = intent.getBooleanExtra("update_all", true);
            long eventId = intent.getLongExtra("event", -1);
            if (savedInstanceState != null && eventId == -1) eventId = savedInstanceState.getLong("event", -1);
            calendarId = intent.getLongExtra("calendar_id", -1);
            if (savedInstanceState != null && eventId == -1) calendarId = savedInstanceState.getLong("calendar_id", -1);
            // Both ids at -1 means a new event. Its times come from the extras, and its original
            // times copy them so the editor can later tell a change from the start point.
            if (eventId == -1 && calendarId == -1){
                calendar = new Calendar();
                event = new Event();
                event.id = -1;
                event.allDay = false;
                event.startMillis = eventStartMillis;
                event.endMillis = eventEndMillis;
                event.originalStartMillis = event.startMillis;
                event.originalEndMillis = event.endMillis;
            }else{
                int eventStartDay = intent.getIntExtra("event_start_day", -1);
                int eventEndDay = intent.getIntExtra("event_end_day", -1);
                if (savedInstanceState != null && eventStartDay == -1) eventStartDay = savedInstanceState.getInt("event_start_day", -1);
                if (savedInstanceState != null && eventEndDay == -1) eventEndDay = savedInstanceState.getInt("event_end_day", -1);
                try {
                    // A calendar id takes precedence over an event id. findEventInstance gives its
                    // result through the event field rather than its return value, so the null
                    // check below covers both paths.
                    if (calendarId != -1) {
                        event = Event.generateEventFromCalendar(CalendarDbManager.getCalendar(account.getLocalCalendarStore().getDatabase(), calendarId), account);
                    } else {
                        findEventInstance(eventId, eventStartDay, eventEndDay, eventStartMillis, eventEndMillis, exceptionMillis);
                    }
                    if (event == null) {
                        // super.onCreate must still run before finish(), because an Activity that
                        // returns from onCreate without calling through to super throws instead of
                        // closing.
                        super.onCreate(null);
                        EditCalendarActivity.this.finish();
                        return;
                    }
                    // The stored calendar row is looked up by the event's calenarId. All later
                    // edits and the unsaved-changes comparison work on this object.
                    calendar = CalendarDbManager.getCalendar(account.getLocalCalendarStore().getDatabase(), event.calenarId);
                    // For a single occurrence, the first stored exception whose start equals
                    // event.exceptionStart is laid over the series values. Text and time fields
                    // are copied only when non-null and different, and categories and attendees
                    // only when non-empty. Example: an exception that only moves the start time
                    // keeps the series subject and location.
                    if (!updateAll && event.exceptionStart > -1) {//otwieranie konkretnej instancji eventu
                        Collection<com.melletix.k9.mail.store.exchange.data.Exception> exceptions = calendar.getCalendarExceptions();
                        for (com.melletix.k9.mail.store.exchange.data.Exception e : exceptions) {
                            if (e.getExceptionStartTime().equals(new Date(event.exceptionStart))) {
                                if (e.getSubject() != null && !e.getSubject().equals(calendar.getSubject()))
                                    calendar.setSubject(e.getSubject());
                                if (e.getStartTime() != null && !e.getStartTime().equals(calendar.getStartTime()))
                                    calendar.setStartTime(e.getStartTime());
                                if (e.getEndTime() != null && !e.getEndTime().equals(calendar.getEndTime()))
                                    calendar.setEndTime(e.getEndTime());
                                if (e.getBody() != null && !e.getBody().equals(calendar.getBody()))
                                    calendar.setBody(e.getBody());
                                if (e.getLocation() != null && !e.getLocation().equals(calendar.getLocation()))
                                    calendar.setLocation(e.getLocation());
                                if (e.getSensitivity() != calendar.getSensitivity())
                                    calendar.setSensitivity(e.getSensitivity());
                                if (e.getBusyStatus() != calendar.getBusyStatus())
                                    calendar.setBusyStatus(e.getBusyStatus());
                                if (e.isAllDayEvent() != calendar.isAllDayEvent())
                                    calendar.setAllDayEvent(e.isAllDayEvent());
                                if (e.getReminder() != calendar.getReminder())
                                    calendar.setReminder(e.getReminder());
                                if (!e.getExceptionCategories().isEmpty())
                                    calendar.setCalendarCategories(e.getExceptionCategories());
                                if (!e.getExceptionAttendees().isEmpty())
                                    calendar.setCalendarAttendees(e.getExceptionAttendees());
                                // event.allDay is re-synced because the exception may have changed
                                // the all-day flag.
                                event.allDay = calendar.isAllDayEvent();
                                break;
                            }
                        }
                    }else if (updateAll && event.isRepeating){
                        event.startMillis = calendar.getStartTime().getTime();
                        event.endMillis = calendar.getEndTime().getTime();
                        event.originalStartMillis = event.startMillis;
                        event.originalEndMillis = event.endMillis;
                    }
                } catch (UnavailableStorageException e) {
                    e.printStackTrace();
                    super.onCreate(null);
                    EditCalendarActivity.this.finish();
                    return;
                }
            }
            // isMeeting becomes true only when three things hold: the organizer email is non-null
            // and non-empty, it differs from the account's email, and the event is not new (id
            // -1). An empty organizer email always yields false.
            isMeeting = !account.getEmail().equals(calendar.getOrganizerEmail());
            isMeeting = calendar.getOrganizerEmail()!=null && !calendar.getOrganizerEmail().isEmpty()? isMeeting : false;
            if (isMeeting) isMeeting = event.id != -1;
        }else{
            // A Calendar handed in by startForCalendar is always treated as a meeting for the
            // whole series. The new Event carries only the account's chip colour and the
            // calendar's start and end times.
            isMeeting = true;
            updateAll = true;
            event = new Event();
            event.color = account.getChipColor();
            event.startMillis = calendar.getStartTime().getTime();
            event.endMillis = calendar.getEndTime().getTime();
        }

        // All fields are set before super.onCreate, which in a FragmentActivity restores any saved
        // fragments. Those fragments therefore find the event and calendar already in place.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.exchange_calendar_edit_activity);

        actionBar = getSupportActionBar();
        viewPager = (ViewPager)findViewById(R.id.calendar_edit_view_pager);
        // There are at most three tabs, so a limit of 3 keeps every created page alive while
        // swiping. refreshFragments can then reach all of them.
        viewPager.setOffscreenPageLimit(3);

        tabsAdapter = new TabsAdapter(this, getSupportFragmentManager(), this);
        addTabs();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        viewPager.setAdapter((PagerAdapter) tabsAdapter);
        viewPager.setOnPageChangeListener((ViewPager.OnPageChangeListener) tabsAdapter);
    }

    /**
     * Besides returning it, this method assigns the found instance to the event field. It
     * overwrites the stored times with the tapped occurrence's times and exception start.
     */
    private Event findEventInstance(long id, int eventStartDay, int eventEndDay, long eventStartMillis, long eventEndMillis, long exceptionMillis) {
        // The lowest event in the TreeSet's ordering is taken. When the query yields no rows,
        // null is returned and the event field is left unset.
        Cursor cursor = Event.instancesQuery(getContentResolver(), CalendarProvider.eventColumns, id, null, null , null);
        TreeSet<Event> events = new TreeSet<>();
        Event.buildEventsFromCursor(events,  cursor, this);
        if (events.isEmpty()) return null;
        // The times copied in below are only the tapped occurrence's times. onCreate may later
        // replace them with the series times.
        event = events.first();
        event.startDay = eventStartDay;
        event.endDay = eventEndDay;
        event.startMillis = eventStartMillis;
        event.endMillis = eventEndMillis;
        event.originalStartMillis = event.startMillis;
        event.originalEndMillis = event.endMillis;
        event.exceptionStart = exceptionMillis;
        return event;
    }

    /**
     * This static copy of findEventInstance serves the launcher, where no activity instance exists
     * yet. It leaves the event field and exceptionStart untouched.
     */
    private static Event findEventInstanceFor(final Fragment fragment, long id, int eventStartDay, int eventEndDay, long eventStartMillis, long eventEndMillis) {
        Cursor cursor = Event.instancesQuery(fragment.getActivity().getContentResolver(), CalendarProvider.eventColumns, id, null, null , null);
        TreeSet<Event> events = new TreeSet<>();
        Event.buildEventsFromCursor(events,  cursor, fragment.getActivity());
        // An empty set gives null.
        Event e = events.isEmpty() ? null : events.first();
        if (e!=null) {
            e.startDay = eventStartDay;
            e.endDay = eventEndDay;
            e.startMillis = eventStartMillis;
            e.endMillis = eventEndMillis;
            e.originalStartMillis = e.startMillis;
            e.originalEndMillis = e.endMillis;
        }
        return e;
    }

    /**
     * Item ids 1001 (delete) and 1002 (save) are the values that onOptionsItemSelected switches
     * on. Events the user owns always get Save, plus Delete once they have a stored calendar id.
     * Meetings get no Save, and get Delete only for the two meeting status values checked here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isMeeting()) {
            if (calendar.getCalendarId() != -1) {
                MenuItem delete = menu.add(Menu.NONE, 1001, Menu.NONE, R.string.exchange_calendar_delete);
                delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                TypedValue typedValue = new TypedValue();
                // The delete icon comes from a theme attribute, so it follows the current theme.
                // resourceId is valid only if the attribute resolves.
                getTheme().resolveAttribute(R.attr.msm_ab_ic_delete, typedValue, true);
                delete.setIcon(typedValue.resourceId);
            }
            MenuItem save = menu.add(Menu.NONE, 1002, Menu.NONE, R.string.exchange_calendar_edit_save);
            save.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            save.setIcon(R.drawable.ic_menu_save);
        } else if (calendar.getMeetingStatus() == 7 || calendar.getMeetingStatus() == 15) {
            MenuItem delete = menu.add(Menu.NONE, 1001, Menu.NONE, R.string.exchange_calendar_delete);
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            TypedValue typedValue = new TypedValue();
            getTheme().resolveAttribute(R.attr.msm_ab_ic_delete, typedValue, true);
            delete.setIcon(typedValue.resourceId);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case 1002:
                try {
                    // updateAll picks which save path runs: the whole series or only the
                    // occurrence's exception. Storage and messaging failures are printed, and the
                    // item is still reported as handled.
                    if (updateAll) {
                        CalendarSaveOrUpdateManager.saveCalendar(account, calendar, event, this, tabsAdapter);
                    } else {
                        CalendarSaveOrUpdateManager.saveCalendarException(account, calendar, event, this, tabsAdapter);
                    }
                } catch (UnavailableStorageException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                return true;
            case 1001:
                // The builder is created before the branch, but it is shown only when the event
                // repeats and only this occurrence is being edited.
                ContextMenuBuilder builder = ContextMenuBuilder.create(EditCalendarActivity.this);
                builder.setTitle(calendar.getSubject() != null && !calendar.getSubject().isEmpty() ? calendar.getSubject() : getResources().getString(R.string.no_title_label));
                builder.setItems(builder.createItems(new int[] { R.id.exchange_calendar_item_delete_one,
                                R.id.exchange_calendar_item_delete_all,
                                R.id.exchange_calendar_item_delete_future,
                                R.id.exchange_calendar_item_delete_recurrence},
                        new int[] { R.string.exchange_calendar_item_delete_one,
                                R.string.exchange_calendar_item_delete_all,
                                R.string.exchange_calendar_item_delete_future,
                                R.string.exchange_calendar_item_delete_recurrence
                        })
                );

                try {
                    // A non-repeating event, or a whole series opened for editing, is deleted at
                    // once with no choice dialog. Otherwise the four-way dialog lets the user
                    // delete this occurrence, the series, the future occurrences or the
                    // recurrence.
                    if (calendar.getRecurrence()==null || updateAll) {
                        CalendarDeleteManager.deleteCalendar(account, calendar, event, this);
                    } else {
                        builder.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                deleteChoiceDialog.dismiss();
                                int viewId = parseViewId(view);
                                try {
                                    if (viewId == R.id.exchange_calendar_item_delete_one) {
                                        CalendarDeleteManager.deleteException(account, calendar, event, EditCalendarActivity.this);
                                    } else if (viewId == R.id.exchange_calendar_item_delete_all) {
                                        CalendarDeleteManager.deleteCalendarAll(account, calendar, event, EditCalendarActivity.this);
                                    } else if (viewId == R.id.exchange_calendar_item_delete_future) {
                                        CalendarDeleteManager.deleteFutureOccurrences(account, calendar, event, EditCalendarActivity.this);
                                    } else if (viewId == R.id.exchange_calendar_item_delete_recurrence) {
                                        CalendarDeleteManager.deleteRecurrence(account, calendar, event, EditCalendarActivity.this);
                                    }
                                } catch (Exception exception) {
                                }
                            }

                            private int parseViewId(View view) {
                                return Integer.parseInt(((TextView) view.findViewById(R.id.id)).getText().toString());
                            }
                        });
                        deleteChoiceDialog = builder.show();
                    }
                } catch (UnavailableStorageException e) {
                    e.printStackTrace();
                } catch (MessagingException e) {
                    e.printStackTrace();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // A discard prompt appears only for events the user does not only attend, and only
            // when the edited calendar differs from the stored one. If the check throws, the
            // activity just closes with RESULT_CANCELED.
            if (!isMeeting() && hasUnsavedChanges()) {
                DialogBuilder
                        .newBuilder(this)
                        .setTitleTextResource(R.string.exchange_edit_discard_changes_title)
                        .setMessageTextResource(R.string.exchange_edit_discard_changes)
                        .setPositiveButton(R.string.exchange_edit_discard_changes_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                setResult(RESULT_CANCELED);
                                // EditCalendarActivity.super is needed because a plain super
                                // inside the anonymous listener would refer to the listener's own
                                // superclass.
                                EditCalendarActivity.super.onBackPressed();
                            }
                        })
                        .setNegativeButton(R.string.exchange_edit_discard_changes_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
            } else {
                setResult(RESULT_CANCELED);
                super.onBackPressed();
            }
        }catch(Exception e){
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }

    /**
     * The check first has every created tab fragment refresh. It then serializes the stored
     * calendar and the edited one to WBXML with the same arguments and compares the bytes. Any
     * difference in any serialized field counts as a change.
     */
    private boolean hasUnsavedChanges() throws Exception{
        tabsAdapter.refreshFragments();
        Calendar originCalendar = CalendarDbManager.getCalendar(account.getLocalCalendarStore().getDatabase(), calendar.getCalendarId());
        // A new event has no stored row, so an empty Calendar is compared against. Any field
        // filled in on a new event then reports a change.
        if (originCalendar == null) originCalendar = new Calendar();
        Serializer originSerializer = new Serializer();
        originCalendar.serializeToWBXML(originSerializer, 0.0, false, true);
        originSerializer.end();
        byte[] originBytes = originSerializer.toByteArray();
        Serializer currentSerializer = new Serializer();
        calendar.serializeToWBXML(currentSerializer, 0.0, false, true);
        currentSerializer.end();
        byte[] currentBytes = currentSerializer.toByteArray();
        return !Arrays.equals(originBytes, currentBytes);
    }

    /**
     * The tab order sets the pager positions: the event tab is always position 0. Attendee and
     * recurrence tabs are added only for whole-series edits, so a single-occurrence edit shows one
     * tab.
     */
    private void addTabs() {
        tabsAdapter.addTab(R.string.exchange_calendar_event_tab_title, EditCalendarEventFragment.class);
        if (updateAll) {
            tabsAdapter.addTab(R.string.exchange_calendar_attendees_tab_title, EditCalendarAttendeesFragment.class);
            tabsAdapter.addTab(R.string.exchange_calendar_recurrence_tab_title, EditCalendarRecurrenceFragment.class);
        }
    }

    public Event getEvent() {
        return event;
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * The database comes from getLocalStore(), while onCreate and the other reads use
     * getLocalCalendarStore().
     */
    public LockableDatabase getDatabase() throws MessagingException {
        return account.getLocalStore().getDatabase();
    }

    public boolean isMeeting() {
        return isMeeting;
    }

    public Account getAccount() {
        return account;
    }

    public boolean isUpdateAll() {
        return updateAll;
    }

    public boolean isSendResponse() {
        return sendResponse;
    }

    /**
     * Serves as pager adapter, page listener and action bar tab listener at once, keeping swipes
     * and tab taps pointing at the same index. Fragments are created lazily and cached in each
     * TabInfo.
     */
    public static class TabsAdapter extends FragmentPagerAdapter implements
    ViewPager.OnPageChangeListener, ActionBar.TabListener {

        final EditCalendarActivity   activity;

        private ArrayList<TabInfo> tabs = new ArrayList<>();
        private Context context;

        public TabsAdapter(EditCalendarActivity activity, FragmentManager fm, Context context) {
            super(fm);
            this.activity = activity;
            this.context = context;
        }

        /**
         * Only fragments that getItem has already created are refreshed. Each one must be an
         * EditCalendarFragment, or the cast throws.
         */
        public void refreshFragments() {
            for (TabInfo info : tabs) {
                if (info.fragment != null) {
                    ((EditCalendarFragment) info.fragment).refresh();
                }
            }
        }

        static class TabInfo{
            int position;
            Class<? extends Fragment> fragmentClass;
            Fragment fragment;
            final TabsAdapter owner;

            TabInfo(TabsAdapter owner) {
                this.owner = owner;
            }
        }

        /**
         * The position argument is used as the string resource id of the tab's text. The tab's
         * index is its order in the tabs list, not this value.
         */
        public void addTab(int position, Class<? extends Fragment> fragmentClass) {
            TabInfo info = new TabInfo(this);
            info.position      = position;
            info.fragmentClass = fragmentClass;
            tabs.add(info);
            // activity.actionBar must already be set, so addTab can run only after
            // getSupportActionBar() in onCreate.
            activity.actionBar.addTab(activity.actionBar.newTab().setText(context.getText(info.position)).setTabListener(this));
        }

        @Override
        public int getCount() {
            return tabs.size();
        }

        @Override
        public Fragment getItem(int position) {
            TabInfo info = tabs.get(position);
            // A fragment is created once per tab by its class name with no arguments. Later calls
            // return the cached instance.
            if (info.fragment == null) {
                info.fragment = Fragment.instantiate(context, info.fragmentClass.getName());
            }
            return info.fragment;
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        /**
         * A swipe selects the matching action bar tab and the collapsed tab spinner.
         */
        @Override
        public void onPageSelected(int position) {
            activity.actionBar.setSelectedNavigationItem(position);
            selectTab(activity.actionBar, position);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        /**
         * A tab tap moves the pager to the same index, so the tab and page positions stay equal.
         */
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            activity.actionBar.setSelectedNavigationItem(tab.getPosition());
            selectTab(activity.actionBar, tab.getPosition());
            activity.viewPager.setCurrentItem(tab.getPosition());
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        /**
         * Besides selecting the navigation item, reflection reaches the action bar's internal tab
         * spinner so the collapsed spinner form also shows the new tab. Any failure on this path
         * is silently ignored.
         */
        private void selectTab(ActionBar actionBar, int position) {
            actionBar.setSelectedNavigationItem(position);
            try {
                // this will break if the internal implementation of the lib changes...
                final View home = activity.findViewById(activity.getResources().getIdentifier("action_bar", "id", "android"));
                java.lang.reflect.Field tabScrl = home.getClass().getDeclaredField("mTabScrollView");
                tabScrl.setAccessible(true);
                Object tabScrlView = tabScrl.get(home);
                if (tabScrlView != null) {
                    java.lang.reflect.Field tabSpinner = tabScrlView.getClass().getDeclaredField("mTabSpinner");
                    tabSpinner.setAccessible(true);
                    Object tabSpinnerView = tabSpinner.get(tabScrlView);
                    if (tabSpinnerView != null) {
                        // setSelection is looked up on the spinner's superclass, and its boolean
                        // argument is passed as true.
                        java.lang.reflect.Method m = tabSpinnerView.getClass().getSuperclass().getDeclaredMethod("setSelection", Integer.TYPE, Boolean.TYPE);
                        m.invoke(tabSpinnerView, position, true);
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The event id is saved so onCreate can reload the event after the activity is recreated.
        // A new event saves -1, which onCreate reads as no event.
        outState.putString("account", account.getUuid());
        outState.putLong("calendar_id", calendarId);
        if (event!=null) outState.putLong("event", event.id);
        super.onSaveInstanceState(outState);
    }
}
