/*
 * Long-press listener that shows a short check-mail toast, through Utils.showToastAdjusted with
 * the pressed view, when the progress bar layout is long-pressed.
 */
package com.melletix.k9.activity.messagelist;

import android.view.View;
import android.widget.Toast;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.Utils;

class MessageListFragment$12 implements View.OnLongClickListener {
    final MessageListFragment fragment;

    MessageListFragment$12(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public boolean onLongClick(View view) {
        switch (view.getId()) {
            case R.id.actionbar_pb_linear_layuot:
                Utils.showToastAdjusted(this.fragment.getActivity(), view, this.fragment.getString(R.string.check_mail_action), Toast.LENGTH_SHORT);
                break;
        }
        // True is returned for every view id, so the long press is consumed even when no toast was
        // shown.
        return true;
    }
}
