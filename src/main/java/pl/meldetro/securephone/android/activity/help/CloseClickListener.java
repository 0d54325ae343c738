/*
 * Click listener that finishes the activity hosting the given fragment.
 */
package pl.meldetro.securephone.android.activity.help;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Closes the tutorial that shows the fragment.
 */
class CloseClickListener implements View.OnClickListener {

    private final Fragment fragment;

    CloseClickListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // Finishing the host closes the whole tutorial, not just this page.
        fragment.getActivity().finish();
    }
}
