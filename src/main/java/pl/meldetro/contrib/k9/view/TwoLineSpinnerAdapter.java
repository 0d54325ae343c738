package pl.meldetro.contrib.k9.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melletix.k9.activity.setup.SpinnerOption2;

import java.util.List;

/**
 * A spinner adapter whose rows show an option's first two labels in two text views, in the
 * closed spinner and in its drop-down alike.
 */
public class TwoLineSpinnerAdapter extends ArrayAdapter<SpinnerOption2> {

    private final int text1Id;
    private final int text2Id;

    public TwoLineSpinnerAdapter(Context context, int resource, int text1Id, int text2Id, List<SpinnerOption2> options) {
        super(context, resource, text1Id, options);
        this.text1Id = text1Id;
        this.text2Id = text2Id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bind(position, super.getDropDownView(position, convertView, parent));
    }

    private View bind(int position, View row) {
        String[] labels = getItem(position).labels;
        ((TextView) row.findViewById(text1Id)).setText(labels.length > 0 ? labels[0] : "");
        ((TextView) row.findViewById(text2Id)).setText(labels.length > 1 ? labels[1] : "");
        return row;
    }
}
