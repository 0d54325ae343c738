package com.melletix.k9.activity.exchange.tasks;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Pager adapter that backs the action bar tabs with fragments and keeps the
 * selected tab and the shown page in sync.
 */
public class EditTaskActivity$TabsAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener,
        ActionBar.TabListener {
    private Context context;
    private ArrayList<EditTaskActivity$TabsAdapter$TabInfo> tabs;

    // parent activity
    final EditTaskActivity activity;

    public EditTaskActivity$TabsAdapter(EditTaskActivity activity, FragmentManager fm, Context context) {
        super(fm);
        this.activity = activity;
        tabs = new ArrayList<EditTaskActivity$TabsAdapter$TabInfo>();
        this.context = context;
    }

    /**
     * Calls save() on each fragment created so far, and skips tabs never shown. Every tab fragment
     * must be an EditTaskFragment, or the cast fails.
     */
    public void refreshFragments() {
        Iterator<EditTaskActivity$TabsAdapter$TabInfo> iterator = tabs.iterator();
        while (iterator.hasNext()) {
            EditTaskActivity$TabsAdapter$TabInfo info = iterator.next();
            if (info.fragment != null) {
                ((EditTaskFragment) info.fragment).save();
            }
        }
    }

    /**
     * Adds a page and an action bar tab together, so tab positions equal page positions. Tabs are
     * added before the adapter is attached to the ViewPager.
     */
    public void addTab(int titleResourceId, Class<? extends Fragment> fragmentClass) {
        EditTaskActivity$TabsAdapter$TabInfo info = new EditTaskActivity$TabsAdapter$TabInfo(this);
        info.titleResId = titleResourceId;
        info.fragmentClass = fragmentClass;
        tabs.add(info);

        ActionBar.Tab tab = activity.actionBar.newTab().setText(context.getText(info.titleResId)).setTabListener(this);

        activity.actionBar.addTab(tab);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Every call builds fresh arguments that carry the activity's current task.
        Bundle arguments = new Bundle();
        arguments.putString(EditTaskActivity.SAVED_ACCOUNT, activity.account.getUuid());
        arguments.putSerializable(EditTaskActivity.SAVED_TASK, activity.task);

        EditTaskActivity$TabsAdapter$TabInfo info = tabs.get(position);

        // The fragment is created once per tab and kept in TabInfo, where refreshFragments finds
        // it.
        if (info.fragment == null)
            info.fragment = Fragment.instantiate(context, info.fragmentClass.getName());

        info.fragment.setArguments(arguments);

        return info.fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After recreation the fragment manager may hand back a restored fragment without calling
        // getItem, so it is recorded in TabInfo here as well.
        Object item = super.instantiateItem(container, position);
        tabs.get(position).fragment = (Fragment) item;
        return item;
    }

    // ------ page change listener implementation ------------//

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps the tab highlight in line with a swiped page.
        activity.actionBar.setSelectedNavigationItem(position);
        syncTabSelection(activity.actionBar, position);
    }

    // ------ tab listener implementation ------------//

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // when a tab is selected set the correct item on the action bar.
        activity.actionBar.setSelectedNavigationItem(tab.getPosition());
        syncTabSelection(activity.actionBar, tab.getPosition());
        activity.viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

    }

    /**
     * Applies position to the navigation item and, if present, to the collapsed tab spinner.
     */
    private void syncTabSelection(ActionBar actionBar, int position) {
        // when a tab is selected set the correct item on the action bar.
        actionBar.setSelectedNavigationItem(position);

        // Select the position in the collapsed tab spinner as well, reached
        // through reflection; failures are ignored
        // get the reference to tabs container
        try {
            // Looks up the framework's action_bar id. If the view is absent, findViewById returns
            // null and the next call throws into the catch.
            int actionBarId = activity.getResources().getIdentifier("action_bar", "id", "android");
            View actionBarView = activity.findViewById(actionBarId);
            Field field;
            field = actionBarView.getClass().getDeclaredField("mTabScrollView");
            field.setAccessible(true);
            Object tabScrollView = field.get(actionBarView);
            if (tabScrollView != null) {
                // get tabSpinner
                Field fieldSpinner = tabScrollView.getClass().getDeclaredField("mTabSpinner");
                fieldSpinner.setAccessible(true);
                Object tabSpinner = fieldSpinner.get(tabScrollView);
                if (tabSpinner != null) {
                    // getDeclaredMethod does not search superclasses, so it is looked up on the
                    // spinner's superclass, where setSelection(int, boolean) is declared.
                    Method setSelectionMethod = tabSpinner.getClass().getSuperclass()
                            .getDeclaredMethod("setSelection", Integer.TYPE, Boolean.TYPE);
                    setSelectionMethod.invoke(tabSpinner, position, true);
                }
            }
        } catch (Exception e) {
        }
    }
}
