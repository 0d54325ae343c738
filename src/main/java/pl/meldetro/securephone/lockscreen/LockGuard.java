package pl.meldetro.securephone.lockscreen;

import android.app.Activity;
import android.content.Intent;

import pl.meldetro.securephone.lockscreen.LockscreenManager.LockMode;

/**
 * Keeps an activity behind the lock screen while the application is locked. Off until the activity
 * enables it; then each onResume shows LockscreenActivity when a lock mode is set and the
 * application is not unlocked, and each onPause schedules the automatic lock.
 */
public class LockGuard {

	private final Activity activity;
	private boolean enabled;

	public LockGuard(Activity activity) {
		this.activity = activity;
	}

	public void enable() {
		enabled = true;
	}

	public void onResume() {
		if (!enabled) {
			return;
		}
		LockscreenManager manager = LockscreenManager.getInstance();
		manager.cancelScheduledLock(activity);
		if (manager.getLockMode() != LockMode.NONE && !manager.isUnlocked()) {
			activity.startActivity(new Intent(activity, LockscreenActivity.class));
		}
	}

	public void onPause() {
		if (enabled) {
			LockscreenManager.getInstance().scheduleLock(activity);
		}
	}
}
