/*
 * Bundles what a message content builder needs from the hosting message view, plus a few
 * operations on it. These cover adding attachment views, revealing the hidden pictures and
 * attachments sections, reaching the activity and the loader executor, and storing certificates
 * from signed mail. The builder reads the package-private fields directly. Visibility changes are
 * posted to the affected view's thread, so they can be requested from a loader thread.
 */
package pl.meldetro.contrib.k9.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageViewFragment;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.view.AttachmentView;

import org.bouncycastle.cert.X509CertificateHolder;

import java.util.Collection;
import java.util.concurrent.ExecutorService;

import pl.meldetro.contrib.k9.mail.MailMessageCallback;
import pl.meldetro.contrib.securemail.util.FragmentRemovedFromActivityException;
import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.crypto.CertStoreException;


/**
 * What the content builder of one shown message reaches out to: the fragment and its views,
 * attachment views, the part listener and the store of others' certificates.
 */
public class MessageContentCallbacks {
    private final MessageViewFragment messageViewFragment;
    final LayoutInflater inflater;
    private final AttachmentView.AttachmentFileDownloadCallback attachmentCallback;
    private final IMessage message;
    final Account account;
    private final MessagingController controller;
    private final MessagingListener listener;
    private final ExecutorService executor;
    final MailMessageCallback partListener;
    private final View showPicturesSection;
    private final View showAttachmentsView;
    final LinearLayout attachmentsLayout;
    /**
     * One importer per message view; it keeps no state of its own.
     */
    private final CertificateImport certificateStore = new CertificateImport();

    public MessageContentCallbacks(MessageViewFragment messageViewFragment, LayoutInflater inflater,
            AttachmentView.AttachmentFileDownloadCallback attachmentCallback, IMessage message, Account account,
            MessagingController controller, MessagingListener listener, ExecutorService executor,
            MailMessageCallback partListener, View showPicturesSection, View showAttachmentsView,
            LinearLayout attachmentsLayout) {
        this.messageViewFragment = messageViewFragment;
        this.inflater = inflater;
        this.attachmentCallback = attachmentCallback;
        this.message = message;
        this.account = account;
        this.controller = controller;
        this.listener = listener;
        this.executor = executor;
        this.partListener = partListener;
        this.showPicturesSection = showPicturesSection;
        this.showAttachmentsView = showAttachmentsView;
        this.attachmentsLayout = attachmentsLayout;
    }

    /**
     * Loader threads call this after long work. A fragment detached in the meantime yields a
     * checked exception instead of a null activity that would fail later.
     */
    public Activity getActivityOrThrow() throws FragmentRemovedFromActivityException {
        Activity activity = messageViewFragment.getActivity();
        if (activity == null) {
            throw new FragmentRemovedFromActivityException("Message view is no longer in an activity");
        }
        return activity;
    }

    CertificateImport getCertificateStore() {
        return certificateStore;
    }

    /**
     * An attachment view for the part, tagged with its content id so an inline picture's view can
     * be taken out again, added to the given layout.
     */
    void addAttachmentView(Part part, LinearLayout into) throws MessagingException {
        // Inflated without a parent; the view gets its layout parameters when it is added to into.
        AttachmentView view = (AttachmentView) inflater.inflate(R.layout.message_view_attachment, null);
        view.setFragment(messageViewFragment);
        view.setDownloadCallback(attachmentCallback);
        view.setTag(part.getContentId());
        // populate receives everything the view needs to download or open the part: the message,
        // account, controller and listener.
        view.populate(part, message, account, controller, listener);
        into.addView(view);
        // Posted so the visibility change runs on the view's own thread even when this is called
        // from the loader thread. Repeated calls only set VISIBLE again.
        showAttachmentsView.post(new Runnable() {
            @Override
            public void run() {
                showAttachmentsView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The message has pictures on the network, which are not loaded until the user asks.
     */
    void onRemotePictures() {
        // Posted for the same reason as in addAttachmentView; calling this more than once has no
        // further effect.
        showPicturesSection.post(new Runnable() {
            @Override
            public void run() {
                showPicturesSection.setVisibility(View.VISIBLE);
            }
        });
    }

    ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Certificates that came with a signed message go to the store of others' certificates, so
     * mail to their owners can be encrypted.
     */
    static class CertificateImport {
        /**
         * Each certificate is handled on its own. One that cannot be parsed (IOException) or
         * stored (CertStoreException) is logged and skipped, and the rest are still tried. For
         * example, with three certificates and a broken second one, the first and third are
         * stored.
         */
        void addCertificates(Collection<byte[]> certificates) {
            for (byte[] encoded : certificates) {
                try {
                    SmimeLibrary.getCertificateChecker().addCertificate(new X509CertificateHolder(encoded));
                } catch (CertStoreException e) {
                    MLog.warn(MLog.getTag(this), "Certificate not stored: " + e.getMessage());
                } catch (java.io.IOException e) {
                    MLog.warn(MLog.getTag(this), "Certificate not read: " + e.getMessage());
                }
            }
        }
    }
}
