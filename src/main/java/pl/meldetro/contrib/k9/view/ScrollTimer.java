/*
 * Countdown timer that scrolls a horizontal view right by step pixels on every tick until the time
 * runs out; a step below 2 scrolls by 1, and finishing does nothing.
 */
package pl.meldetro.contrib.k9.view;

import android.os.CountDownTimer;
import android.widget.HorizontalScrollView;

class ScrollTimer extends CountDownTimer {
	final ScrollOwner owner;
	final int step;
	final HorizontalScrollView scrollView;
	
	ScrollTimer(ScrollOwner owner, long millisInFuture, long countDownInterval, int step, HorizontalScrollView view) {
		super(millisInFuture, countDownInterval);
		this.owner  = owner;
		this.step = step;
		this.scrollView = view;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		if (step > 1) {	
			scrollView.smoothScrollBy(step, 0);
		} else {
			scrollView.smoothScrollBy(1, 0);
		}
	}

	@Override
	public void onFinish() {
	
	}
};
