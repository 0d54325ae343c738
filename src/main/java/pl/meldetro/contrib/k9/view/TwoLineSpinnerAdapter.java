package pl.meldetro.contrib.k9.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melletix.k9.activity.setup.SpinnerOption2;

import java.util.List;

/**
 * Spinner rows with two lines: the option's first label in the first text view, its second label
 * in the second one; the closed spinner and the drop-down rows alike.
 */
public class TwoLineSpinnerAdapter extends ArrayAdapter<SpinnerOption2> {
    private final int secondTextViewId;

    public TwoLineSpinnerAdapter(Context context, int resource, int textViewId, int secondTextViewId,
            List<SpinnerOption2> options) {
        super(context, resource, textViewId, options);
        this.secondTextViewId = secondTextViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindSecondLine(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindSecondLine(position, super.getDropDownView(position, convertView, parent));
    }

    private View bindSecondLine(int position, View row) {
        TextView second = (TextView) row.findViewById(secondTextViewId);
        String[] labels = getItem(position).labels;
        if (second != null) {
            second.setText(labels.length > 1 ? labels[1] : "");
        }
        return row;
    }
}
