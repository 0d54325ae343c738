package pl.meldetro.contrib.k9.view;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageViewFragment;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.BodyPart;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.store.MELocalStore$LocalBinaryBody;
import com.melletix.k9.view.MessageWebView;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.asn1.ASN1OctetString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;


import pl.meldetro.contrib.bc.asn1.DefaultParserCustomizer;
import pl.meldetro.contrib.bc.asn1.ParserContext;
import pl.meldetro.contrib.k9.mail.SignatureUtils;
import pl.meldetro.contrib.k9.mail.SmimeClassifier;
import pl.meldetro.contrib.k9.mail.SmimeContentTypes;
import pl.meldetro.contrib.securemail.util.FragmentRemovedFromActivityException;
import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.smime.LicenseSettings;
import pl.meldetro.smimelib.smime.CmsMessage;
import pl.meldetro.smimelib.smime.DecryptMessageThread;
import pl.meldetro.smimelib.smime.SignedMessage;
import pl.meldetro.smimelib.smime.StatusListener;
import pl.meldetro.smimelib.smime.StreamConsumer;

/**
 * Builds the views of one message: its text or HTML in the web view, its attachments, and for a
 * signed or encrypted message the S/MIME view with the signature's or encryption's state above the
 * signed or decrypted content, which is opened on a loader thread.
 */
public class MessageContentViewBuilder {
    private static final Pattern REMOTE_PICTURE = Pattern.compile("<img[^>]+src\\s*=\\s*[\"']?https?:", Pattern.CASE_INSENSITIVE);

    private final Context context;
    final IMessage message;
    final MessageContentCallbacks callbacks;
    final MessageViewFragment messageViewFragment;
    private final LinearLayout progressBar;
    final MessageWebView webView;
    private final LinearLayout attachmentsContainer;
    boolean showAttachments = true;
    /**
     * Parse signed content with its bodies (false) or headers only.
     */
    final boolean parseOptions = false;
    SmimeMessageView smimeMessageView;
    private String html;

    public MessageContentViewBuilder(Context context, IMessage message, MessageContentCallbacks callbacks,
            MessageViewFragment fragment, LinearLayout progressBar, MessageWebView webView,
            LinearLayout attachmentsContainer) {
        this.context = context;
        this.message = message;
        this.callbacks = callbacks;
        this.messageViewFragment = fragment;
        this.progressBar = progressBar;
        this.webView = webView;
        this.attachmentsContainer = attachmentsContainer;
    }

    public boolean isRendering() {
        return progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The message view has left its activity: nothing more is shown.
     */
    boolean isCancelled() {
        return messageViewFragment.getActivity() == null;
    }

    /**
     * Pictures on the network are loaded only once allowed; allowing them shows the HTML again.
     */
    public void setShowPictures(boolean enable) {
        webView.getSettings().setBlockNetworkLoads(!enable);
        if (enable && html != null) {
            webView.loadDataWithBaseURL("http://", html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Shows the message in the container: a signed message through its S/MIME view, anything
     * else as it is.
     */
    public void buildContent(IMessage message, final LinearLayout container, boolean expanded) throws IOException, MessagingException {
        int kind = new SmimeClassifier(message).classify();
        if (kind == SmimeClassifier.RESULT_SIGNED && message.getBody() instanceof Multipart) {
            Multipart multipart = (Multipart) message.getBody();
            SignedMessage signed = SignatureUtils.extractSignature(multipart);
            BodyPart content = signedContentPart(multipart);
            if (signed != null && content != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                content.writeTo(out);
                byte[] bytes = out.toByteArray();
                startSigned(container, new SignedPartLoader(this, container, signed,
                        new ByteArrayInputStream(bytes), new MELocalStore$LocalBinaryBody(bytes)));
                return;
            }
        } else if (kind == SmimeClassifier.RESULT_SIGNED_DATA && message.getBody() != null) {
            InputStream body = null;
            try {
                body = message.getBody().getInputStream();
                SignedMessage signed = new SignedMessage(body, new DefaultParserCustomizer());
                byte[] bytes = ASN1OctetString.getInstance(signed.getContentInfo().getContent()).getOctets();
                startSigned(container, new SignedPartLoader(this, container, signed,
                        new ByteArrayInputStream(bytes), new ByteArrayInputStream(bytes)));
                return;
            } catch (Exception e) {
                MLog.warn(MLog.getTag(this), "Signed data not read: " + e.getMessage());
            } finally {
                IOUtils.closeQuietly(body);
            }
        } else if (kind == SmimeClassifier.RESULT_ENVELOPED && message.getBody() != null) {
            final InputStream envelope = message.getBody().getInputStream();
            callbacks.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        showEnveloped(envelope, container);
                    } finally {
                        IOUtils.closeQuietly(envelope);
                    }
                }
            });
            return;
        }
        ((Activity) context).runOnUiThread(new ContentAdder(this, container));
    }

