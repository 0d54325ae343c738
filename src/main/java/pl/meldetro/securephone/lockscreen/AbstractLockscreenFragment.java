package pl.meldetro.securephone.lockscreen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import pl.meldetro.securemail.lockscreen.prefs.ResetLockscreenActivity;
import pl.meldetro.securephone.android.R;

/**
 * Base of the screens that unlock the application, shown by LockscreenActivity. The right password
 * unlocks the application and closes that activity; giving up leaves the application, still
 * locked. After too many wrong attempts entry waits for LockscreenManager's countdown, which this
 * fragment follows while it is shown. A forgotten password is reset through a code mailed to an
 * account (ResetLockscreenActivity).
 */
public abstract class AbstractLockscreenFragment extends Fragment implements OnTickListener {

	/** Shows what went wrong and how long entry stays disabled */
	protected TextView errorText;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		errorText = (TextView) view.findViewById(R.id.errorText);
		view.findViewById(R.id.resetLockscreen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), ResetLockscreenActivity.class));
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		LockscreenManager.getInstance().setTickListener(this);
	}

	@Override
	public void onPause() {
		LockscreenManager.getInstance().removeTickListener(this);
		super.onPause();
	}

	protected void onPasswordAccepted() {
		LockscreenManager.getInstance().unlock();
		getActivity().finish();
	}

	protected void onCancel() {
		getActivity().moveTaskToBack(true);
	}

	/**
	 * Shakes the screen sideways.
	 */
	protected void onWrongPassword() {
		TranslateAnimation shake = new TranslateAnimation(0, 20, 0, 0);
		shake.setDuration(400);
		shake.setInterpolator(new CycleInterpolator(4));
		getView().startAnimation(shake);
	}

	protected void onAttemptsExceeded() {
		LockscreenManager.getInstance().startCountdown();
	}

	@Override
	public void onTick(long unlockAllowance) {
		errorText.setText(getString(R.string.pin_access_countdown, (int) (unlockAllowance / 1000)));
		errorText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onCountdownFinished() {
		errorText.setVisibility(View.INVISIBLE);
	}
}
