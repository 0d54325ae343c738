package com.melletix.k9.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A message's content, given as HTML in the "content" extra, as plain focusable text a screen
 * reader can read.
 */
public class AccessibleEmailContentActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String content = getIntent().getStringExtra("content");
        TextView text = new TextView(this);
        text.setFocusable(true);
        text.setText(content != null ? Html.fromHtml(content) : "");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
