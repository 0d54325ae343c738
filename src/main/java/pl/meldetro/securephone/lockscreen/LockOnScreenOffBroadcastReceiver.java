package pl.meldetro.securephone.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Locks the application when the screen turns off; registered by LockscreenManager while that
 * option is on.
 */
public class LockOnScreenOffBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			LockscreenManager.getInstance().lock();
		}
	}
}
