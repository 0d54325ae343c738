/*
 * Caches the container, text and icon views of an action row, so createView can refill a recycled
 * view without looking them up again.
 */
package com.melletix.k9.mail.exchange.notes.row;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

class ActionElement$ViewHolder
    {

        TextView text;
        ImageView icon;
        RelativeLayout container;

        ActionElement$ViewHolder(RelativeLayout container, TextView text, ImageView icon)
        {
            this.text = text;
            this.icon = icon;
            this.container = container;
        }
    }
