/*
 * Holds one activity; finishOnLock asks the shared LockscreenManager instance to lock, then
 * finishes that activity.
 */
package com.melletix.k9.activity.messagelist;

import android.app.Activity;

import pl.meldetro.securephone.lockscreen.LockscreenManager;

public class LockScreenListener {

	private Activity activity;

	public LockScreenListener(Activity activity) {
		this.activity = activity;
	}

	public void finishOnLock() {
		LockscreenManager.getInstance().lock();
		activity.finish();
	}

}
