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

import java.util.ArrayList;
import java.util.List;

import pl.meldetro.securemail.R;

/**
 * The events of a range of days under a header row for each day that has any. An event lasting
 * several days is listed under each of its days within the range. Header rows have the id -1.
 */
public class AgendaByDayAdapter extends BaseAdapter {

    private static final int TYPE_DAY = 0;
    private static final int TYPE_EVENT = 1;

    /** Held as the tag of each day header row. */
    public static class ViewHolder {
        public int julianDay;
        public boolean grayed;
    }

    /** A row: a day header, or the event at eventPosition of the event adapter under julianDay. */
    static class RowInfo {
        final int type;
        final int julianDay;
        final int eventPosition;

        RowInfo(int type, int julianDay, int eventPosition) {
            this.type = type;
            this.julianDay = julianDay;
            this.eventPosition = eventPosition;
        }
    }

    private final Context context;
    final AgendaBaseAdapter eventAdapter;
    private final ArrayList<RowInfo> rows = new ArrayList<RowInfo>();

    public AgendaByDayAdapter(Context context) {
        this.context = context;
        eventAdapter = new AgendaBaseAdapter(context);
    }

    /** Shows the events (ordered by start) touching the days startDay to endDay. */
    public void changeEvents(List<Event> events, int startDay, int endDay) {
        eventAdapter.setEvents(events);
        rows.clear();
        for (int day = startDay; day <= endDay; day++) {
            boolean header = false;
            for (int i = 0; i < events.size(); i++) {
                Event event = events.get(i);
                if (event.startDay <= day && event.endDay >= day) {
                    if (!header) {
                        rows.add(new RowInfo(TYPE_DAY, day, -1));
                        header = true;
                    }
                    rows.add(new RowInfo(TYPE_EVENT, day, i));
                }
            }
        }
        notifyDataSetChanged();
    }

    RowInfo getRowInfo(int position) {
        return position >= 0 && position < rows.size() ? rows.get(position) : null;
    }

    /** The first row of the day julianDay or of the first later day listed; -1 when none. */
    public int findDayPosition(int julianDay) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).julianDay >= julianDay) {
                return i;
            }
        }
        return -1;
    }

    public long getItemIdAt(int position) {
        RowInfo row = getRowInfo(position);
        return row == null || row.type == TYPE_DAY ? -1 : eventAdapter.getItemId(row.eventPosition);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        RowInfo row = rows.get(position);
        return row.type == TYPE_DAY ? row : eventAdapter.getItem(row.eventPosition);
    }

    @Override
    public long getItemId(int position) {
        return getItemIdAt(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowInfo row = rows.get(position);
        if (row.type == TYPE_EVENT) {
            return eventAdapter.getView(row.eventPosition, row.julianDay, convertView, parent);
        }
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) LayoutInflater.from(context).inflate(R.layout.exchange_calendar_agenda_day, parent, false);
            view.setTag(new ViewHolder());
        }
        ViewHolder holder = (ViewHolder) view.getTag();
        Time time = new Time();
        long now = System.currentTimeMillis();
        time.set(now);
        holder.julianDay = row.julianDay;
        holder.grayed = row.julianDay < Time.getJulianDay(now, time.gmtoff);
        long millis = time.setJulianDay(row.julianDay);
        view.setText(DateUtils.formatDateTime(context, millis,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
        view.setTextColor(holder.grayed ? 0xFF999999 : 0xFF212121);
        return view;
    }
}
