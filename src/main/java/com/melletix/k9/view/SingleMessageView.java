/*
 * Shows one mail message inside a layout whose children are already inflated. initialize binds
 * those children and creates a web view. loadMessage then hands the message, the bound views and a
 * shared download thread pool to a MessageContentViewBuilder, which renders the body and
 * attachments. The builder from the latest loadMessage is kept; isRendering and setShowPictures
 * query it and do nothing useful before one exists. Other public methods drive the header, the
 * partial-download button and progress bar, the attachment list, and a warning banner whose text
 * and button depend on whether a helper package is installed and licensed. initialize must run
 * before any method that touches the bound views.
 */
package com.melletix.k9.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageViewFragment;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.meldetro.contrib.k9.mail.MailMessageCallback;
import pl.meldetro.contrib.k9.view.MessageContentCallbacks;
import pl.meldetro.contrib.k9.view.MessageContentViewBuilder;
import pl.meldetro.securemail.R;
import pl.meldetro.securephone.inapp.ShoppingMall;
import pl.meldetro.securephone.remote.ClientInfo;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper;
import pl.meldetro.smimelib.smime.LicenseSettings;

public class SingleMessageView extends LinearLayout {

    private MessageHeader header;
    private LinearLayout attachmentsContainer;
    private LinearLayout messageParts;
    private MessageWebView webView;
    private LayoutInflater layoutInflater;
    private View showPicturesSection;
    private MessageViewFragment messageViewFragment;
    private LinearLayout progressBar;
    private Button downloadRemainderButton;
    private View downloadProgressBar;
    private View showAttachmentsView;
    private LinearLayout attachmentViewsLayout;
    /**
     * Cached pool passed into every callbacks object that loadMessage builds, so work for
     * successive messages shares its threads.
     */
    private final ExecutorService downloadExecutor = Executors.newCachedThreadPool();
    /**
     * Read only when loadMessage builds callbacks, so setting it affects messages loaded
     * afterwards, not the one already shown.
     */
    private AttachmentView.AttachmentFileDownloadCallback attachmentCallback;
    /**
     * Null until the first loadMessage and replaced by each later call.
     */
    private MessageContentViewBuilder contentViewBuilder;
    private LinearLayout smimeWarningView;

