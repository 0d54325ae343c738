/*
 * Feeds the contact editor's ViewPager with one fragment per tab and keeps the pager and the
 * action bar tabs in step. addTab appends a TabInfo and a matching action bar tab, so the order of
 * calls fixes each tab's position in both. Fragments are created lazily from their classes and
 * recorded per tab, which lets saveAllFragments push every created form back into the contact. A
 * swipe selects the matching tab, and a tab tap moves the pager. Both also try, through
 * reflection, to set the selection of a spinner inside the native action bar.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.content.Context;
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

public class EditContactActivity$TabsAdapter extends FragmentPagerAdapter
		implements ViewPager.OnPageChangeListener, ActionBar.TabListener {
	final EditContactActivity activity;
	private ArrayList<EditContactActivity$TabsAdapter$TabInfo> tabs = new ArrayList<EditContactActivity$TabsAdapter$TabInfo>();
    private Context context;
	
	/**
	 * Only tabs whose fragment exists are saved, so a tab never paged in is skipped; every tab
	 * class must extend EditContactFragment, or the cast throws.
	 */
	public void saveAllFragments() {
		for (EditContactActivity$TabsAdapter$TabInfo ti : tabs) {
			if (ti.fragment != null) {
				((EditContactFragment)ti.fragment).saveForm();
			}
		}
	}		

	public EditContactActivity$TabsAdapter(EditContactActivity activity, FragmentManager fm,
			Context context) {
		super(fm);
		this.activity = activity;
		this.context = context;
	}

	public void addTab(int titleResId, Class<? extends Fragment> fragmentClass) {
		EditContactActivity$TabsAdapter$TabInfo ti = new EditContactActivity$TabsAdapter$TabInfo(this);
        ti.titleResId = titleResId;
        ti.fragmentClass = fragmentClass;
        tabs.add(ti);

        // Requires activity.actionBar to be assigned already, because the tab is added to it
        // immediately.
        activity.actionBar.addTab(activity.actionBar.newTab()
                .setText(context.getText(ti.titleResId))
                .setTabListener(this));
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	@Override
	public Fragment getItem(int position) {
	    EditContactActivity$TabsAdapter$TabInfo ti = tabs.get(position);
	    if (ti.fragment == null) {
	        // The fragment is created by class name with no arguments and cached in the TabInfo,
	        // so repeated calls for a position return the same instance.
	        ti.fragment = Fragment.instantiate(context, ti.fragmentClass.getName());
	    }
		return ti.fragment;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Restored fragments bypass getItem, so the instance actually shown is recorded here.
		Object item = super.instantiateItem(container, position);
		tabs.get(position).fragment = (Fragment) item;
		return item;
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// A swipe to page N selects tab N, which keeps the tab bar in step with the pager.
		activity.actionBar.setSelectedNavigationItem(position);
		setTabSelection(activity.actionBar, position);
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		activity.actionBar.setSelectedNavigationItem(tab.getPosition());
		setTabSelection(activity.actionBar, tab.getPosition());
		// A tab tap moves the pager to the same index, completing the two-way link with
		// onPageSelected.
		activity.viewPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * Selects the navigation item at position, and also sets the selection of the spinner held in
	 * the native action bar's tab scroll view when both views exist.
	 */
	private void setTabSelection(ActionBar actionBar, int position) {
		actionBar.setSelectedNavigationItem(position);
		// Scroll the tab bar to the selected tab through reflection on the native action bar view.
		try {
			
			// If the layout has no such view, findViewById returns null and the getClass call
			// throws, which lands in the catch below.
			int actionBarId = activity.getResources().getIdentifier("action_bar","id","android");
			
			View actionBarView = activity.findViewById(actionBarId);
			Class<? extends View> actionBarClass = actionBarView.getClass();
			
			// get field actionBarView.mTabScrollView
			Field tabScrollViewField = actionBarClass.getDeclaredField("mTabScrollView");
			tabScrollViewField.setAccessible(true);
			Object tabScrollView = tabScrollViewField.get(actionBarView);
			if(tabScrollView != null){
				// get field tabScrollView.mTabSpinner and scroll to the selected position
				Field tabSpinnerField = tabScrollView.getClass().getDeclaredField("mTabSpinner");
				tabSpinnerField.setAccessible(true);
				Object tabSpinner = tabSpinnerField.get(tabScrollView);
				if(tabSpinner != null) {
					
					// setSelection(int, boolean) is looked up on the spinner's superclass, because
					// getDeclaredMethod only sees methods declared by that exact class.
					final Class<?> superCls = tabSpinner.getClass().getSuperclass();				
					final Method m = superCls.getDeclaredMethod("setSelection", Integer.TYPE,
							Boolean.TYPE);
					m.invoke(tabSpinner, position, true);					
				}
			} 
		} 
		// Errors in the reflection code are ignored.
		catch (Exception e) {
			// Ignore.
		}
	}
	
}
