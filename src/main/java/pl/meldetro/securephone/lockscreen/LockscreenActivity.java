package pl.meldetro.securephone.lockscreen;

import android.os.Bundle;

import pl.meldetro.securephone.activity.base.MEFragmentActivity;
import pl.meldetro.securephone.lockscreen.LockscreenManager.LockMode;

/**
 * Shows the PIN or the pattern screen of the current lock mode over the locked application. The
 * fragment closes it once the application is unlocked.
 */
public class LockscreenActivity extends MEFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LockscreenManager manager = LockscreenManager.getInstance();
		if (manager.getLockMode() == LockMode.NONE || manager.isUnlocked()) {
			finish();
			return;
		}
		if (savedInstanceState == null) {
			AbstractLockscreenFragment fragment = manager.getLockMode() == LockMode.PATTERN
					? new PatternLockscreenFragment() : new PinLockscreenFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	/**
	 * The lock may be cleared while this screen waits behind the reset screen; then it closes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (LockscreenManager.getInstance().getLockMode() == LockMode.NONE) {
			finish();
		}
	}

	/**
	 * Back leaves the application instead of revealing it.
	 */
	@Override
	public void onBackPressed() {
		moveTaskToBack(true);
	}
}
