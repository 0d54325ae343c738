/*
 * One page of the message pager. newInstance puts the reference and position into the arguments
 * and keeps the adapter in a field. onCreateView wires the buttons, then load reads the message on
 * a background thread, fills account, message and messageHolder, and hands everything to the
 * SingleMessageView together with the shared listener. The listener opens or saves attachments
 * once they arrive and reloads the page when a full download ends. downloadFullMessage fetches the
 * message from the remote store on its own thread and keeps the page retained in the adapter until
 * the fetch ends.
 */
package com.melletix.k9.activity;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.misc.MessagePagerAdapter;
import com.melletix.k9.controller.AttachmentDownloadingManager$AttachmentTracker;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.helper.MessageHelper;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.view.AttachmentView;
import com.melletix.k9.view.SingleMessageView;

import java.io.File;

import pl.meldetro.contrib.k9.mail.MailMessageCallback;
import pl.meldetro.securemail.R;

/**
 * One page of the message pager: the referenced message read from the local store and shown in a
 * {@link SingleMessageView}, marked read; the rest of a partly downloaded message is fetched from
 * the server on request.
 */
public class MessageViewFragment extends SherlockFragment {
    private static final String ARG_REFERENCE = "reference";
    private static final String ARG_POSITION = "position";

    /**
     * Set only by newInstance, so it can be null; downloadFullMessage checks for that.
     */
    private MessagePagerAdapter adapter;
    private MessageReference reference;
    private int position;
    /**
     * Null until a load succeeds.
     */
    private MessageInfoHolder messageHolder;
    /**
     * Written by load's background task and read on the main thread after it finishes.
     */
    private Account account;
    private IMessage message;
    private SingleMessageView messageView;
    private final MailMessageCallback mailMessageCallback = new MailMessageCallback();

