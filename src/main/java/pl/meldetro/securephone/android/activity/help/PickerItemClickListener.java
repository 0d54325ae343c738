/*
 * Opens the tapped help page on its own in a tutorial.
 */
package pl.meldetro.securephone.android.activity.help;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

/**
 * Opens the picked help page.
 */
class PickerItemClickListener implements AdapterView.OnItemClickListener {

    private final AbstractHelpPickerActivity activity;

    PickerItemClickListener(AbstractHelpPickerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A one-item list, so the tutorial holds just the picked page; full screen is off, so the
        // action bar stays.
        ArrayList pages = new ArrayList();
        pages.add(activity.adapter.getItem(position));
        HelpStarter.startHelp(activity, pages, false);
    }
}
