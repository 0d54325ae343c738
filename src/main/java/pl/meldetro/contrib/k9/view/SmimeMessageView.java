package pl.meldetro.contrib.k9.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;


/**
 * The S/MIME layers of a message above its content: a row of part views, the details of the
 * selected part below it, then the content (R.id.message_content).
 */
public class SmimeMessageView extends LinearLayout {
    private LinearLayout partsLayout;
    private LinearLayout detailsLayout;
    private int selectedPartId;
    private String sender;

    public SmimeMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds the parts row and the details area above the content; hidden until shown.
     */
    public void init() {
        HorizontalScrollView scroll = new HorizontalScrollView(getContext());
        partsLayout = new LinearLayout(getContext());
        partsLayout.setOrientation(HORIZONTAL);
        scroll.addView(partsLayout);
        addView(scroll, 0);
        detailsLayout = new LinearLayout(getContext());
        detailsLayout.setOrientation(VERTICAL);
        addView(detailsLayout, 1);
        setVisibility(GONE);
    }

    /**
     * Before a part is added: none is selected.
     */
    public void prepare() {
        selectedPartId = 0;
    }

    public LinearLayout getPartsLayout() {
        return partsLayout;
    }

    public int getSelectedPartId() {
        return selectedPartId;
    }

    public void setSelectedPartId(int selectedPartId) {
        this.selectedPartId = selectedPartId;
    }

    /**
     * The sender the signatures of this message are checked against.
     */
    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public void showPartDetails(Activity activity, final View details) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detailsLayout.removeAllViews();
                if (details.getParent() != null) {
                    ((ViewGroup) details.getParent()).removeView(details);
                }
                detailsLayout.addView(details);
            }
        });
    }

    public void hidePartDetails(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                detailsLayout.removeAllViews();
            }
        });
    }
}
