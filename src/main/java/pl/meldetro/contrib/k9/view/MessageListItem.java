/*
 * Holds one message-list row and the child views of its layout, so an adapter can fill them
 * directly without looking them up again. The view references are found once in onFinishInflate,
 * so they stay null for a row built in code rather than inflated from a layout. The row's position
 * and checked state are set from outside.
 */
package pl.meldetro.contrib.k9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.activity.messagelist.MessageListFragment$MessageListAdapter;

import pl.meldetro.securemail.R;

/**
 * One row of the message list (layout message_list_item). The adapter binds its views and keeps
 * the row's position in it.
 */
public class MessageListItem extends LinearLayout {

    public CheckBox selectionCheckbox;
    public View chip;
    public TextView from;
    public TextView date;
    public TextView subject;
    public TextView preview;
    public ImageView cryptoIcon;
    public View internalDateIndicator;
    public ImageView attachmentIcon;
    public CheckBox flagToggle;
    /**
     * Starts as NONE, so a row whose level is never set reads as unprotected.
     */
    public MessageListItem$CryptoLvl cryptoLevel = MessageListItem$CryptoLvl.NONE;

    private int position;
    private MessageListFragment$MessageListAdapter adapter;

    public MessageListItem(Context context) {
        super(context);
    }

    public MessageListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after the layout's children exist; an id missing from the layout leaves its field
        // null.
        selectionCheckbox = (CheckBox) findViewById(R.id.selection_checkbox);
        chip = findViewById(R.id.chip);
        from = (TextView) findViewById(R.id.from);
        date = (TextView) findViewById(R.id.date);
        subject = (TextView) findViewById(R.id.subject);
        preview = (TextView) findViewById(R.id.preview);
        cryptoIcon = (ImageView) findViewById(R.id.crypto_icon);
        internalDateIndicator = findViewById(R.id.internal_date_indicator);
        attachmentIcon = (ImageView) findViewById(R.id.attachment_icon);
        flagToggle = (CheckBox) findViewById(R.id.flag_toggle);
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public int getPosition() {
        return position;
    }

    public void setAdapter(MessageListFragment$MessageListAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Selection is shown through the activated state, which state-list drawables using
     * state_activated react to.
     */
    public void setItemChecked(boolean checked) {
        setActivated(checked);
    }
}
