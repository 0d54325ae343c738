/*
 * Fetches the shared ReviewContext off the UI thread, then stores it on the activity and sends
 * message 0 to the activity's reviewHandler, which decides when a review prompt may appear. The
 * handler must exist before this runs: the activity creates it in onCreate and starts this task in
 * onStart.
 */
package com.melletix.k9.activity.messagelist;

import android.os.AsyncTask;

import com.melletix.k9.MLog;

import pl.meldetro.securephone.review.ReviewContext;

class MessageListActivity$RequestReviewAsyncTask extends AsyncTask<Void, Void, ReviewContext> {
    final MessageListActivity activity;

    MessageListActivity$RequestReviewAsyncTask(MessageListActivity messageListActivity) {
        this.activity = messageListActivity;
    }

    @Override
    protected ReviewContext doInBackground(Void... voids) {
        long start = System.currentTimeMillis();
        ReviewContext instance = ReviewContext.getInstance();
        MLog.debug("BENCH", "RequestReviewAsyncTask doInBackground " + (System.currentTimeMillis() - start));
        return instance;
    }

    @Override
    protected void onPostExecute(ReviewContext reviewContext) {
        this.activity.reviewContext = reviewContext;
        this.activity.reviewHandler.sendEmptyMessage(0);
    }
}
