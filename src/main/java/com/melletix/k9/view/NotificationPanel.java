/*
 * A dismissible notification bar inflated from a layout, holding a message view and a close
 * button. Static helpers show or hide a panel by view id inside the activity's notifications_panel
 * container, and they post the work to the UI thread. Showing reuses an existing panel with the
 * same id, so repeated calls update its text and action instead of adding panels. Tapping the
 * message removes the panel and then runs the action listener, while tapping close only removes
 * it. Calls from a fragment that is not attached are logged and ignored.
 */
package com.melletix.k9.view;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.MLog;

import pl.meldetro.securemail.R;

public class NotificationPanel extends LinearLayout {
    private static final String TAG = MLog.getTag(NotificationPanel.class);
    TextView messageView;
    /**
     * Set by showOnActivity. When it is null, tapping the message only dismisses the panel.
     */
    View.OnClickListener actionListener;
    private View closeButton;

    public NotificationPanel(Context context) {
        this(context, null);
    }

    public NotificationPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot is true, so the inflated children become children of this layout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.notification_panel, this, true);
        messageView = (TextView) findViewById(R.id.notification_panel_message);
        messageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(NotificationPanel.this);
                if (actionListener != null) actionListener.onClick(v);
            }
        });
        closeButton = findViewById(R.id.notification_panel_close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ViewGroup) getParent()).removeView(NotificationPanel.this);
            }
        });
    }

    private static void showOnActivity(final Activity activity, final String msg, final View.OnClickListener listener, final int id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup panel = (ViewGroup) activity.findViewById(R.id.notifications_panel);
                // The id acts as the key. Whatever view carries it in the container is cast to
                // NotificationPanel.
                NotificationPanel notificationPanel = (NotificationPanel) panel.findViewById(id);
                if (notificationPanel == null) {
                    notificationPanel = new NotificationPanel(activity);
                    notificationPanel.setId(id);
                    panel.addView(notificationPanel);
                }
                // Text and listener are overwritten on reuse too.
                notificationPanel.messageView.setText(msg);
                notificationPanel.actionListener = listener;
            }
        });
    }

    /**
     * isAdded guards getActivity, which returns null for a detached fragment.
     */
    public static void show(Fragment fr, final String msg, final View.OnClickListener listener, final int id) {
        if (fr.isAdded())
            showOnActivity(fr.getActivity(), msg, listener, id);
        else
            MLog.warn(TAG, "Fragment was not attached to activity. Can't show notification panel");
    }

    /**
     * Show message panel without action handling
     */
    public static void showMessage(Fragment fr, final String msg, final int id) {
        if (fr.isAdded())
            showOnActivity(fr.getActivity(), msg, null, id);
        else
            MLog.warn(TAG, "Fragment was not attached to activity. Can't show notification panel");
    }

    private static void hideOnActivity(final Activity activity, final int id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ViewGroup panel = (ViewGroup) activity.findViewById(R.id.notifications_panel);
                NotificationPanel notificationPanel = (NotificationPanel) panel.findViewById(id);
                // Hiding an id that has no panel does nothing.
                if (notificationPanel != null)
                    panel.removeView(notificationPanel);
            }
        });
    }

    public static void hide(Fragment fr, final int id) {
        if (fr.isAdded())
            hideOnActivity(fr.getActivity(), id);
        else
            MLog.warn(TAG, "Fragment was not attached to activity. Can't hide notification panel");
    }
}
