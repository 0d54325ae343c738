package com.melletix.k9.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import biweekly.Biweekly;
import biweekly.ICalendar;
import biweekly.component.VEvent;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageViewFragment;
import com.melletix.k9.activity.exchange.calendar.EditCalendarActivity;
import com.melletix.k9.controller.AttachmentDownloadingManager;
import com.melletix.k9.controller.AttachmentDownloadingManager$AttachmentTracker;
import com.melletix.k9.controller.AttachmentDownloadingManager$AttachmentTracker$State;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.helper.MediaScannerNotifier;
import com.melletix.k9.helper.MediaScannerNotifier.OnScanCompleteListener;
import com.melletix.k9.helper.SizeFormatter;
import com.melletix.k9.helper.Utility;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.exchange.calendar.meetings.ICalendarAttachmentParser;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.store.MELocalStore$LocalBinaryBody;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;

import pl.meldetro.contrib.k9.mail.BodySource;
import pl.meldetro.contrib.k9.mail.DownloadableBody;
import pl.meldetro.contrib.k9.mail.FileBody;
import pl.meldetro.contrib.k9.mail.FileController;
import pl.meldetro.contrib.k9.mail.FileController.ReferencedFile;
import pl.meldetro.contrib.k9.provider.AttachmentProvider;
import pl.meldetro.securemail.R;

/**
 * Most state is held in package or public fields that `populate` fills, so other code can read the
 * part, name, mime type, size and widgets of a row directly.
 */
public class AttachmentView extends RelativeLayout {

    /**
     * A callback invoked when the user long-presses the download button.
     */
    public interface AttachmentFileDownloadCallback {
        void onDownloadRequested(AttachmentView attView);
    }

    /**
     * Sits between the download tracker and the row: it holds the view only weakly, so a tracker
     * kept by the downloading manager does not hold a discarded row in memory, and each callback
     * does nothing once the view is gone. Every callback posts a `Runnable` so widget updates run
     * on the view's thread.
     */
    public static class Listener extends MessagingListener {

        private WeakReference<AttachmentView> viewRef;
        /**
         * The outer field initializer builds this listener before the view's `part` is ever
         * assigned, so this starts as null and only changes through `updatePart`.
         */
        private Part part;

        Listener(AttachmentView view) {
            this.part = view.part;
            this.viewRef = new WeakReference<AttachmentView>(view);
        }

        @Override
        protected void finalize() throws Throwable {
            // Only logs when the garbage collector finalizes the listener; no cleanup is done
            // here.
            MLog.error(MLog.getTag(this), "I'm dying..." + this);
            super.finalize();
        }

        /**
         * A null part is ignored and changes neither the listener nor the view. Otherwise the part
         * is stored and pushed into the view through `setPart`, which recomputes the mime type and
         * restarts the preview task.
         */
        public void updatePart(Part part) {
            if (part != null) {
                MLog.debug(MLog.getTag(this), "Updating part from: " + this.part + " to: " + part);
                this.part = part;
                AttachmentView view = viewRef.get();
                if (view != null) {
                    view.setPart(part);
                }
            }
        }

