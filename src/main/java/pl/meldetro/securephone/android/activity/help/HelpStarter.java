/*
 * Activity that shows a tutorial in a ViewPager. startHelp packs the page list and the full-screen
 * flag into the intent. onCreate unpacks them, hides the action bar if asked, builds a Tutorial
 * from the pages and serves its fragments to the pager by position.
 */
package pl.meldetro.securephone.android.activity.help;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

/**
 * Shows a tutorial: its pages side by side, then the closing page. Started with the pages, as
 * {@link HelpPageFragment.PageItemHolder}s; full screen hides the action bar.
 */
public class HelpStarter extends MESherlockFragmentActivity {

    private static final String EXTRA_PAGES = "pages";
    private static final String EXTRA_FULL_SCREEN = "full_screen";

    /**
     * pages travels as a Serializable extra, so its items must be serializable, as PageItemHolder
     * is.
     */
    public static void startHelp(Context context, ArrayList pages, boolean fullScreen) {
        Intent intent = new Intent(context, HelpStarter.class);
        intent.putExtra(EXTRA_PAGES, pages);
        intent.putExtra(EXTRA_FULL_SCREEN, fullScreen);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help_tutorial);
        // The default is false, so an intent without the flag keeps the action bar.
        if (getIntent().getBooleanExtra(EXTRA_FULL_SCREEN, false)) {
            getSupportActionBar().hide();
        }
        final Tutorial tutorial = new Tutorial((ArrayList) getIntent().getSerializableExtra(EXTRA_PAGES));
        ViewPager pager = (ViewPager) findViewById(R.id.help_pager);
        // FragmentPagerAdapter calls getItem only for positions it holds no fragment for yet; the
        // page count follows the tutorial's fragment list.
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return (Fragment) tutorial.fragments.get(position);
            }

            @Override
            public int getCount() {
                return tutorial.fragments.size();
            }
        });
    }
}
