package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.text.TextUtils;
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
 * The agenda's event rows: one per event, with its colour chip, title, time and location. Events
 * that have already ended are grayed; the row of the selected instance is highlighted.
 */
public class AgendaBaseAdapter extends BaseAdapter {

    /** Held as the tag of each event row. */
    public static class ViewHolder {
        public long instanceId;
        public long startTimeMillis;
        public int julianDay;
        public boolean allDay;
        public boolean grayed;
        ColorChipView colorChip;
        TextView title;
        TextView when;
        TextView where;
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<Event> events = new ArrayList<Event>();
    long selectedInstanceId = -1;

    public AgendaBaseAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    public void setEvents(List<Event> events) {
        this.events.clear();
        this.events.addAll(events);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Event getItem(int position) {
        return events.get(position);
    }

    @Override
    public long getItemId(int position) {
        return events.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, events.get(position).startDay, convertView, parent);
    }

    /** The row of the event at position as shown under the day julianDay. */
    public View getView(int position, int julianDay, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = view == null ? null : (ViewHolder) view.getTag();
        if (holder == null) {
            view = inflater.inflate(R.layout.exchange_calendar_agenda_item, parent, false);
            holder = new ViewHolder();
            holder.colorChip = (ColorChipView) view.findViewById(R.id.agenda_item_color);
            holder.title = (TextView) view.findViewById(R.id.agenda_item_title);
            holder.when = (TextView) view.findViewById(R.id.agenda_item_when);
            holder.where = (TextView) view.findViewById(R.id.agenda_item_where);
            view.setTag(holder);
        }
        Event event = events.get(position);
        long now = System.currentTimeMillis();
        Time time = new Time();
        time.set(now);
        holder.instanceId = event.id;
        holder.startTimeMillis = event.startMillis;
        holder.julianDay = julianDay;
        holder.allDay = event.allDay;
        // All-day events end with their last day; timed ones at their end instant.
        holder.grayed = event.allDay ? event.endDay < Time.getJulianDay(now, time.gmtoff) : event.endMillis <= now;

        holder.colorChip.setColor(event.color != 0 ? event.color : 0xFF33B5E5);
        holder.colorChip.setMode(holder.grayed ? 2 : 0);
        holder.title.setText(event.title);
        if (event.allDay) {
            holder.when.setText(R.string.exchange_calendar_event_tab_all_day);
        } else {
            holder.when.setText(DateUtils.formatDateRange(context, event.startMillis, event.endMillis,
                    DateUtils.FORMAT_SHOW_TIME));
        }
        holder.where.setText(event.location);
        holder.where.setVisibility(TextUtils.isEmpty(event.location) ? View.GONE : View.VISIBLE);
        int textColor = holder.grayed ? 0xFF999999 : 0xFF212121;
        holder.title.setTextColor(textColor);
        holder.when.setTextColor(textColor);
        view.setBackgroundColor(event.id == selectedInstanceId ? 0xFFCCE8F4
                : context.getResources().getColor(R.color.agenda_item_not_selected));
        return view;
    }
}