    public SingleMessageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Finish initialization of this view once its contents are inflated.
     */
    public void initialize(MessageViewFragment messageViewFragment) {
        // The fragment is kept for the inflater lookup below and is later passed to both the
        // callbacks and the builder in loadMessage.
        this.messageViewFragment = messageViewFragment;

        progressBar = (LinearLayout) findViewById(R.id.message_rendering_progress_bar);
        messageParts = (LinearLayout) findViewById(R.id.message_parts);
        attachmentsContainer = (LinearLayout) findViewById(R.id.attachments);
        header = (MessageHeader) findViewById(R.id.header_container);
        showPicturesSection = findViewById(R.id.show_pictures_section);
        // The inflater comes from the fragment's activity, so the fragment must already be
        // attached to an activity when this runs.
        layoutInflater = messageViewFragment.getActivity().getLayoutInflater();
        downloadRemainderButton = (Button) findViewById(R.id.download_remainder);
        downloadProgressBar = findViewById(R.id.download_progress_bar);
        messageParts.setVisibility(View.VISIBLE);
        showAttachmentsView = findViewById(R.id.show_attachments);
        showAttachmentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAttachments();
            }
        });
        smimeWarningView = (LinearLayout) findViewById(R.id.message_smime_warning);
        // Attachment views are collected in this layout, created here without a parent; it is
        // handed to the content callbacks, and showAttachments makes it visible.
        attachmentViewsLayout = new LinearLayout(getContext());
        attachmentViewsLayout.setOrientation(LinearLayout.VERTICAL);

        // Creates the first web view; clearContent replaces it before each new message.
        initWebView();
    }

    private void initWebView() {
        // Each call builds a fresh view with a fixed id and full-size parameters; it is not added
        // to this layout here, only passed to the builder in loadMessage.
        webView = new MessageWebView(getContext());
        webView.setId(R.id.message_content_view_builder_web_view_id);
        webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        webView.configure();
    }

    /**
     * Three outcomes: package missing shows the download banner; installed but unlicensed shows
     * the license banner; installed and licensed hides the banner.
     */
    public void updateSmimeWarning(){
        if(SecurePhoneHelper.isSecurePhoneInstalled(getContext())) {
            if(!LicenseSettings.isLicensed()) {
                showLicenseWarning();
            } else {
                hideSmimeWarning();
            }
        } else {
            showPackageWarning();
        }

    }

    private void hideSmimeWarning() {
        smimeWarningView.setVisibility(View.GONE);
    }

    private void showLicenseWarning() {
        smimeWarningView.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.message_smime_warning_message)).setText(R.string.message_smime_warning_license);
        ImageButton imgButton = (ImageButton)findViewById(R.id.message_smime_warning_button);
        imgButton.setImageResource(R.drawable.ic_license_buy);
        imgButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = SecurePhoneHelper.createClientLicenseIntent(new ClientInfo(0));
                getContext().startActivity(intent);
            }
        });
    }

    private void showPackageWarning() {
        smimeWarningView.setVisibility(View.VISIBLE);
        TextView tv = (TextView)findViewById(R.id.message_smime_warning_message);
        // The shop's display name is filled into the warning's format string, so a message
        // containing one %s shows that text with the shop name in its place.
        String shopName = getContext().getString(ShoppingMall.getShop().getStringResourceId());
        tv.setText(String.format(getContext().getString(R.string.message_smime_warning_package), shopName));
        ImageButton imgButton = (ImageButton)findViewById(R.id.message_smime_warning_button);
        imgButton.setImageResource(R.drawable.ic_package_download);
        imgButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the current shop's store page for the helper package through an
                // ACTION_VIEW intent built from the returned URL.
                String url = ShoppingMall.getShop().getStoreUrl("pl.meldetro.securephone");
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getContext().startActivity(intent);
            }
        });
    }

    public boolean isRendering() {
        // Reports false before any message has been loaded, since no builder exists yet.
        return contentViewBuilder != null ? contentViewBuilder.isRendering() : false;
    }

    public void setShowPictures(boolean enable) {
        if (contentViewBuilder != null) {
            contentViewBuilder.setShowPictures(enable);
        }
    }

    /**
     * Hide the download button and, if requested, show the progress bar and clear the attachments.
     */
    public void resetDownloadState(boolean showProgressBar) {
        // The download button is hidden on every call. Showing the progress bar and clearing
        // attachments happen only when requested, but every AttachmentView in the attachment list
        // has its indeterminate progress turned off either way.
        downloadRemainderButton.setVisibility(View.GONE);
        if (showProgressBar) {
            downloadProgressBar.setVisibility(View.VISIBLE);
            attachmentsContainer.removeAllViews();
        }
        for (int i = 0; i < attachmentViewsLayout.getChildCount(); i++) {
            View view = attachmentViewsLayout.getChildAt(i);
            if (view instanceof AttachmentView) {
                AttachmentView attachmentView = (AttachmentView) view;
                attachmentView.showIndeterminateProgress(false);
            }
        }
    }

    public void setHeaders(final MessageInfoHolder message) {
        // Any exception while filling the header is logged with its message and swallowed, so a
        // bad header does not stop the rest of the message from showing.
        try {
            header.populate(message);
        } catch (Exception e) {
            MLog.error("SingleMessageView", "SetHeaders - error: " + e.getMessage());
        }
    }

    public void setMessageDownloadState(IMessage message, Account account){
        // A fully downloaded message hides the button, and anything else shows it enabled; for
        // example, with X_DOWNLOADED_FULL set this calls updateDownloadButton(false, message,
        // account).
        if(message.isFlagSet(Flag.X_DOWNLOADED_FULL)){
            updateDownloadButton(false, message, account);
        } else {
            updateDownloadButton(true, message, account);
        }
    }

    public void updateDownloadButton(boolean enabled, IMessage message, Account account) {
        if(enabled) {
            downloadRemainderButton.setEnabled(enabled);
            downloadRemainderButton.setVisibility(View.VISIBLE);
        } else{
            downloadRemainderButton.setVisibility(View.GONE);
            // When hiding with both message and account known, the message's reference is added to
            // the account's pending-download collection on the shared controller.
            if(message != null && account != null) {
                K9.messagingController.getPendingDownloads(account).add(message.getReference());
            }
        }
        // The download progress bar is hidden in both branches.
        downloadProgressBar.setVisibility(View.GONE);
    }

    public void setHeaderClickListener(OnClickListener listener) {
        header.setClickListener(listener);
    }

    public void collapseHeader() {
        header.collapse();
    }

    public boolean isHeaderExpanded() {
        return header.isExpanded();
    }

    public void clearContent(){
        // Empties all three containers and swaps in a new web view, so the next loadMessage
        // renders into a fresh view rather than the previous message's.
        attachmentViewsLayout.removeAllViews();
        messageParts.removeAllViews();
        attachmentsContainer.removeAllViews();
        initWebView();
    }
    /**
     * Display a newly loaded message.
     *
     */
    public void loadMessage(Account account, IMessage message, MessagingController messagingController,
            MessagingListener messagingListener, MailMessageCallback mailMessageCallback) throws MessagingException {
        // The callbacks bundle the fragment, the inflater, the current attachment callback, the
        // shared executor, and the picture and attachment views, so the builder can report back
        // into this view's widgets.
        MessageContentCallbacks messageContentCallbacks = new MessageContentCallbacks(
                messageViewFragment, layoutInflater, attachmentCallback, message, account,
                messagingController, messagingListener, downloadExecutor, mailMessageCallback,
                showPicturesSection, showAttachmentsView, attachmentViewsLayout);
        contentViewBuilder = new MessageContentViewBuilder(getContext(),
                message, messageContentCallbacks, messageViewFragment, progressBar, webView, attachmentsContainer);
        // An IOException from building the body is printed and not rethrown, so the attachment
        // step below still runs; a MessagingException propagates to the caller.
        try {
            contentViewBuilder.buildContent(message, messageParts, false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Attachments are built into messageParts as a separate step only for accounts where
        // supportsEas returns true.
        if(message.getFolder().getAccount().supportsEas()) {
            contentViewBuilder.buildAttachments(message, messageParts);
        }
    }

    public void setAttachmentsEnabled(boolean enabled) {
        setAttachmentsEnabledRecursive(messageParts, enabled);
    }
    /**
     * Depth-first walk: an AttachmentView gets its buttons toggled and its own children are not
     * visited, other view groups are searched child by child, and plain views are ignored.
     */
    private void setAttachmentsEnabledRecursive(View v, boolean enabled){
        if(v instanceof AttachmentView){
            ((AttachmentView)v).setButtonsEnabled(enabled);
        }else if (v instanceof ViewGroup){
            for(int i=0;i<((ViewGroup) v).getChildCount();i++){
                setAttachmentsEnabledRecursive(((ViewGroup) v).getChildAt(i), enabled);
            }
        }
    }

    protected void showAttachments() {
        // One-way switch that reveals the attachment list and hides the button that led here;
        // nothing in this class reverses it.
        attachmentViewsLayout.setVisibility(View.VISIBLE);
        showAttachmentsView.setVisibility(View.GONE);
    }

    public ArrayList<AttachmentView> getAttachmentViews() {
        // Builds a new list in child order and skips any child that is not an AttachmentView; it
        // is empty when the layout has no attachments.
        ArrayList<AttachmentView> attachmentViews = new ArrayList<>();
        for (int i = 0 ; i < attachmentViewsLayout.getChildCount() ; i++) {
            View attachment = attachmentViewsLayout.getChildAt(i);
            if (attachment instanceof AttachmentView)
                attachmentViews.add((AttachmentView)attachment);
        }
        return attachmentViews;
    }

    public void setAttachmentCallback(AttachmentView.AttachmentFileDownloadCallback attachmentCallback) {
        this.attachmentCallback = attachmentCallback;
    }
}
