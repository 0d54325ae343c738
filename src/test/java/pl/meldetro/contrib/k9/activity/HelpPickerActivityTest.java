package pl.meldetro.contrib.k9.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.activity.help.HelpStarter;

@RunWith(RobolectricTestRunner.class)
public class HelpPickerActivityTest {

    @Test
    public void pickerListsTheIntroPagesAndOpensThePickedOneBeforeTheClosingPage() {
        HelpPickerActivity picker = Robolectric.setupActivity(HelpPickerActivity.class);
        ListView list = picker.getListView();
        assertEquals(3, list.getAdapter().getCount());

        list.performItemClick(null, 1, 1);
        Intent started = shadowOf(picker).getNextStartedActivity();
        assertEquals(HelpStarter.class.getName(), started.getComponent().getClassName());

        HelpStarter help = Robolectric.buildActivity(HelpStarter.class, started).setup().get();
        ViewPager pager = (ViewPager) help.findViewById(R.id.help_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(picker.getString(R.string.help_intro_certificates_title),
                ((TextView) help.findViewById(R.id.help_page_title)).getText().toString());

        pager.setCurrentItem(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        help.findViewById(R.id.help_close).performClick();
        assertTrue(help.isFinishing());
    }
}
