/*
 * Caches a separator row's name text view so a recycled row skips the lookup.
 */
package com.melletix.k9.mail.exchange.notes.row;

import android.widget.TextView;

class SeparatorElement$ViewHolder
    {

        TextView nameText;

        SeparatorElement$ViewHolder(TextView nameText)
        {
            this.nameText = nameText;
        }
    }
