package pl.meldetro.contrib.k9.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melletix.k9.MLog;

/**
 * Opens the links of a shown message outside the message view, in the app that handles them.
 */
public class ContentWebViewClient extends WebViewClient {
    private final Activity activity;
    /**
     * The address the message was sent to, logged with a link no app can open.
     */
    private final String recipient;

    public ContentWebViewClient(Activity activity, String recipient) {
        this.activity = activity;
        this.recipient = recipient;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            MLog.warn(MLog.getTag(this), "No app opens " + url + " of the message to " + recipient);
        }
        return true;
    }
}
