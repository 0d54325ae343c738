/*
 * A ViewPager that shows one message view per page; getCurrentPosition returns the index of the
 * shown page, the same value as getCurrentItem.
 */
package pl.meldetro.contrib.k9.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager that holds one message view a page.
 */
public class WebViewPager extends ViewPager {

    public WebViewPager(Context context) {
        super(context);
    }

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public int getCurrentPosition() {
        return getCurrentItem();
    }
}
