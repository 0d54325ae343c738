package com.melletix.k9.activity;

import android.os.Bundle;

import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

/**
 * Base of the mail screens. A screen builds its views in {@link #onCreateBase(Bundle, boolean)},
 * which onCreate calls once the theme is set.
 */
public class K9Activity extends MESherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateBase(savedInstanceState, true);
    }

    public void onCreateBase(Bundle savedInstanceState, boolean createActivity) {
    }
}
