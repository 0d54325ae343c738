/*
 * Base screen for help pickers. Subclasses supply the item list and build the adapter, and
 * onCreate connects that adapter and a click listener to the list with id android.R.id.list. The
 * action bar's up button just finishes the activity.
 */
package pl.meldetro.securephone.android.activity.help;

import android.content.Context;
import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.view.MenuItem;

import java.util.List;

import pl.meldetro.securephone.activity.base.MESherlockActivity;
import pl.meldetro.securephone.android.LayoutIds;
import pl.meldetro.securephone.android.StringIds;

public abstract class AbstractHelpPickerActivity extends MESherlockActivity {

    protected abstract List getItems();
    protected abstract HelpPickerAdapter buildAdapter(Context context, List items);

    HelpPickerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.help_picker);
        setTitle(StringIds.help);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // By default createAdapter calls getItems and then buildAdapter; a subclass may override
        // it to build the adapter differently.
        adapter = createAdapter(this);

        getListView().setAdapter(adapter);
        getListView().setOnItemClickListener(new PickerItemClickListener(this));
    }

    /**
     * Looks the view up on each call. The layout must contain a ListView with id
     * android.R.id.list, or the calls in onCreate fail on null.
     */
    public ListView getListView() {
        return (ListView) findViewById(android.R.id.list);
    }

    protected HelpPickerAdapter createAdapter(Context context) {
        return buildAdapter(context, getItems());
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onMenuItemSelected(featureId, item);
    }
}
