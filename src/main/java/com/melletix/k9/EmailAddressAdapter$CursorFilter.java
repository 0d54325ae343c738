/*
 * Runs the adapter's contact query on the filter's worker thread and swaps the resulting cursor
 * into the adapter. performFiltering packs the cursor and its row count into FilterResults, and
 * publishResults installs that cursor only when it is non-null and differs from the adapter's
 * current one.
 */
package com.melletix.k9;

import android.database.Cursor;
import android.widget.Filter;

class CursorFilter extends Filter {
    final EmailAddressAdapter adapter;

    CursorFilter(EmailAddressAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public CharSequence convertResultToString(Object resultValue) {
        return adapter.formatAddress((Cursor) resultValue);
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        Cursor cursor = adapter.runQueryOnBackgroundThread(constraint);

        FilterResults results = new FilterResults();
        if (cursor != null) {
            results.count = cursor.getCount();
            results.values = cursor;
        } else {
            results.count = 0;
            results.values = null;
        }

        return results;
    }

    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        try {
            Cursor oldCursor = adapter.getCursor();
            // A null query result leaves the current list in place rather than emptying the
            // dropdown.
            if (results.values != null && results.values != oldCursor) {
                adapter.changeCursor((Cursor) results.values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
