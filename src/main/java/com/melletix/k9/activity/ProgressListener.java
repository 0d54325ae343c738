package com.melletix.k9.activity;

/**
 * Told when a queued piece of work starts and ends, and when its queue is cleared.
 */
public interface ProgressListener {

    void onStart();

    void onFinish();

    void clearQueue();
}
