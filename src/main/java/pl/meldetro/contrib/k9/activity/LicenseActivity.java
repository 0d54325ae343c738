/*
 * Displays a raw text resource in a scrolling text view under a given title. Callers go through
 * start, which packs the title and resource id into the intent; onCreate reads them back.
 */
package pl.meldetro.contrib.k9.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

import pl.meldetro.securephone.activity.base.MESherlockActivity;

/**
 * Shows a licence agreement, a text file in the raw resources, under the given title.
 */
public class LicenseActivity extends MESherlockActivity {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TEXT_ID = "text_id";

    public static void start(Context context, String title, int rawTextId) {
        Intent intent = new Intent(context, LicenseActivity.class);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TEXT_ID, rawTextId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        TextView text = new TextView(this);
        // If the id extra is missing it reads as 0, which is never a valid resource id, so
        // openRawResource throws Resources.NotFoundException.
        InputStream in = getResources().openRawResource(getIntent().getIntExtra(EXTRA_TEXT_ID, 0));
        try {
            // The whole file is read into memory as UTF-8 before display. A read failure aborts
            // creation with a RuntimeException, and the stream is closed either way.
            text.setText(IOUtils.toString(in, "UTF-8"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
        // The text view is wrapped in a scroll view so text longer than the screen can be
        // scrolled.
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
