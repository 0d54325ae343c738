/*
 * Spinner adapter over LicenseProducts. It uses the platform spinner layouts for both the closed
 * view and the drop-down, and overwrites each row's text with the product's name resource.
 */
package pl.meldetro.securephone.android.activity.license;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pl.meldetro.securephone.inapp.LicenseProduct;

/**
 * The licence products for the product spinner, each shown by its name.
 */
class LicenseProductAdapter extends ArrayAdapter<LicenseProduct> {

    /**
     * The raw list is cast without a check; an item that is not a LicenseProduct fails only when
     * its row is drawn.
     */
    @SuppressWarnings("unchecked")
    LicenseProductAdapter(Context context, List products) {
        super(context, android.R.layout.simple_spinner_item, (List<LicenseProduct>) products);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return named(position, super.getView(position, convertView, parent));
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return named(position, super.getDropDownView(position, convertView, parent));
    }

    /**
     * Closed and drop-down rows both pass through here, so they show the same text; the cast
     * relies on the platform layouts being plain TextViews.
     */
    private View named(int position, View view) {
        ((TextView) view).setText(getItem(position).nameResId);
        return view;
    }
}
