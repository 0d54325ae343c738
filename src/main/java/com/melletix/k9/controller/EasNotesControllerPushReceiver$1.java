/*
 * Turns two MessagingListener callbacks into a one-shot signal for the notes push receiver's
 * syncFolder. syncFolder creates the latch, hands this listener to queueSynchronizeFolder and then
 * waits.
 */
package com.melletix.k9.controller;

import com.melletix.k9.Account;

import java.util.concurrent.CountDownLatch;

/**
 * Releases the latch once the synchronized folder reports back.
 */
class EasNotesControllerPushReceiver$1
                extends MessagingListener
{
    final EasNotesControllerPushReceiver receiver;
    final CountDownLatch latch;
    
    EasNotesControllerPushReceiver$1(EasNotesControllerPushReceiver
                                                receiver, CountDownLatch latch)
    {
        this.receiver = receiver;
        this.latch = latch;
    }
    
    @Override
    public void onFolderStatsUpdated(Account account, String folder, int unreadMessageCount, int flaggedMessageCount)
    {
        // The count starts at one, so the first of the two callbacks releases the waiter. A second
        // countDown at zero changes nothing.
        latch.countDown();
    }
    
    @Override
    public void onFolderRenamed(Account account, String oldFolder, String
                                newFolder)
    {
        latch.countDown();
    }
}
