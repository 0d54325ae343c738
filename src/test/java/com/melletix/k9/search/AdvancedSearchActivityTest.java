package com.melletix.k9.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import pl.meldetro.securemail.R;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchActivityTest {

    @Test
    public void anEmptySearchIsRefusedAndAFilledOneOpensTheList() {
        Preferences.getPreferences(RuntimeEnvironment.getApplication()).newAccount("user@example.com");
        AdvancedSearchActivity activity = Robolectric.setupActivity(AdvancedSearchActivity.class);
        RoboMenuItem search = new RoboMenuItem(R.id.menu_item_advanced_search_search);

        activity.onMenuItemSelected(0, search);
        assertEquals(activity.getString(R.string.advanced_search_at_least_one_condition), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        AdvancedSearchConditionView row = (AdvancedSearchConditionView)
                ((android.view.ViewGroup) activity.findViewById(R.id.advanced_search_view)).getChildAt(0);
        row.inputEditText.setText("invoice");
        activity.onMenuItemSelected(0, search);
        assertEquals(MessageListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
