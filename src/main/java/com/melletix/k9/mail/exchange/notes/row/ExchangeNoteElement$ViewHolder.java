/*
 * Caches a note row's subject, date and body text views plus its top layout, so createView can
 * refill a recycled row without looking the views up again.
 */
package com.melletix.k9.mail.exchange.notes.row;

import android.widget.LinearLayout;
import android.widget.TextView;

class ExchangeNoteElement$ViewHolder
    {

        TextView subjectText;
        TextView dateText;
        TextView bodyText;
        LinearLayout topLayout;

        ExchangeNoteElement$ViewHolder(TextView subjectText, TextView dateText, TextView bodyText, LinearLayout topLayout)
        {
            this.subjectText = subjectText;
            this.dateText = dateText;
            this.bodyText = bodyText;
            this.topLayout = topLayout;
        }
    }
