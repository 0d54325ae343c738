/*
 * Backs an attendee auto-complete field with AttendeeHolder entries and filters them by substring.
 * The constructor uses the given list as the shown list and copies it into allAttendees.
 * ArrayFilter builds a filtered list from allAttendees, and publishResults swaps it in as
 * attendees, which getCount, getItem and getView read. AttendeeHolder also converts to and from a
 * string holding a quoted name and an angle-bracketed email.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.meldetro.securemail.R;

public class AttendeeAutoCompleteTextViewAdapter extends ArrayAdapter
implements Filterable{

    /**
     * Serializable, so holders can be passed through Bundles or Intents.
     */
    public static class AttendeeHolder implements Serializable {
        public String email;
        public String name;
        @Override
        public String toString() {
            String toReturn;
            // A null or empty name falls back to the email, e.g. "\"a@b\", <a@b>".
            if (name == null || name.length() <= 0) {
                toReturn = "\"" + email + "\", <" + email + ">";
            } else {
                toReturn = "\"" + name + "\", <" + email + ">";
            }
            return toReturn;
        }
        /**
         * takes attendee string in format:
         * "name", <email>
         * and creates new AttendeeHolder object
         * @param attendeeString - string to be parsed
         * @return new AttendeeHolder with values from attendeeString.
         * If string cannot be parsed then whole string is used in fields
         */
        public static AttendeeHolder parseAttendeeHolderString
        (final String attendeeString) {
            AttendeeHolder toReturn = new AttendeeHolder();
            // The greedy pattern spans from the first '<' to the last '>' with an '@' between. If
            // nothing matches, group() throws and the catch uses the whole string.
            Matcher matcher = Pattern.compile("<.*@.*>").matcher(attendeeString);
            matcher.find();
            try{
                String toReplace = matcher.group();
                toReturn.email = toReplace.substring(1, toReplace.length()-1);
                String updatedSpacesQ = attendeeString.replace(toReplace, "");
                toReturn.name = updatedSpacesQ.substring(1, updatedSpacesQ.length()-3);
            } catch (Exception e) {
                toReturn.email = attendeeString;
                toReturn.name = attendeeString;
            }
            return toReturn;
        }


    }

    /**
     * allAttendees is the unfiltered source; attendees is what the adapter currently shows.
     */
    ArrayList<AttendeeHolder> allAttendees;
    ArrayList<AttendeeHolder> attendees;
    private Context context;
    private ArrayFilter filter;

    private class ArrayFilter extends Filter {

        /**
         * Guards the copies of allAttendees made in performFiltering, which Filter runs on a
         * worker thread.
         */
        private final Object lock = new Object();

        @Override
        protected FilterResults performFiltering
        (final CharSequence constraint) {
            FilterResults results = new FilterResults();

            // Rebuilds the source from the shown list only when it has been cleared.
            if (AttendeeAutoCompleteTextViewAdapter.this.allAttendees == null) {
                //store all contacts
                synchronized (lock) {
                    AttendeeAutoCompleteTextViewAdapter
                    .this.allAttendees = new ArrayList
                    (AttendeeAutoCompleteTextViewAdapter.this.attendees);
                }
            }

            // An empty or null constraint returns a fresh copy of the full list.
            if (constraint == null ||
                    constraint.length() == 0) {
                synchronized (lock) {
                    ArrayList<AttendeeHolder> list =
                            new ArrayList<AttendeeHolder>(
                                    AttendeeAutoCompleteTextViewAdapter
                                    .this.allAttendees);
                    results.values = list;
                    results.count = list.size();
                }
            } else {
                // The match is case-insensitive: the constraint and each name and email are
                // lowercased before the contains check.
                String constraintString = constraint.toString().toLowerCase();
                ArrayList<AttendeeHolder> values = allAttendees;
                int count = values.size();

                //for each requester if name or email contains
                //constraint add to new array list and return.
                ArrayList<AttendeeHolder> newValues = new ArrayList
                    <AttendeeHolder>(count);
                for (int i = 0; i < count; i++) {
                    // Copies each match into a new holder, so the filtered list shares no objects
                    // with the source.
                    AttendeeHolder holder = new AttendeeHolder();
                    holder.name = values.get(i).name;
                    holder.email = values.get(i).email;
                    if (holder.name.toLowerCase().contains(constraintString)
                            || holder.email.toLowerCase().
                            contains(constraintString)) {
                        newValues.add(holder);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults
        (final CharSequence constraint, final FilterResults results) {
            // Runs on the UI thread; null values are replaced with an empty list so getCount never
            // sees null.
            if (results.values != null) {
                AttendeeAutoCompleteTextViewAdapter.this.attendees =
                    (ArrayList<AttendeeHolder>) results.values;
            } else {
                AttendeeAutoCompleteTextViewAdapter
                .this.attendees = new ArrayList<AttendeeHolder>();
            }
            // An empty result invalidates the data set instead of reporting a change.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

    }

    @Override
    public Object getItem(final int position) {
        return getAttendee(position);
    }

    /**
     * Constructor.
     * @param ctx	context.
     * @param layoutResourceId resource id for layout to be presented under
     * auto-completing
     * @param objects attendees to be shown (list of AttendeeHolder)
     */
    public AttendeeAutoCompleteTextViewAdapter(final Context ctx,
            final int layoutResourceId, final List objects) {
        super(ctx, layoutResourceId, objects);
        context = ctx;
        // The cast requires the caller to pass an ArrayList of AttendeeHolder. allAttendees gets
        // its own copy.
        attendees = (ArrayList<AttendeeHolder>) objects;
        allAttendees = new ArrayList<AttendeeHolder>(attendees);

    }

    @Override
    public int getCount() {
        return attendees.size();
    }

    public AttendeeHolder getAttendee(final int position) {
        return attendees.get(position);
    }

    @Override
    public View getView(final int position, final View convertView,
            final ViewGroup parent) {

        // Inflates a new row on every call; convertView is not used.
        LayoutInflater inflater = (LayoutInflater)context
        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.
                exchange_calendar_edit_form_attendee_adapter_view, parent,
                false);

        TextView attendeeName =
            (TextView)row.findViewById(R.id.
                    exchange_calendar_form_attendee_name);
        TextView attendeeEmail =
            (TextView)row.findViewById(R.id.
                    exchange_calendar_form_attendee_email);

        attendeeName.setText(attendees.get(position).name);
        attendeeEmail.setText(attendees.get(position).email);

        return row;
    }

    @Override
    public Filter getFilter() {
        // One filter is created lazily and reused for every constraint.
        if (filter == null) {
            filter = new ArrayFilter();
        }
        return filter;
    }

}
