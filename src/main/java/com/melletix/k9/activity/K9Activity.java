package com.melletix.k9.activity;

import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

/**
 * Base of the mail screens.
 */
public class K9Activity extends MESherlockFragmentActivity {
}
