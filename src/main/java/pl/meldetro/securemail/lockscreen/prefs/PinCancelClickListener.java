/*
 * On click, finishes the activity hosting the PIN fragment, closing setup without writing anything
 * first.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.view.View;

/**
 * Leaves PIN setup without saving anything.
 */
class PinCancelClickListener implements View.OnClickListener {

    final NewPinLockscreenFragment fragment;

    PinCancelClickListener(NewPinLockscreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getActivity().finish();
    }
}