    /**
     * On the loader thread: decrypts the envelope with the own key it was made for. The S/MIME
     * view shows the encrypted layer, with the reason when it could not be decrypted, above the
     * decrypted content.
     */
    private void showEnveloped(InputStream envelope, LinearLayout container) {
        final ByteArrayOutputStream plain = new ByteArrayOutputStream();
        final String[] failure = new String[1];
        StatusListener status = new StatusListener() {
            public boolean isEnabled(String objectId, int notification) {
                return true;
            }

            public void notify(String message, int notification, Object parameter) {
                failure[0] = notification == 2 ? null : message;
            }
        };
        Part content = null;
        try {
            new DecryptMessageThread(new CmsMessage(envelope, new ParserContext(null)), new StreamConsumer() {
                public void consume(InputStream in) {
                    try {
                        IOUtils.copy(in, plain);
                    } catch (IOException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, status).run();
            if (failure[0] == null) {
                content = SignatureUtils.parseMimePart(new ByteArrayInputStream(plain.toByteArray()), parseOptions);
            }
        } catch (Exception e) {
            failure[0] = e.getMessage();
        }
        if (smimeMessageView == null) {
            smimeMessageView = (SmimeMessageView) callbacks.inflater.inflate(R.layout.message_view_smime_message, null);
            smimeMessageView.init();
            insertView(smimeMessageView, container, 0);
        }
        final SmimeMessagePartView partView = (SmimeMessagePartView) callbacks.inflater.inflate(R.layout.message_view_smime_part, null);
        partView.setTag("encrypted");
        partView.setSigned(false);
        addPartView(partView, smimeMessageView.getPartsLayout());
        final Part decrypted = content;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                partView.getStatusText().setText(failure[0]);
                showSmimeView(smimeMessageView);
                if (decrypted != null) {
                    try {
                        addPartViews(decrypted, (LinearLayout) smimeMessageView.findViewById(R.id.message_content), parseOptions);
                    } catch (Exception e) {
                        showPartError(R.string.message_content_part_cannot_be_displayed, smimeMessageView);
                    }
                }
            }
        });
    }

    private static BodyPart signedContentPart(Multipart multipart) throws MessagingException {
        for (int i = 0; i < multipart.getCount(); i++) {
            BodyPart part = multipart.getBodyPart(i);
            if (!SmimeContentTypes.isPkcs7Signature(part.getMimeType())) {
                return part;
            }
        }
        return null;
    }

    private void startSigned(LinearLayout container, SignedPartLoader loader) {
        progressBar.setVisibility(View.VISIBLE);
        LinearLayout wheel = new LinearLayout(context);
        wheel.setId(R.id.progress_dialog_layout_root);
        ProgressBar symbol = new ProgressBar(context);
        symbol.setId(R.id.progress_dialog_layout_wheel);
        wheel.addView(symbol);
        container.addView(wheel);
        callbacks.getExecutor().execute(loader);
    }

    /**
     * Loads the message's own content into the container (on the UI thread).
     */
    void addContent(LinearLayout container) {
        new ContentLoadTask(this, message, progressBar, container, attachmentsContainer,
                (SherlockFragmentActivity) context, false).execute();
    }

