// Stand-in for HoloEverywhere's Spinner (served as org.holoeverywhere:library, but that build
// carries its own support-v4 classes, prebuilt R classes and themes): the platform Spinner.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Spinner extends android.widget.Spinner {
    public Spinner(Context context) {
        super(context);
    }

    public Spinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
