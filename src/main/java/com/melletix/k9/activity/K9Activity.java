package com.melletix.k9.activity;

import android.os.Bundle;

import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

/**
 * Base of the mail screens. A screen that builds itself in onCreateBase gets it called at the end
 * of onCreate, with whether it is restored from saved state.
 */
public class K9Activity extends MESherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateBase(savedInstanceState, savedInstanceState != null);
    }

    public void onCreateBase(Bundle savedInstanceState, boolean fullInstanceSaved) {
    }
}
