/*
 * Groups the footer's text view and progress bar so both can be reached together.
 */
package com.melletix.k9.activity.messagelist;

import android.widget.ProgressBar;
import android.widget.TextView;

class MessageListFragment$FooterViewHolder {
    public TextView footerText;
    public ProgressBar progressBar;
}
