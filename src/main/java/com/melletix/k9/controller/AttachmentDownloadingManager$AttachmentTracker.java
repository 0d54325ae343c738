/*
 * Stands between a download and the views that show it. The download reports to one tracker, which
 * records where the download stands and repeats every event to the listeners added to it. A view
 * that attaches late can therefore read the current state and byte count, then follow the rest of
 * the download. The state starts at PREPARING, moves to a running state on a start or a progress
 * event, and ends at DOWNLOADED or FAILED; both the attachment-level and the message-level end
 * events set the final state.
 */
package com.melletix.k9.controller;

import com.melletix.k9.Account;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Part;
import com.melletix.k9.view.AttachmentView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listens to one attachment download (or to the download of the whole message holding it), keeps
 * its state and bytes so far, and passes every event on to the listeners added to it.
 */
public class AttachmentDownloadingManager$AttachmentTracker extends MessagingListener {
    /**
     * Decides which running state start and progress events set; it is fixed for the tracker's
     * life.
     */
    private final boolean showIndeterminateProgress;
    /**
     * Copy-on-write, so events can be passed on while listeners are added from another thread; a
     * listener added twice hears each event twice.
     */
    private final List<MessagingListener> listeners = new CopyOnWriteArrayList<MessagingListener>();
    /**
     * Volatile because the download's thread writes it while other threads read it.
     */
    private volatile AttachmentDownloadingManager$AttachmentTracker$State state =
            AttachmentDownloadingManager$AttachmentTracker$State.PREPARING;
    private volatile long bytesDownloaded;

    /**
     * @param showIndeterminateProgress the download reports no progress in bytes (the whole
     *            message is fetched), so it stays indeterminate until it ends
     */
    public AttachmentDownloadingManager$AttachmentTracker(boolean showIndeterminateProgress) {
        this.showIndeterminateProgress = showIndeterminateProgress;
    }

    public void addListener(MessagingListener listener) {
        // A null listener is ignored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public AttachmentDownloadingManager$AttachmentTracker$State getState() {
        return state;
    }

    public int getBytesDownloaded() {
        // Narrowed to int; the value is the last totalCount that a progress event reported.
        return (int) bytesDownloaded;
    }

    private AttachmentDownloadingManager$AttachmentTracker$State running() {
        return showIndeterminateProgress ? AttachmentDownloadingManager$AttachmentTracker$State.DOWNLOADING_INDETER
                : AttachmentDownloadingManager$AttachmentTracker$State.DOWNLOADING;
    }

    @Override
    public void onAttachmentDownloading(Account account, IMessage message, Part part, Object context,
            boolean requiresUserConfirmation) {
        state = running();
        for (MessagingListener l : listeners) {
            l.onAttachmentDownloading(account, message, part, context, requiresUserConfirmation);
        }
    }

    @Override
    public void progressChanged(long totalCount, double actualSize) {
        // totalCount is stored as the bytes so far; actualSize is only passed on to the listeners.
        bytesDownloaded = totalCount;
        state = running();
        for (MessagingListener l : listeners) {
            l.progressChanged(totalCount, actualSize);
        }
    }

    @Override
    public void onAttachmentDownloaded(Account account, IMessage message, Part part, Object context) {
        state = AttachmentDownloadingManager$AttachmentTracker$State.DOWNLOADED;
        // The views first take the part as it now is in the store, then everyone hears of it.
        for (MessagingListener l : listeners) {
            // Views that are AttachmentView.Listeners receive the stored part in a loop of their
            // own, before any listener hears the end. Each view therefore holds the new part when
            // the end arrives, whatever order the listeners were added in.
            if (l instanceof AttachmentView.Listener) {
                ((AttachmentView.Listener) l).updatePart(part);
            }
        }
        for (MessagingListener l : listeners) {
            l.onAttachmentDownloaded(account, message, part, context);
        }
    }

    @Override
    public void onAttachmentDownloadFailed(Account account, IMessage message, Part part, Object context, String error) {
        // The listeners receive the error text exactly as it was given.
        state = AttachmentDownloadingManager$AttachmentTracker$State.FAILED;
        for (MessagingListener l : listeners) {
            l.onAttachmentDownloadFailed(account, message, part, context, error);
        }
    }

    @Override
    public void attachmentFinished(Account account, String folderName, String messageUid, IMessage message) {
        // The message-level end counts as the attachment having been downloaded.
        state = AttachmentDownloadingManager$AttachmentTracker$State.DOWNLOADED;
        for (MessagingListener l : listeners) {
            l.attachmentFinished(account, folderName, messageUid, message);
        }
    }

    @Override
    public void attachmentFailed(Account account, String folderName, String messageUid, Throwable thrown) {
        state = AttachmentDownloadingManager$AttachmentTracker$State.FAILED;
        for (MessagingListener l : listeners) {
            l.attachmentFailed(account, folderName, messageUid, thrown);
        }
    }
}
