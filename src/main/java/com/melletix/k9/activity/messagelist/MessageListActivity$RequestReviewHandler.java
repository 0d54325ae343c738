/*
 * Holds review prompts back until the activity has passed onPostResume. A message that arrives
 * earlier is parked in pendingMessage and replayed by flushPendingMessage, which the activity
 * calls from onPostResume. Only the latest early message is kept.
 */
package com.melletix.k9.activity.messagelist;

import android.os.Handler;
import android.os.Message;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;

import pl.meldetro.contrib.k9.activity.ReviewRequestDialogFragment;

class MessageListActivity$RequestReviewHandler extends Handler {
    final MessageListActivity activity;
    private Message pendingMessage;

    MessageListActivity$RequestReviewHandler(MessageListActivity messageListActivity) {
        this.activity = messageListActivity;
    }

    @Override
    public void handleMessage(Message message) {
        // the dialog is shown only once the activity has been resumed
        if (this.activity.postResumed.get()) {
            showReviewIfNeeded();
        } else {
            this.pendingMessage = message;
        }
    }

    private void showReviewIfNeeded() {
        SherlockDialogFragment fragment;
        // Two independent prompts are handled here: this store-review fragment and, below, the
        // activity's own review dialog; both may appear from one call. The fragment is reused by
        // its "review" tag so that a restored one is not duplicated.
        if (this.activity.reviewContext != null && this.activity.reviewContext.shouldAsk()) {
            fragment = (SherlockDialogFragment) this.activity.getSupportFragmentManager().findFragmentByTag("review");
            if (fragment == null) {
                fragment = ReviewRequestDialogFragment.newInstance();
            }
            // Shown only when not already added; each showing raises the context's ask count.
            if (!(fragment == null || fragment.isAdded())) {
                fragment.show(this.activity.getSupportFragmentManager(), "review");
                fragment.setCancelable(false);
                this.activity.reviewContext.increaseAskCount();
            }
        }
        if (ExchangeTrialHandler.getInstance().isUnlockedByProvider() && this.activity.shouldAskReview()) {
            this.activity.showReviewDialog();
        }
    }

    public void flushPendingMessage() {
        if (this.pendingMessage != null) {
            showReviewIfNeeded();
            this.pendingMessage = null;
        }
    }
}
