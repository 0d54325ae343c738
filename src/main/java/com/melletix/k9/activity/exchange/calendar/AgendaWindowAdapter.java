package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.exchange.calendar.EventLoader;

import java.util.ArrayList;
import java.util.LinkedList;

import pl.meldetro.securemail.R;

/**
 * The agenda list: windows of days loaded from the calendar events, each shown by an
 * AgendaByDayAdapter, between a header row that loads the days before and a footer row that
 * loads the days after.
 */
public class AgendaWindowAdapter extends BaseAdapter {

    private static final int WINDOW_DAYS = 30;
    private static final int REPLACE = 0;
    private static final int PREPEND = 1;
    private static final int APPEND = 2;

    /** The event shown at a list position. */
    public static class AgendaItem {
        public long begin;
        public long end;
        public long startDay;
        public boolean allDay;
        public long id;
        public String title;
        public String location;
    }

    /** A loaded window of days and the list position of its first row. */
    public static class DayAdapterInfo {
        public final AgendaByDayAdapter dayAdapter;
        public final int start;
        public final int end;
        public int offset;

        DayAdapterInfo(AgendaByDayAdapter dayAdapter, int start, int end) {
            this.dayAdapter = dayAdapter;
            this.start = start;
            this.end = end;
        }
    }

    private final Context context;
    private final AgendaView agendaView;
    private final boolean showEventDetails;
    private final EventLoader eventLoader;
    private final LinkedList<DayAdapterInfo> adapterInfos = new LinkedList<DayAdapterInfo>();
    private final TextView headerView;
    private final TextView footerView;
    private boolean loaderStarted;
    private long selectedInstanceId = -1;
    private AgendaBaseAdapter.ViewHolder selectedViewHolder;

