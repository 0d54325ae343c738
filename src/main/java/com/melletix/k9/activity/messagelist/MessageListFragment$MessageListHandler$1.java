/*
 * Posted task that writes text into the list footer and shows or hides its progress bar. It does
 * nothing when the footer or its view-holder tag is missing.
 */
package com.melletix.k9.activity.messagelist;

import android.view.View;

class MessageListFragment$MessageListHandler$1 implements Runnable
    {
        
		final MessageListFragment$MessageListHandler handler;
		final String text;
		final boolean footerVisible;

		MessageListFragment$MessageListHandler$1(MessageListFragment$MessageListHandler handler,
				String text, boolean footerVisible)
        {
            this.handler = handler;
            this.text = text;
            this.footerVisible = footerVisible;
		}

		@Override
		public void run()
        {
            if (handler.fragment.footerView != null)
            {
                MessageListFragment$FooterViewHolder holder = (MessageListFragment$FooterViewHolder)handler.fragment.footerView.getTag();
                if (holder != null)
                {
                    holder.footerText.setText(text);
                    // INVISIBLE keeps the bar's space, so the footer text does not move.
                    holder.progressBar.setVisibility(footerVisible ? View.VISIBLE : View.INVISIBLE);
                }
            }
        }
    }
