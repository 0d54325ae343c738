package pl.meldetro.securemail.lockscreen.prefs;

import android.view.View;

import pl.meldetro.securemail.R;

/**
 * "I already have a code" shows the code entry; "I don't have a code" goes back to sending one.
 */
class HaveCodeClickListener implements View.OnClickListener {

    final ResetLockscreenActivity activity;

    HaveCodeClickListener(ResetLockscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.setSendMode(v.getId() != R.id.alreadyHaveCode);
    }
}