    public AgendaWindowAdapter(Context context, AgendaView agendaView, boolean showEventDetails) {
        this.context = context;
        this.agendaView = agendaView;
        this.showEventDetails = showEventDetails;
        eventLoader = new EventLoader(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        headerView = (TextView) inflater.inflate(R.layout.exchange_calendar_agenda_header_footer, agendaView, false);
        headerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int first = adapterInfos.getFirst().start;
                load(first - WINDOW_DAYS, first - 1, PREPEND, -1);
            }
        });
        footerView = (TextView) inflater.inflate(R.layout.exchange_calendar_agenda_header_footer, agendaView, false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int last = adapterInfos.getLast().end;
                load(last + 1, last + WINDOW_DAYS, APPEND, -1);
            }
        });
    }

    public void onResume() {
        if (!loaderStarted) {
            eventLoader.startBackgroundThread();
            loaderStarted = true;
        }
    }

    public void close() {
        eventLoader.stopBackgroundThread();
        loaderStarted = false;
    }

    /**
     * Shows the day of goTo. Without forceRefresh a day already loaded is only scrolled to;
     * otherwise the loaded days are read again, or a window from that day when none are loaded.
     */
    public void refresh(Time goTo, long selectedInstanceId, String searchQuery, boolean forceRefresh,
                        boolean selectRefreshedEvent) {
        if (selectedInstanceId != -1) {
            setSelectedInstanceId(selectedInstanceId);
        }
        int day = Time.getJulianDay(goTo.toMillis(true), goTo.gmtoff);
        if (adapterInfos.isEmpty()) {
            load(day, day + WINDOW_DAYS - 1, REPLACE, day);
        } else if (forceRefresh) {
            load(adapterInfos.getFirst().start, adapterInfos.getLast().end, REPLACE, -1);
        } else if (day >= adapterInfos.getFirst().start && day <= adapterInfos.getLast().end) {
            agendaView.setSelection(findDayPosition(day));
        } else {
            load(day, day + WINDOW_DAYS - 1, REPLACE, day);
        }
    }

    private void load(final int startDay, final int endDay, final int mode, final int goToDay) {
        final ArrayList<Event> events = new ArrayList<Event>();
        eventLoader.loadEventsInBackground(endDay - startDay + 1, events, startDay, new Runnable() {
            @Override
            public void run() {
                if ((mode == PREPEND && endDay + 1 != adapterInfos.getFirst().start)
                        || (mode == APPEND && startDay - 1 != adapterInfos.getLast().end)) {
                    return;
                }
                DayAdapterInfo info = new DayAdapterInfo(new AgendaByDayAdapter(context), startDay, endDay);
                info.dayAdapter.eventAdapter.selectedInstanceId = showEventDetails ? selectedInstanceId : -1;
                info.dayAdapter.changeEvents(events, startDay, endDay);
                if (mode == REPLACE) {
                    adapterInfos.clear();
                }
                if (mode == PREPEND) {
                    adapterInfos.addFirst(info);
                } else {
                    adapterInfos.addLast(info);
                }
                int offset = 1;
                for (DayAdapterInfo i : adapterInfos) {
                    i.offset = offset;
                    offset += i.dayAdapter.getCount();
                }
                headerView.setText(context.getString(R.string.agenda_show_earlier, formatDay(adapterInfos.getFirst().start)));
                footerView.setText(context.getString(R.string.agenda_show_later, formatDay(adapterInfos.getLast().end)));
                notifyDataSetChanged();
                if (goToDay != -1) {
                    agendaView.setSelection(findDayPosition(goToDay));
                }
            }
        }, null);
    }

    private String formatDay(int julianDay) {
        Time time = new Time();
        return DateUtils.formatDateTime(context, time.setJulianDay(julianDay), DateUtils.FORMAT_SHOW_DATE);
    }

    /** The first row of the day or a later one; the footer when no later day has events. */
    private int findDayPosition(int julianDay) {
        for (DayAdapterInfo info : adapterInfos) {
            if (julianDay <= info.end) {
                int position = info.dayAdapter.findDayPosition(julianDay);
                if (position >= 0) {
                    return info.offset + position;
                }
            }
        }
        return getCount() - 1;
    }

    public DayAdapterInfo getAdapterInfoByPosition(int position) {
        for (DayAdapterInfo info : adapterInfos) {
            if (position >= info.offset && position < info.offset + info.dayAdapter.getCount()) {
                return info;
            }
        }
        return null;
    }

    public AgendaItem getAgendaItemByPosition(int position) {
        return getAgendaItemByPosition(position, true);
    }

    /**
     * The event at position, or under the day header at position. Its startDay is the event's
     * own first day, or with returnEventStartDay false the day it is listed under.
     */
    public AgendaItem getAgendaItemByPosition(int position, boolean returnEventStartDay) {
        DayAdapterInfo info = getAdapterInfoByPosition(position);
        if (info == null) {
            return null;
        }
        AgendaByDayAdapter.RowInfo row = info.dayAdapter.getRowInfo(position - info.offset);
        if (row.eventPosition < 0) {
            // A day header is always followed by an event of its day.
            row = info.dayAdapter.getRowInfo(position - info.offset + 1);
        }
        Event event = info.dayAdapter.eventAdapter.getItem(row.eventPosition);
        AgendaItem item = new AgendaItem();
        item.begin = event.startMillis;
        item.end = event.endMillis;
        item.startDay = returnEventStartDay ? event.startDay : row.julianDay;
        item.allDay = event.allDay;
        item.id = event.id;
        item.title = event.title == null ? null : event.title.toString();
        item.location = event.location == null ? null : event.location.toString();
        return item;
    }

    public void setSelectedView(View view) {
        Object tag = view.getTag();
        if (tag instanceof AgendaBaseAdapter.ViewHolder) {
            selectedViewHolder = (AgendaBaseAdapter.ViewHolder) tag;
            setSelectedInstanceId(selectedViewHolder.instanceId);
        }
    }

    public AgendaBaseAdapter.ViewHolder getSelectedViewHolder() {
        return selectedViewHolder;
    }

    public long getSelectedInstanceId() {
        return selectedInstanceId;
    }

    /** The selected instance is highlighted only while event details are shown with the agenda. */
    public void setSelectedInstanceId(long selectedInstanceId) {
        this.selectedInstanceId = selectedInstanceId;
        for (DayAdapterInfo info : adapterInfos) {
            info.dayAdapter.eventAdapter.selectedInstanceId = showEventDetails ? selectedInstanceId : -1;
        }
        notifyDataSetChanged();
    }

    public int getHeaderHeight() {
        return headerView.getHeight();
    }

    @Override
    public int getCount() {
        if (adapterInfos.isEmpty()) {
            return 0;
        }
        DayAdapterInfo last = adapterInfos.getLast();
        return last.offset + last.dayAdapter.getCount() + 1;
    }

    @Override
    public Object getItem(int position) {
        DayAdapterInfo info = getAdapterInfoByPosition(position);
        return info == null ? null : info.dayAdapter.getItem(position - info.offset);
    }

    @Override
    public long getItemId(int position) {
        DayAdapterInfo info = getAdapterInfoByPosition(position);
        return info == null ? -1 : info.dayAdapter.getItemIdAt(position - info.offset);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        DayAdapterInfo info = getAdapterInfoByPosition(position);
        return info == null ? IGNORE_ITEM_VIEW_TYPE : info.dayAdapter.getItemViewType(position - info.offset);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position == 0) {
            return headerView;
        }
        DayAdapterInfo info = getAdapterInfoByPosition(position);
        if (info == null) {
            return footerView;
        }
        return info.dayAdapter.getView(position - info.offset, convertView, parent);
    }
}
