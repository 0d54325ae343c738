package pl.meldetro.contrib.k9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.meldetro.securemail.R;

/**
 * One S/MIME layer of a message in the row above its content: an icon and a text telling its
 * state. A click shows its details view.
 */
public class SmimeMessagePartView extends LinearLayout {
    private final ImageView statusIcon;
    private final TextView statusText;
    private View detailsView;

    public SmimeMessagePartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClickable(true);
        statusIcon = new ImageView(context);
        statusText = new TextView(context);
        addView(statusIcon);
        addView(statusText);
    }

    /**
     * A signed layer shows the signature icon until its check reports. Called off the UI thread,
     * so the icon is set once the view is shown.
     */
    public void setSigned(final boolean signed) {
        statusIcon.post(new Runnable() {
            @Override
            public void run() {
                statusIcon.setImageResource(signed ? R.drawable.ico_message_signed : R.drawable.ico_message_encrypted);
            }
        });
    }

    public ImageView getStatusIcon() {
        return statusIcon;
    }

    public TextView getStatusText() {
        return statusText;
    }

    public void setDetailsView(View detailsView) {
        this.detailsView = detailsView;
    }
}
