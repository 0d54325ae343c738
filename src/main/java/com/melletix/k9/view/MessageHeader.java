/*
 * Lays out a vertical header of four text views created in code: sender, date, subject and
 * recipients. populate fills them from a MessageInfoHolder. toggle, collapse and isExpanded all
 * read or set the recipients view's visibility, which is the only expanded state, so there is no
 * separate flag to keep in step.
 */
package com.melletix.k9.view;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.MessagingException;

import java.util.Date;

/**
 * The message's sender, date and subject; expanded, also its To and Cc recipients. A click on the
 * header goes to the listener set with {@link #setClickListener}.
 */
public class MessageHeader extends LinearLayout {
    private final TextView from;
    private final TextView date;
    private final TextView subject;
    /**
     * Its visibility is the expanded state that toggle, collapse and isExpanded share.
     */
    private final TextView recipients;

    public MessageHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        from = addText(context);
        date = addText(context);
        subject = addText(context);
        recipients = addText(context);
        // Starts collapsed until toggle shows it.
        recipients.setVisibility(GONE);
    }

    private TextView addText(Context context) {
        TextView text = new TextView(context);
        addView(text);
        return text;
    }

    public void populate(MessageInfoHolder holder) throws MessagingException {
        IMessage message = holder.message;
        from.setText(Address.toString(message.getFrom()));
        // Falls back to the holder's date when the message has no sent date; when both are null
        // the date text is left empty.
        Date sent = message.getSentDate() != null ? message.getSentDate() : holder.date;
        // Uses the device's locale date and time formats, joined with one space: the date part,
        // then the time part.
        date.setText(sent != null ? DateFormat.getDateFormat(getContext()).format(sent) + " "
                + DateFormat.getTimeFormat(getContext()).format(sent) : "");
        subject.setText(message.getSubject());
        String to = Address.toString(message.getRecipients(RecipientType.TO));
        String cc = Address.toString(message.getRecipients(RecipientType.CC));
        // When Address.toString gives null for one list, only the other is shown; when both are
        // present, the To text is on the first line and the Cc text on the second.
        recipients.setText(to == null ? cc : cc == null ? to : to + "\n" + cc);
    }

    public void setClickListener(View.OnClickListener listener) {
        setOnClickListener(listener);
    }

    /**
     * Shows or hides the recipients; the fragment calls it from its header click listener.
     */
    public void toggle() {
        // Only VISIBLE counts as expanded, so a view set INVISIBLE elsewhere would be made visible
        // by the next toggle.
        recipients.setVisibility(isExpanded() ? GONE : VISIBLE);
    }

    public void collapse() {
        recipients.setVisibility(GONE);
    }

    public boolean isExpanded() {
        return recipients.getVisibility() == VISIBLE;
    }
}
