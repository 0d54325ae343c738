/*
 * Holds one editor tab's fragment class, title string resource and lazily created fragment
 * instance, plus its owning adapter.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.support.v4.app.Fragment;

/*package*/class EditContactActivity$TabsAdapter$TabInfo {
	final EditContactActivity$TabsAdapter adapter;
	Class<? extends Fragment> fragmentClass;
	int titleResId;
	Fragment fragment;

	EditContactActivity$TabsAdapter$TabInfo(EditContactActivity$TabsAdapter adapter) {
		this.adapter = adapter;
	}
}
