// Stand-in for HoloEverywhere's ListView (served as org.holoeverywhere:library, but that build
// carries its own support-v4 classes, prebuilt R classes and themes): the platform ListView.
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ListView extends android.widget.ListView {
    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