    /**
     * Loads an opened part's content into the layout (on the UI thread).
     */
    void addPartViews(Part part, LinearLayout layout, boolean emptyBody) throws IOException, MessagingException {
        new ContentLoadTask(this, part, progressBar, layout, attachmentsContainer,
                (SherlockFragmentActivity) context, true).execute();
    }

    /**
     * Called off the UI thread: puts the web view into the content and an attachment view for
     * each attachment of the part into the attachment list.
     */
    void buildContentViews(Part part, LinearLayout contentView, boolean expanded) throws MessagingException {
        if (webView.getParent() == null) {
            contentView.addView(webView);
        }
        List<Part> viewables = new ArrayList<Part>();
        List<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(part, viewables, attachments);
        for (Part attachment : attachments) {
            String mimeType = attachment.getMimeType();
            if (!SmimeContentTypes.isPkcs7Signature(mimeType)) {
                callbacks.addAttachmentView(attachment, callbacks.attachmentsLayout);
            }
        }
    }

    /**
     * For accounts whose attachments come apart from the message: their views go with the
     * message's parts instead of the attachment list.
     */
    public void buildAttachments(IMessage message, LinearLayout messageParts) throws MessagingException {
        showAttachments = false;
        List<Part> viewables = new ArrayList<Part>();
        List<Part> attachments = new ArrayList<Part>();
        MimeUtility.collectParts(message, viewables, attachments);
        for (Part attachment : attachments) {
            callbacks.addAttachmentView(attachment, messageParts);
        }
    }

    /**
     * The HTML about to be shown; pictures it loads from the network are offered to the user.
     */
    void processHtml(String bodyText) {
        html = bodyText;
        if (REMOTE_PICTURE.matcher(bodyText).find() && webView.getSettings().getBlockNetworkLoads()) {
            callbacks.onRemotePictures();
        }
    }

    void refreshLayout() {
        webView.requestLayout();
        if (smimeMessageView != null) {
            smimeMessageView.requestLayout();
        }
    }

    Activity getHostActivity() throws FragmentRemovedFromActivityException {
        return callbacks.getActivityOrThrow();
    }

    /**
     * Certificates carried by a signature are kept while S/MIME is licensed.
     */
    boolean shouldImportCertificates() {
        return LicenseSettings.isLicensed();
    }

    /**
     * Called on the loader thread: puts the view into the container on the UI thread; the S/MIME
     * view learns the sender its signatures are checked against.
     */
    void insertView(final View view, final LinearLayout container, final int index) {
        if (view instanceof SmimeMessageView) {
            Address[] from = message.getFrom();
            ((SmimeMessageView) view).setSender(from != null && from.length > 0 ? from[0].getAddress() : null);
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                container.addView(view, index);
            }
        });
    }

    void addPartView(final View partView, final LinearLayout partsLayout) {
        partView.setId(View.generateViewId());
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                partsLayout.addView(partView);
            }
        });
    }

    /**
     * Marks the selected part view.
     */
    void updatePartsContainer(LinearLayout partsLayout) {
        for (int i = 0; i < partsLayout.getChildCount(); i++) {
            View child = partsLayout.getChildAt(i);
            child.setSelected(child.getId() == smimeMessageView.getSelectedPartId());
        }
    }

    void showSmimeView(SmimeMessageView view) {
        view.setVisibility(View.VISIBLE);
    }

    void showPartError(int resId, SmimeMessageView view) {
        addInfoView(createInfoView(context.getString(resId)), (LinearLayout) view.findViewById(R.id.message_content));
    }

    View createInfoView(String text) {
        TextView info = new TextView(context);
        info.setText(text);
        return info;
    }

    void addInfoView(View info, LinearLayout layout) {
        layout.addView(info);
    }

    /**
     * Called last on the loader thread: takes the wheel away and ends the loader's loop.
     */
    void finishLoading(LinearLayout container) {
        runOnUiThread(new ProgressDialogRemover(this, container));
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Looper.myLooper().quitSafely();
        }
    }

    private void runOnUiThread(Runnable runnable) {
        ((Activity) context).runOnUiThread(runnable);
    }
}
