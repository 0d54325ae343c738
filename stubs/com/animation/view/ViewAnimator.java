// Stand-in for com.animation.view.ViewAnimator (not served by any registry): starts a property
// animation of a view, as the platform's View.animate() does.
package com.animation.view;

import android.view.View;
import android.view.ViewPropertyAnimator;

public final class ViewAnimator {
    private ViewAnimator() {
    }

    public static ViewPropertyAnimator animate(View view) {
        return view.animate();
    }
}
