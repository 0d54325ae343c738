/*
 * Shows a pattern-drawing unlock screen and checks each finished pattern against the stored hash
 * through the LockscreenManager singleton. A wrong pattern of at least four cells spends one
 * attempt. Once the count drops below zero, the view is disabled; tick callbacks keep it disabled,
 * and the countdown-finished callback enables it again.
 */
package pl.meldetro.securephone.lockscreen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import group.pals.android.lib.ui.lockpattern.widget.LockPatternView;
import group.pals.android.lib.ui.lockpattern.widget.LockPatternUtils;

import java.util.List;

import pl.meldetro.securephone.android.R;

public class PatternLockscreenFragment extends AbstractLockscreenFragment implements LockPatternView.OnPatternListener {
	
	/** The pattern that user enters */
	LockPatternView patternView;

	/**
	 * Created in onCreateView, so the delayed clear after a wrong pattern is posted to the looper
	 * of the thread that built the view.
	 */
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		handler = new Handler();

		// Inflate a new LayoutInflater with THEME_LIGHT
		// style as base
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.Alp_Theme_Light);
		// clone the inflater using the ContextThemeWrapper
		LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
		View view = localInflater.inflate(R.layout.pin_access_lock_pattern,
				null);

		bindPatternView(view);

		return view;
	}

	private void bindPatternView(View view) {
		patternView = (LockPatternView) view.findViewById(R.id.alp_view_lock_pattern);
		patternView.setOnPatternListener(this);
		// Stealth mode hides the drawn path, so it is on exactly when the showEnteredPattern
		// setting is off.
		patternView.setInStealthMode(!LockscreenManager.getInstance().getShowEnteredPattern());
	}

	@Override
	public void onPatternStart() {
		patternView.setDisplayMode(LockPatternView.DisplayMode.Correct);		
	}

	@Override
	public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
		
	}

	@Override
	public void onPatternDetected(final List<LockPatternView.Cell> pattern) {

		String typedPass = LockPatternUtils.patternToString(pattern);

		// checkPassword reloads the stored hash from preferences, compares it with the hash of the
		// pattern's string form, and then clears it. Every detected pattern therefore reads
		// preferences again.
		boolean notLockedYet = LockscreenManager.getInstance().checkPassword(typedPass);
		if (notLockedYet) {

			onPasswordAccepted();

		} else {
			patternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);

			// only patterns of at least 4 cells count as an attempt
			int attempts = LockscreenManager.getInstance().getRemainingAttempts();
			if (pattern.size() >= 4) { // minimal number of dots
				attempts = LockscreenManager.getInstance().decrementAttempts();
			}

			// Starting from DEFAULT_ATTEMPTS of 5, the fifth counted miss leaves 0 and still
			// allows retries; the sixth leaves -1 and blocks input.
			if (attempts < 0) {
				onAttemptsExceeded();
				patternView.clearPattern();
				onPatternCleared();
			} else {
				// A wrong pattern that does not block input stays visible in Wrong mode for 500 ms
				// before it is cleared.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						patternView.clearPattern();
					}
				}, 500);
			}
		}
	}

	@Override
	public void onPatternCleared() {

	}

	@Override
	protected void onAttemptsExceeded() {
		super.onAttemptsExceeded();
		patternView.setEnabled(false);
	}

	@Override
	public void onTick(long unlockAllowance) {
		super.onTick(unlockAllowance);
		patternView.setEnabled(false);
	}

	@Override
	public void onCountdownFinished() {
		super.onCountdownFinished();
		patternView.setEnabled(true);
	}

}