    /**
     * Told when the rest of the message has come, to show it again, and when an attachment's
     * content is here: the tag its view gave says whether to save it (and where) or to open it.
     */
    private final MessagingListener listener = new MessagingListener() {
        // Reacts only to a tag of the form {Boolean save, AttachmentView view, String path}, and
        // only while the fragment is attached.
        @Override
        public void onAttachmentDownloaded(Account account, IMessage message, Part part, final Object tag) {
            final Activity activity = getActivity();
            if (activity == null || !(tag instanceof Object[])) {
                return;
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Object[] params = (Object[]) tag;
                    AttachmentView view = (AttachmentView) params[1];
                    // true saves the content to the file at the given path; false opens it.
                    if ((Boolean) params[0]) {
                        view.saveAttachmentToFile(new Handler(), activity, new File((String) params[2]), false);
                    } else {
                        view.openAttachment(new Handler(), activity);
                    }
                }
            });
        }

        @Override
        public void attachmentFinished(Account account, String folderName, String messageUid, IMessage message) {
            // The whole message is now stored, so the page reads it again.
            reloadOnUiThread();
        }

        @Override
        public void attachmentFailed(Account account, String folderName, String messageUid, Throwable thrown) {
            MLog.error(MLog.getTag(MessageViewFragment.this), "Message not downloaded: " + thrown.getMessage());
            // Also reloads, so the page shows the state that is stored.
            reloadOnUiThread();
        }
    };

    public static MessageViewFragment newInstance(MessageReference reference, MessagePagerAdapter adapter, int position) {
        MessageViewFragment fragment = new MessageViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_REFERENCE, reference);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        // Kept in a field rather than in the arguments.
        fragment.adapter = adapter;
        return fragment;
    }

    public MessageInfoHolder getMessageHolder() {
        return messageHolder;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        reference = getArguments().getParcelable(ARG_REFERENCE);
        position = getArguments().getInt(ARG_POSITION);
        View view = inflater.inflate(R.layout.message_view, container, false);
        messageView = (SingleMessageView) view.findViewById(R.id.message_view);
        // The view is initialized before its listeners are set.
        messageView.initialize(this);
        messageView.setHeaderClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((com.melletix.k9.view.MessageHeader) v).toggle();
            }
        });
        final View showPictures = view.findViewById(R.id.show_pictures_section);
        showPictures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageView.setShowPictures(true);
                // The section is hidden once pictures are shown.
                showPictures.setVisibility(View.GONE);
            }
        });
        view.findViewById(R.id.download_remainder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttachmentDownloadingManager$AttachmentTracker tracker = new AttachmentDownloadingManager$AttachmentTracker(true);
                // The tracker reports back to this page's listener, which reloads when the fetch
                // ends.
                tracker.addListener(listener);
                downloadFullMessage(tracker, message);
            }
        });
        messageView.setAttachmentCallback(new AttachmentView.AttachmentFileDownloadCallback() {
            @Override
            public void onDownloadRequested(AttachmentView attView) {
                // Attachments are saved under the public Downloads directory.
                attView.saveAttachmentTo(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath());
            }
        });
        load();
        return view;
    }

    /**
     * Skipped when the fragment is detached or its view is gone; the old content is cleared before
     * the reload.
     */
    private void reloadOnUiThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messageView != null) {
                        messageView.clearContent();
                        load();
                    }
                }
            });
        }
    }

    /**
     * Reads the message with its parts from the local store and marks it read when its page is in
     * view, then shows it.
     */
    private void load() {
        new AsyncTask<Void, Void, MessageInfoHolder>() {
            @Override
            protected MessageInfoHolder doInBackground(Void... params) {
                try {
                    account = Preferences.getPreferences(K9.app).getAccount(reference.accountUuid);
                    IMessage loaded = reference.retrieveMessage(K9.app);
                    // Either a missing account or a missing message gives null, and nothing is
                    // shown.
                    if (account == null || loaded == null) {
                        return null;
                    }
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.BODY);
                    // The body is fetched so that the parts are there when the view shows them.
                    loaded.getFolder().fetch(new IMessage[] { loaded }, fp, null);
                    // Set only once the fetch has succeeded.
                    message = loaded;
                    return MessageHelper.getInstance(K9.app).toInfoHolder(loaded);
                } catch (Exception e) {
                    MLog.error(MLog.getTag(MessageViewFragment.this), "Message not loaded: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(MessageInfoHolder holder) {
                // The view may have been destroyed or the fragment detached while the task ran.
                if (holder == null || messageView == null || getActivity() == null) {
                    return;
                }
                messageHolder = holder;
                // only the page in view: the pager loads its neighbours too, and tells them apart by this hint
                if (!message.isFlagSet(Flag.SEEN) && getUserVisibleHint()) {
                    K9.app.getMessagingController(account).setFlag(new IMessage[] { message }, Flag.SEEN, true, null);
                }
                messageView.setHeaders(holder);
                messageView.setMessageDownloadState(message, account);
                // The S/MIME warning is updated only for signed or encrypted messages.
                if (holder.signed || holder.encrypted) {
                    messageView.updateSmimeWarning();
                }
                try {
                    MessagingController controller = K9.app.getMessagingController(account);
                    // If this fails, the error is only logged and the headers already set stay on
                    // the page.
                    messageView.loadMessage(account, message, controller, listener, mailMessageCallback);
                } catch (Exception e) {
                    MLog.error(MLog.getTag(MessageViewFragment.this), "Message not shown: " + e.getMessage());
                }
            }
        }.execute();
    }

    /**
     * Called by the content builder once the content is in place.
     */
    public void onLoadFinished(boolean loaded, boolean attachmentsEnabled) {
        setAttachmentButtonsEnabled(attachmentsEnabled);
    }

    /**
     * Does nothing once the view is gone.
     */
    public void setAttachmentButtonsEnabled(boolean enabled) {
        if (messageView != null) {
            messageView.setAttachmentsEnabled(enabled);
        }
    }

    /**
     * Fetches the whole message from the server into the local store; the tracker hears how it
     * went. While it runs the page is kept in the pager.
     */
    public void downloadFullMessage(final AttachmentDownloadingManager$AttachmentTracker tracker, final IMessage message) {
        // The thread uses the account and holder as they are when the call is made.
        final Account account = this.account;
        final MessageInfoHolder holder = messageHolder;
        messageView.resetDownloadState(true);
        if (adapter != null && holder != null) {
            // Keeps this page in the pager while the fetch runs; it is released in finally.
            adapter.retainItem(holder);
        }
        // Tells the tracker the fetch has started.
        tracker.onAttachmentDownloading(account, message, null, null, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String folderName = message.getFolder().getName();
                String uid = message.getUid();
                AbstractLocalMessageFolder local = null;
                Folder remote = null;
                try {
                    local = account.getLocalStore().getFolder(folderName);
                    local.open(Folder.OpenMode.READ_WRITE);
                    // The remote folder is found by the local folder's remote name.
                    remote = account.getRemoteStore().getFolder(local.getRemoteName());
                    remote.open(Folder.OpenMode.READ_WRITE);
                    IMessage remoteMessage = remote.getMessage(uid);
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.BODY);
                    remote.fetch(new IMessage[] { remoteMessage }, fp, null);
                    local.appendMessages(new IMessage[] { remoteMessage });
                    // The message is read back from the local store and marked as fully downloaded
                    // before the tracker gets it.
                    IMessage stored = local.getMessage(uid);
                    stored.setFlag(Flag.X_DOWNLOADED_FULL, true);
                    tracker.attachmentFinished(account, folderName, uid, stored);
                } catch (Exception e) {
                    // Any exception counts as a failure and is reported to the tracker.
                    tracker.attachmentFailed(account, folderName, uid, e);
                } finally {
                    // Closes whichever folders were opened, the remote one first.
                    if (remote != null) {
                        remote.close();
                    }
                    if (local != null) {
                        local.close();
                    }
                    // The release is posted to the UI thread, and only while the fragment is still
                    // attached.
                    if (adapter != null && holder != null && getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.releaseItem(holder);
                            }
                        });
                    }
                }
            }
        }).start();
    }

    @Override
    public void onDestroyView() {
        // Cleared so that pending loads and reloads skip this view.
        messageView = null;
        super.onDestroyView();
    }
}