        /**
         * Any failure reported here shows the failed state, whatever account, folder or uid it
         * names.
         */
        @Override
        public void attachmentFailed(Account account, String folder, String uid, Throwable t) {
            final AttachmentView view = viewRef.get();
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        view.updateDownloadState(AttachmentDownloadingManager$AttachmentTracker$State.FAILED);
                    }
                });
            }
        }

        /**
         * Completion of the controller's attachment load shows the downloaded state on the row.
         */
        @Override
        public void attachmentFinished(Account account, String folder, String uid, IMessage message) {
            final AttachmentView view = viewRef.get();
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        view.updateDownloadState(AttachmentDownloadingManager$AttachmentTracker$State.DOWNLOADED);
                    }
                });
            }
        }

        /**
         * The error text is not shown; the row only switches to the generic failed message.
         */
        @Override
        public void onAttachmentDownloadFailed(Account account, IMessage message, Part part,
                Object tag, String error) {

            final AttachmentView view = viewRef.get();
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        view.updateDownloadState(AttachmentDownloadingManager$AttachmentTracker$State.FAILED);
                    }
                });
            }
        }

        /**
         * Same outcome as `attachmentFinished`, for the part-level download callback.
         */
        @Override
        public void onAttachmentDownloaded(Account account, IMessage message, Part part, Object tag) {
            final AttachmentView view = viewRef.get();
            if (view != null) {
                view.post(new Runnable() {
                    public void run() {
                        view.updateDownloadState(AttachmentDownloadingManager$AttachmentTracker$State.DOWNLOADED);
                    }
                });
            }
        }

        /**
         * Both small and too-large downloads show the same "initializing" indeterminate state.
         */
        @Override
        public void onAttachmentDownloading(Account account, IMessage message, Part part,
                Object tag, boolean tooLargeToDownload) {
            final AttachmentView view = viewRef.get();
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.showInitializing();
                    }
                });
            }
        }

        /**
         * The byte position is narrowed to `int` before posting; `updateProgress` ignores
         * positions of zero or less, so the row keeps its initializing text until the first bytes
         * arrive.
         */
        @Override
        public void progressChanged(final long position, double speed) {
            final AttachmentView view = viewRef.get();
            if (view != null) {
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.updateProgress((int)position);
                    }
                });
            }
            MLog.error(MLog.getTag(this), "read: " + position);
        }
    }

    Account account;
    private IMessage message;
    public Part part;
    public String fileName;
    public String mimeType;
    /**
     * -1 means the size could not be found; `populate` resets it to -1 before reading the header
     * and then the body.
     */
    public long size;
    /**
     * Used only by `fetchAttachment` to load the attachment when the full message is already
     * present or the account needs no full-message download.
     */
    private MessagingController controller;
    /**
     * Registered on every tracker this row creates, next to `attachmentListener`, so the caller
     * also hears progress and outcome.
     */
    private MessagingListener messagingListener;

    public Button downloadButton;
    public Button viewButton;
    private MessageViewFragment fragment;
    public ProgressBar progressBar;
    public TextView progressText;
    /**
     * Set through `setDownloadCallback`; the download button's long press calls it directly.
     */
    AttachmentFileDownloadCallback downloadCallback;
    /**
     * One listener per row; `populate` adds it to an existing tracker and `createTracker` to each
     * new one, so every tracker for this row reports through the same object.
     */
    private Listener attachmentListener = new Listener(this);

    /**
     * Used as both the required width and the required height when the preview image is
     * downsampled.
     */
    private final int thumbnailSize = 62;

    Context context;

    public AttachmentView(Context context) {
        super(context);
        this.context = context;
    }

    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }


    /**
     * Shown in the icon slot until the preview task delivers a bitmap, and kept if it never does.
     */
    private Drawable getPlaceholderDrawable() {
        return context.getResources().getDrawable(R.drawable.attached_image_placeholder);
    }

    /**
     * Prefers the Content-Type `name` parameter and falls back to the Content-Disposition
     * `filename`, both read after `decodeHeader`. For example, `application/pdf; name=report.pdf`
     * gives `report.pdf`. With neither parameter it returns the localized no-filename text with a
     * default extension for the part's mime type.
     */
    public static String getAttachmentName(Part part, Context context) throws MessagingException {
        String contentType = MimeUtility.decodeHeader(part.getContentType());
        String contentDisposition = MimeUtility.decodeHeader(part.getDisposition());

        String name = MimeUtility.getHeaderParameter(contentType, "name");

        if (name == null) {
            name = MimeUtility.getHeaderParameter(contentDisposition, "filename");
        }

        return (name != null) ? name : MimeUtility.withDefaultExtension(context.getString(R.string.message_view_attachment_no_filename), part.getMimeType());
    }

    /**
     * Resolves the mime type from the part's declared type together with the current `fileName`,
     * so the result depends on which name is set when it runs.
     */
    private void updateMimeType(Part part) throws MessagingException {
        mimeType = MimeUtility.resolveMimeType(part.getMimeType(), fileName);
    }

    /**
     * Binds the row to a part and sets up every widget. The whole body is in one try, so any
     * exception is logged and leaves the row partly set up. The method returns true in every case.
     */
    public boolean populate(Part part, IMessage message, Account account,
			final MessagingController controller, MessagingListener messagingListener) {
        try {
            // Routes the part through the listener so that both the listener and `this.part` point
            // at it; a null part leaves `this.part` unchanged.
            attachmentListener.updatePart(part);
            updateMimeType(this.part);
            String contentDisposition = MimeUtility.decodeHeader(this.part.getDisposition());
            this.fileName = getAttachmentName(this.part, context);
            this.account = account;
            this.message = message;
            this.controller = controller;
            this.messagingListener = messagingListener;
            // Example: a disposition of `attachment; filename=a.zip; size=2048` gives 2048. A
            // missing parameter (parseInt of null) or a value above the `int` range throws, is
            // logged, and leaves -1 for the body fallback.
            size = -1;
            try {
                size = Integer.parseInt(MimeUtility.getHeaderParameter(contentDisposition, "size"));
            } catch (Exception e) {
                MLog.error(MLog.getTag(this), "Failed to get attachment size from header: " + e.getMessage());
            }
            // Only when the header gave no usable size is the body asked; if that also fails, the
            // size stays -1.
            if (size == -1) {
                try {
                    size = this.part.getBody().getSize();
                } catch (Exception e) {
                    MLog.error(MLog.getTag(this), "Failed to get attachment size: " + e.getMessage());
                }
            }

            // For POP3 accounts, a message not fully downloaded marks the attachment as not
            // downloaded, whatever its body reports.
            boolean attachmentDownloaded = isBodyDownloaded(this.part.getBody());
            if (isPop3Account(account) && !message.isFlagSet(Flag.X_DOWNLOADED_FULL)) {
                attachmentDownloaded = false;
            }

            // These progress widgets are found only here, so `showIndeterminateProgress`,
            // `updateProgress` and `updateDownloadState` rely on `populate` having run.
            progressBar = (ProgressBar) findViewById(R.id.progress);
            progressText = (TextView) findViewById(R.id.progress_state);
            progressText.setText(attachmentDownloaded ? getFormattedString(R.string.message_view_attachment_downloaded) : getFormattedString(R.string.message_view_attachment_not_downloaded));

            // Recomputed now that `fileName` holds this part's name; the earlier `updateMimeType`
            // call ran with the previous value.
            mimeType = MimeUtility.resolveMimeType(this.part.getMimeType(), fileName);

            TextView attachmentNameView = (TextView)findViewById(R.id.attachment_name);
            TextView attachmentInfoView = (TextView)findViewById(R.id.attachment_info);
            ImageView attachmentIconView = (ImageView)findViewById(R.id.attachment_icon);
            viewButton = (Button)findViewById(R.id.view);
            downloadButton = (Button)findViewById(R.id.download);


            // The view button stays only when the type matches the viewable list and matches
            // nothing on the unviewable list; the download button below follows the same rule with
            // its own lists.
            if (!MimeUtility.mimeTypeMatchesAny(mimeType, K9.viewableAttachmentTypes) ||
                    MimeUtility.mimeTypeMatchesAny(mimeType, K9.unviewableAttachmentTypes)) {
                viewButton.setVisibility(View.GONE);
            }
            if (!MimeUtility.mimeTypeMatchesAny(mimeType, K9.downloadableAttachmentTypes) ||
                    MimeUtility.mimeTypeMatchesAny(mimeType, K9.undownloadableAttachmentTypes)) {
                downloadButton.setVisibility(View.GONE);
            }

            // attachments larger than 128 MB can be neither viewed nor saved
            if (size > 134217728L) {
                viewButton.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
            }

            viewButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewAttachment();
                }
            });

            downloadButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadAttachment();
                }
            });
            // Returning true consumes the long press, so the plain click handler does not also
            // start a download.
            downloadButton.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    downloadCallback.onDownloadRequested(AttachmentView.this);
                    return true;
                }
            });

            attachmentNameView.setText(fileName);

            // A POP3 attachment not yet downloaded shows no size at all. Any other attachment not
            // yet downloaded shows three quarters of the stored size, e.g. 4000 bytes is formatted
            // as 3000.
            if (isPop3Account(this.account) && !attachmentDownloaded) {
                attachmentInfoView.setVisibility(View.INVISIBLE);
            } else {
                attachmentInfoView.setText(SizeFormatter.formatSize(context, (attachmentDownloaded ? size : (long) (size * 0.75))));
            }

            attachmentIconView.setImageDrawable(getPlaceholderDrawable());
            // Decoding runs in the background; the placeholder set just above stays if the task
            // returns null.
            new SetPreviewIconTask().execute(this.mimeType);

            // The key is built from the message and file name in the same way as in
            // `fetchAttachment`, so a row rebuilt for the same attachment finds the tracker of a
            // download started earlier, resumes listening, and shows its current state.
            final String trackerKey = AttachmentDownloadingManager.buildTrackerKey(this.message, this.fileName);
            final AttachmentDownloadingManager$AttachmentTracker tracker = K9.accountServices.forAccount(this.account).getDownloadingManager().getTracker(trackerKey);
            if(tracker != null) {
                tracker.addListener(attachmentListener);
                // PREPARING and DOWNLOADING show the initializing state, and DOWNLOADING also
                // shows the bytes received so far. DOWNLOADING_INDETER shows the indeterminate
                // downloading text and DOWNLOADED the done text. Any other state is shown as
                // failed.
                switch (tracker.getState()) {
                case PREPARING:
                    showInitializing();
                    break;
                case DOWNLOADING:
                    showInitializing();
                    updateProgress(tracker.getBytesDownloaded());
                    break;
                case DOWNLOADING_INDETER:
                    showIndeterminateProgress(false);
                    break;
                case DOWNLOADED:
                    updateDownloadState(AttachmentDownloadingManager$AttachmentTracker$State.DOWNLOADED);
                    break;
                default:
                    updateDownloadState(AttachmentDownloadingManager$AttachmentTracker$State.FAILED);
                }
            }
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "error populating attachment view: " + e.getMessage());
        }
        return true;
    }

    final void showInitializing() {
        showIndeterminateProgress(true);
    }

    /**
     * Disables this row's buttons and asks the fragment to disable its attachment buttons, so no
     * second request starts while one is running; `setFragment` must have been called.
     */
    void showIndeterminateProgress(boolean initializing) {
        progressBar.setVisibility(View.VISIBLE);
        progressText.setText(initializing ? getFormattedString(R.string.message_view_attachment_init) : getFormattedString(R.string.message_view_attachment_downloading_indeter));
        viewButton.setEnabled(false);
        downloadButton.setEnabled(false);
        fragment.setAttachmentButtonsEnabled(false);
    }

    /**
     * Example: size 2000 and position 500 give a bar maximum of 2000, progress 500 and 25%. A
     * position past the stored size, such as 2500, is clamped to 100%.
     */
    private void updateProgress(int position) {
        if(position > 0) {
            progressBar.setMax((int)size);
            progressBar.setIndeterminate(false);
            progressBar.setProgress(position);
            final int percentFromPosition = (int) ((double)position / (double)size * 100.0);
            int percent = (percentFromPosition <= 100) ? percentFromPosition : 100;
            progressText.setText(getFormattedString(R.string.message_view_attachment_downloading, percent));
        }
    }

    /**
     * Hides the bar and re-enables both buttons. Every state except FAILED shows the downloaded
     * text.
     */
    private void updateDownloadState(AttachmentDownloadingManager$AttachmentTracker$State state) {
        progressBar.setVisibility(View.GONE);
        viewButton.setEnabled(true);
        downloadButton.setEnabled(true);

        if(state == AttachmentDownloadingManager$AttachmentTracker$State.FAILED) {
            progressText.setText(getFormattedString(R.string.message_view_attachment_failed));
        } else {
            progressText.setText(getFormattedString(R.string.message_view_attachment_downloaded));
        }
    }

    /**
     * Without arguments, the resource text is fetched as is rather than passed through formatting.
     */
    private String getFormattedString(int resId, Object... formatArgs) {
        if (formatArgs == null || formatArgs.length == 0) {
            return getContext().getString(resId);
        } else {
            return getContext().getString(resId, formatArgs);
        }
    }

    /**
     * A null body counts as not downloaded. A downloadable body counts only when its source exists
     * and has content. Any other body type counts as downloaded.
     */
    private boolean isBodyDownloaded(Body body) {
        if (body == null) {
            return false;
        } else if (body instanceof DownloadableBody) {
            BodySource source = ((DownloadableBody) body).getSource();
            return source != null && source.hasContent();
        } else {
            return true;
        }
    }

    /**
     * Each stream is opened twice because the bounds pass reads and closes the first one. Only
     * downloadable and file bodies get a preview. A missing source, an out-of-memory error or any
     * exception gives null, which leaves the placeholder in place.
     */
    private Bitmap decodePreview() {
        Bitmap bitmap = null;
        try {
            if (part.getBody() instanceof DownloadableBody) {
                DownloadableBody downloadableBody = (DownloadableBody) part.getBody();
                BodySource source = downloadableBody.getSource();
                if (source == null) {
                    return null;
                }
                BitmapFactory.Options opts = computeSampleOptions(source.openInputStream());
                bitmap = decodeBitmap(source.openInputStream(), opts);
            } else if (part.getBody() instanceof FileBody) {
                BitmapFactory.Options opts = computeSampleOptions(part.getBody().getInputStream());
                bitmap = decodeBitmap(part.getBody().getInputStream(), opts);
            }
        } catch (OutOfMemoryError oom) {} catch(Exception e) {}
        return bitmap;
    }

    private Bitmap decodeBitmap(InputStream stream, BitmapFactory.Options opt){
        try {
            return BitmapFactory.decodeStream(stream, null , opt);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(stream);
        }
    }

    /**
     * The first decode only fills `outWidth` and `outHeight` without allocating pixels. The
     * options are then switched to a real, subsampled decode for `decodeBitmap`.
     */
    private BitmapFactory.Options computeSampleOptions(InputStream stream) {
        MLog.debug("AttachementView", "Computing downsampling options...");
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(stream, null , opt);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(stream);
        }
        opt.inSampleSize = calculateInSampleSize(opt, thumbnailSize, thumbnailSize);
        opt.inJustDecodeBounds = false;
        opt.inScaled = true;
        MLog.debug("AttachementView", "Scalling factor = " + opt.inSampleSize);
        return opt;
    }

    /**
     * Example with 62×62: a 640×480 image gives height ratio ceil(7.74)=8 and width ratio
     * ceil(10.32)=11, so 11 is chosen, and 640/11=58 and 480/11=43 both fit. For 100×50 the height
     * ratio is 1, so it starts at 1; the loop raises it to 2 because 100/1 exceeds 62.
     */
    public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        int inSampleSize = 1;

        int heightRatio = (int)Math.ceil((float) options.outHeight / (float)reqHeight);
        int widthRatio = (int)Math.ceil((float)options.outWidth / (float)reqWidth);

        if (heightRatio > 1 && widthRatio > 1)
        {
            inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
        }

        // Integer division is used, so the loop stops at the first factor where both reduced sides
        // are at most the requested size.
        while (options.outHeight / inSampleSize > reqHeight || options.outWidth / inSampleSize > reqWidth)
        {
            ++inSampleSize;
        }

        return inSampleSize;
    }


    /**
     * Fetches the icon view in the constructor, which runs on the thread that creates the task.
     * The bitmap is decoded in `doInBackground` and set in `onPostExecute`, and only when it is
     * non-null.
     */
    class SetPreviewIconTask extends AsyncTask<String, Void, Bitmap> {

        private ImageView iconView;

        public SetPreviewIconTask() {
            super();
            iconView = (ImageView)findViewById(R.id.attachment_icon);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadPreviewIcon(params);
        }

        @Override
        protected void onPostExecute(Bitmap previewIcon) {
            showPreview(previewIcon);
        }

        protected Bitmap loadPreviewIcon(String... params) {
            return loadPreview(params[0]);
        }

        protected void showPreview(Bitmap previewIcon) {
            if (previewIcon != null) {
                iconView.setImageBitmap(previewIcon);
            }
        }
    }

    final Bitmap loadPreview(String mimeType) {
        Bitmap previewIcon = null;

        if (MimeUtility.mimeTypeMatches(mimeType, "image/*")) {
            previewIcon = decodePreview();
        } else if (MimeUtility.mimeTypeMatches(mimeType, "image/*")) {
        }

        return previewIcon;
    }

    /**
     * Decides by the scheme of the row's account store URI: for example, a scheme of `pop3+ssl`
     * starts with `pop3` and returns true. A URI that cannot be parsed returns false.
     */
    private boolean isPop3Account(Account account) {
        String storeUri = this.account.getStoreUri();
        URI uri = null;
        try {
            uri = new URI(storeUri);
            return uri.getScheme().startsWith("pop3");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Viewing and downloading both use the default attachment path; only the save flag passed to
     * `fetchAttachment` differs.
     */
    final void viewAttachment() {
        fetchAttachment(false, K9.getAttachmentDefaultPath());
    }

    final void downloadAttachment() {
        saveAttachmentTo(K9.getAttachmentDefaultPath());
    }

    /**
     * Nothing is fetched unless external storage reports mounted; otherwise the not-saved toast is
     * shown.
     */
    public void saveAttachmentTo(String directoryName) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(context, context.getString(R.string.message_view_status_attachment_not_saved), Toast.LENGTH_SHORT).show();
        } else {
            fetchAttachment(true, directoryName);
        }
    }

    /**
     * Nothing happens without a message. When the message is not fully downloaded and the account
     * is POP3 or EAS, the fragment downloads the whole message with an indeterminate tracker.
     * Otherwise the controller loads this part and receives a tag array holding the save flag,
     * this view and the directory. In both cases the tracker is stored under the attachment key
     * before the request starts.
     */
    private void fetchAttachment(final boolean saveToFile, final String directoryName) {
        if (message != null) {

            final String trackerKey = AttachmentDownloadingManager.buildTrackerKey(message, fileName);

            if (!message.isFlagSet(Flag.X_DOWNLOADED_FULL) && (isPop3Account(account) || account.supportsEas()))
            {
                viewButton.setEnabled(false);
                final AttachmentDownloadingManager$AttachmentTracker tracker = createTracker(true, messagingListener, attachmentListener);
                K9.accountServices.forAccount(account).getDownloadingManager().putTracker(trackerKey, tracker);
                fragment.downloadFullMessage(tracker, message);
            } else {
                final AttachmentDownloadingManager$AttachmentTracker tracker = createTracker(false, messagingListener, attachmentListener);
                K9.accountServices.forAccount(account).getDownloadingManager().putTracker(trackerKey, tracker);
                controller.loadAttachment(message, part, new Object[] {saveToFile, this, directoryName}, tracker, false);
            }
        }
    }

    /**
     * Shows the progress dialog if an activity is given, then writes the body on a new thread.
     * Success and error toasts, the media scan and the dialog removal are all posted to `handler`,
     * which runs them; the `finally` block posts the removal whether the write succeeded or
     * failed.
     */
    public void saveAttachmentToFile(final Handler handler, final Activity activity, final File directory, final boolean notifyScanner) {
        if(activity != null)
            activity.showDialog(R.id.dialog_attachment_progress_save);

        new Thread(new Runnable() {
            public void run() {
                try {
                    // A null body is turned into an exception so it ends in the same save-error
                    // toast as any other failure.
                    if (part.getBody() == null) {
                        MLog.error(MLog.getTag(this), "Body of the attachment is null");
                        throw new MessagingException("Body of the attachment is null");
                    }
                    final String sanitizedFileName = sanitizeFileName(fileName);
                    final File file = Utility.createUniqueFile(directory, sanitizedFileName);
                    writeBodyToFile(file);

                    handler.post(new Runnable() {
                        public void run() {

                            showSavedToast(file.toString());

                            // With `notifyScanner` set, the file is opened in a viewer once the
                            // scan reports its uri; otherwise it is only scanned.
                            if(notifyScanner) {
                                new MediaScannerNotifier(context, file, mimeType, new MediaScannerNotifier.OnScanCompleteListener() {
                                    @Override
                                    public void onScanCompleted(String filePath, Uri uriFile, String mimeType) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.setDataAndType(uriFile, mimeType);
                                        AttachmentView.this.context.startActivity(intent);
                                    }
                                });
                            } else {
                                new MediaScannerNotifier(context, file, mimeType, null);
                            }
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        public void run() {
                            showSaveError(e);
                        }
                    });
                } finally {
                    handler.post(new Runnable() {
                        public void run() {
                            if(activity != null)
                                activity.removeDialog(R.id.dialog_attachment_progress_save);
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * The nested `finally` blocks close the output before the input, and still close the input
     * when opening the output file fails.
     */
    private void writeBodyToFile(File file) throws MessagingException,
            FileNotFoundException, IOException {
        InputStream in = part.getBody().getInputStream();
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                org.apache.commons.io.IOUtils.copy(in, out);
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Each run of characters outside ASCII word characters, space and the listed punctuation
     * becomes a single underscore. For example, `a/b:c.pdf` becomes `a_b_c.pdf` and `résumé.pdf`
     * becomes `r_sum_.pdf`, so the result never contains `/`.
     */
    final String sanitizeFileName(String originalFileName) {
            return originalFileName.replaceAll("[^\\w !#$%&'()\\-@\\^`{}~.,]+", "_");
    }

    /**
     * Calendar parts open the calendar editor with their first event. Other parts are opened by
     * body type: a downloadable body with a uri is opened directly; one without a uri is copied to
     * a file on a background thread and opened through the attachment provider; a file body is
     * opened through the provider. Other body types do nothing. Exceptions raised on the calling
     * thread end in `showViewError`.
     */
    public void openAttachment(final Handler handler, final Activity activity) {
        try {

            // This is an exact, case-sensitive comparison against the two calendar types.
            if(part.getMimeType().equals("text/calendar") || part.getMimeType().equals("application/calendar")) {
                InputStream calendarStream = part.getBody().getInputStream();
                ICalendar ical;
                try {
                    ical = Biweekly.parse(calendarStream).first();
                } finally {
                    calendarStream.close();
                }
                // A calendar with no events throws here and ends in the view-error toast.
                VEvent vevent = ical.getEvents().get(0);
                EditCalendarActivity.startForCalendar(context, ICalendarAttachmentParser.toCalendar(vevent, message), account, false);
            } else {
                Body b = part.getBody();
                Uri uri;

                if (b instanceof DownloadableBody) {
                    final DownloadableBody downloadableBody = (DownloadableBody) b;
                    final BodySource source = downloadableBody.getBodySource();
                    Uri candidateUri = source.getUri();

                    if (candidateUri != null)
                    {
                        // the body source has a Uri associated -- no need to create an additional
                        // attachment copy
                        uri = candidateUri;
                        openUri(uri);
                    }
                    else
                    {
                        // the body source has NO Uri associated -- an attachment copy must be created
                        activity.showDialog(R.id.dialog_attachment_progress_save);
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    FileController fc = FileController.getInstance();
                                    FileController.ReferencedFile temporaryFile = fc.createTemporaryFile();
                                    temporaryFile.setTemporary(false);
                                    byte[] data = source.getData();
                                    writeBytesToFile(data, temporaryFile);
                                    // The uri carries the part's mime type, the display name and
                                    // the byte count of the written copy.
                                    final Uri uri = AttachmentProvider.getAttachmentUri(account,
                                            temporaryFile,
                                            part.getMimeType(),
                                            fileName,
                                            data.length);

                                    handler.post(new Runnable() {
                                        public void run() {
                                            openUri(uri);
                                        }
                                    });
                                } catch (final Exception e) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            showViewError(e);
                                        }
                                    });
                                } finally {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            activity.removeDialog(R.id.dialog_attachment_progress_save);
                                        }
                                    });
                                }
                            }
                        }).start();
                    }

                } else if (b instanceof FileBody) {
                    FileBody fb = (FileBody) b;
                    File file = fb.getFile();
                    ((FileController.ReferencedFile) file).setTemporary(false);
                    uri = AttachmentProvider.getAttachmentUri(account, file, this.part.getMimeType(), fileName, file.length());
                    openUri(uri);
                }
            }
        } catch (final Exception e) {
            showViewError(e);
        }
    }

    /**
     * APK types go to the install task. Every other type opens with `ACTION_VIEW` and a
     * read-permission grant so the viewer can read the provider uri. When no activity can open it,
     * the no-viewer toast names the mime type.
     */
    private void openUri(Uri uri) {
        MLog.debug(MLog.getTag(this), "Starting uri: " + uri);
        try {
            if ("application/vnd.android.package-archive".equals(this.mimeType)) {
                installApk(uri);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, this.mimeType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            MLog.error(MLog.getTag(this), "Could not display attachment of type " + this.mimeType + ": " + this.mimeType, e);
            Toast.makeText(context, context.getString(R.string.message_view_no_viewer, this.mimeType), Toast.LENGTH_LONG).show();
        }
        MLog.info(MLog.getTag(this), "Displaying mime: " + this.mimeType);
    }

    /**
     * The given uri is not passed on; the task writes the part body to a new file and starts the
     * installer on that file. The cast requires the view's context to be an Activity.
     */
    private void installApk(Uri uri) {
        new InstallApkTask((Activity) context).execute();
    }

    /**
     * Shows the progress dialog before the work and removes it afterwards on the UI thread. The
     * body is written and the installer started in the background. Any exception is returned as
     * the result rather than thrown, so `showResult` can report it.
     */
    @SuppressWarnings("deprecation")
    class InstallApkTask extends AsyncTask<Void, Void, Exception> {
        private Activity activity;

        public InstallApkTask(Activity activity) {
            super();
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            activity.showDialog(R.id.dialog_attachment_progress_save);
            super.onPreExecute();
        }

        protected Exception installInBackground(Void... voids) {
            Exception exception = null;
            try {
                File tempFile = new File(K9.getAttachmentDefaultPath());
                // The same sanitizing as saving, so the written file name cannot contain path
                // separators.
                String fileName = sanitizeFileName(AttachmentView.this.fileName);
                tempFile = Utility.createUniqueFile(tempFile, fileName);
                writeBodyToFile(tempFile);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(tempFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            } catch (Exception e) {
                exception = e;
            }
            return exception;
        }

        protected void showResult(Exception exception) {
            activity.removeDialog(R.id.dialog_attachment_progress_save);
            if(exception != null)
                showSaveError(exception);
        }

        @Override
        protected Exception doInBackground(Void... params) {
            return installInBackground(params);
        }

        @Override
        protected void onPostExecute(Exception result) {
            showResult(result);
            super.onPostExecute(result);
        }
    }

    /**
     * Only the file stream needs closing, because the byte-array stream holds no resources.
     */
    private void writeBytesToFile(byte[] data, File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            ByteArrayInputStream in = new ByteArrayInputStream(data);
            org.apache.commons.io.IOUtils.copy(in, out);
        } finally {
            out.close();
        }
    }

    public void showSavedToast(String fileName) {
        // The saved-status resource holds a format placeholder that is filled with the saved file
        // path.
        Toast.makeText(context, String.format(context.getString(R.string.message_view_status_attachment_saved), fileName)
                , Toast.LENGTH_LONG).show();
    }

    public void showSaveError(Exception e) {
        MLog.error(MLog.getTag(this), "Error saving attachment: " + e.getMessage(), e);
        Toast.makeText(context, context.getString(R.string.message_view_status_attachment_not_saved)
                , Toast.LENGTH_LONG).show();
    }

    public void showViewError(Exception e) {
        MLog.error(MLog.getTag(this), "Error when viewing attachment: " + e.getMessage(), e);
        Toast.makeText(context, context.getString(R.string.message_view_status_attachment_not_opened)
                , Toast.LENGTH_LONG).show();
    }

    public void setDownloadCallback(AttachmentFileDownloadCallback callback) {
        this.downloadCallback = callback;
    }

    public void setFragment(MessageViewFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Works only after `populate`, which looks up both buttons.
     */
    public void setButtonsEnabled(boolean enabled) {
        downloadButton.setEnabled(enabled);
        viewButton.setEnabled(enabled);
    }

    /**
     * A null part is logged and ignored. Otherwise the mime type is resolved with the current
     * `fileName` and a new preview task decodes the new part; a failed mime lookup is logged, and
     * the preview still runs with the previous type.
     */
    public void setPart(Part part) {
        if (part != null) {
            MLog.debug(MLog.getTag(this), "Updating part from: " + this.part + " to: " + part);
            this.part = part;
            try {
                updateMimeType(this.part);
            } catch (MessagingException e) {
                MLog.error(MLog.getTag(this), "Error getting content type of the part " + part, e);
            }
            new SetPreviewIconTask().execute(mimeType);
        } else {
            MLog.debug(MLog.getTag(this), "Tried to update with null part!");
        }
    }

    /**
     * Adds each given listener to a fresh tracker; `fetchAttachment` passes the caller's listener
     * and this row's `attachmentListener`, so both are told about progress and the outcome. The
     * flag sets the tracker for indeterminate progress.
     */
    private AttachmentDownloadingManager$AttachmentTracker createTracker(boolean showIndeterminateProgress, MessagingListener... listeners) {
        final AttachmentDownloadingManager$AttachmentTracker tracker = new AttachmentDownloadingManager$AttachmentTracker(showIndeterminateProgress);
        for (MessagingListener listener : listeners) {
            tracker.addListener(listener);
        }
        return tracker;
    }
}
