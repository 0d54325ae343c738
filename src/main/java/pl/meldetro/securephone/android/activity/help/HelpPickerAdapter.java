/*
 * Array adapter of PageItemHolders that draws each row with the platform's one-line list item,
 * showing the page's title resource.
 */
package pl.meldetro.securephone.android.activity.help;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Lists help pages by their titles.
 */
public class HelpPickerAdapter extends ArrayAdapter<HelpPageFragment.PageItemHolder> {

    /**
     * The raw list is passed on unchecked; an item that is not a PageItemHolder fails only when
     * its row is drawn.
     */
    public HelpPickerAdapter(Context context, List items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform row layout is a single TextView, which the cast relies on; the title
        // replaces the default toString text.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).titleId);
        return view;
    }
}
