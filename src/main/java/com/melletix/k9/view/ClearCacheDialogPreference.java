/*
 * A settings dialog preference that clears, resets and then closes the contact cache when the
 * positive button is pressed. Any other button falls through to the default DialogPreference
 * handling. The cache helper is built once from the preference's context.
 */
package com.melletix.k9.view;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import com.melletix.k9.helper.ContactCacheHelper;

public class ClearCacheDialogPreference extends DialogPreference {

	private ContactCacheHelper cacheHelper;
	
	public ClearCacheDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		cacheHelper = new ContactCacheHelper(context);
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Clearing comes before resetting, and the helper is closed after both.
				cacheHelper.clearCache();
				cacheHelper.resetCache();
                cacheHelper.close();
				break;
			default:
				super.onClick(dialog, which);
				break;
		}
	}

}
