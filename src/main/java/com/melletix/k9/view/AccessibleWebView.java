/*
 * A focusable TextView that starts AccessibleEmailContentActivity when clicked and passes its
 * content string as the "content" extra. init stores the constructor's context, and that context
 * later starts the activity.
 */
package com.melletix.k9.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melletix.k9.activity.AccessibleEmailContentActivity;

public class AccessibleWebView extends TextView
{
    private WebView webView;
    private Context context;
    private String content;

    public AccessibleWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context) {
    	this.context = context;
    	webView = new WebView(context);
        // Focusable in both modes so keyboard and accessibility navigation can reach the view and
        // trigger the click listener.
        setFocusable(true);
        setFocusableInTouchMode(true);
        setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openContentActivity();
			}
		});
    }
    
    final void openContentActivity() {
    	Intent i = new Intent();
    	i.setClass(context, AccessibleEmailContentActivity.class);
    	// Nothing in this class assigns content, so the extra carries the field's current value,
    	// which is null by default.
    	i.putExtra("content", content);
    	context.startActivity(i);
    }
}
