package pl.meldetro.securemail.lockscreen.prefs;

import android.view.View;

/**
 * A tap on the summary switches between sending a code and entering one.
 */
class ResetSummaryClickListener implements View.OnClickListener {

    final ResetLockscreenActivity activity;

    ResetSummaryClickListener(ResetLockscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setSendMode(!activity.sendMode);
    }
}
