/*
 * Loads a message part off the UI thread and then places it on screen. In the background it parses
 * the part, builds the content views into a new vertical layout and rewrites cid references in the
 * body text as data URIs, keeping the results in fields for onPostExecute. On the UI thread it
 * attaches that layout and loads the body into the owner's web view, either as themed plain text
 * or as HTML. It then moves the attachments layout into its container when attachments are shown,
 * and tells the fragment that loading finished. The progress view is shown before the work starts
 * and hidden afterwards, whether or not loading succeeded.
 */
package pl.meldetro.contrib.k9.view;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melletix.k9.MLog;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeUtility;

import pl.meldetro.contrib.k9.activity.ContentWebViewClient;
import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.ThemeUtils;
import pl.meldetro.securephone.activity.theme.ThemeManager;

class ContentLoadTask extends AsyncTask<Void, Void, Boolean> {
	final MessageContentViewBuilder owner;
	private Part part; 
	private LinearLayout progressView;
	private LinearLayout container;
	private LinearLayout attachmentContainer;
	private SherlockFragmentActivity activity;
	private boolean expanded;
	
	private MessageContentParser parser;
	private LinearLayout contentView;
	
	private String bodyText;
	private String mimeType;

	public ContentLoadTask(MessageContentViewBuilder owner, 
			Part part, 
			LinearLayout progressView, 
			LinearLayout container, 
			LinearLayout attachmentContainer, 
			SherlockFragmentActivity activity, boolean expanded) {
		super();
		
		this.owner = owner;
		this.part = part;
		this.progressView = progressView;
		this.container = container;
		this.attachmentContainer = attachmentContainer;
		this.activity = activity;
		this.expanded = expanded;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		progressView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		return loadContent(params);
	}

	/**
	 * Any exception makes the result false, so presentContent skips all view work and only hides
	 * the progress view. Order matters: replaceCidReferences needs the attachment list that parse
	 * has just built.
	 */
	protected Boolean loadContent(Void... params) {
		boolean result = true;
		
		try {
			parser = new MessageContentParser();
			
			contentView = new LinearLayout(activity);
			contentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			contentView.setOrientation(LinearLayout.VERTICAL);

			parser.parse(part, owner.callbacks.account.getPreferences().getMessageFormat());

			owner.buildContentViews(part, contentView, expanded);

			// Inlined attachments are also removed, by tag, from the attachments layout, so they
			// are not listed a second time as separate attachments.
			bodyText = parser.replaceCidReferences(owner.callbacks.attachmentsLayout);
			mimeType = parser.getMimeType();

		} catch (Exception e) {
			e.printStackTrace();
			
			result = false;
		} 		
		
		return result;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		presentContent(result);
	}
	
	protected void presentContent(Boolean result) {
		super.onPostExecute(result);
		
		if (result) {		
			try {		
				container.addView(contentView);
				
				// A null body text means no text part was found; the web view is then skipped, but
				// attachments are still shown.
				if (bodyText != null) {
					// Content is loaded only when a view with this id exists in the container; the
					// load itself goes through the owner's webView reference.
					View webView = container.findViewById(R.id.message_content_view_builder_web_view_id);
					if (webView != null) {
						try {
							// The client gets the first TO recipient's address, or an empty string
							// if there is none; if reading the recipients fails, this is only
							// logged and the client is not replaced.
							if (owner.message.getRecipients(RecipientType.TO).length > 0)
								owner.webView.setWebViewClient(new ContentWebViewClient(activity, owner.message.getRecipients(RecipientType.TO)[0].getAddress()));
							else
								owner.webView.setWebViewClient(new ContentWebViewClient(activity, ""));
						}
						catch (MessagingException ex){
							MLog.error(MLog.getTag(activity), "Error while creating dialog");
						}

						owner.webView.clearView();

						// Plain text is turned into HTML, painted in the theme's unread-text color
						// and shown on the theme's background color; empty text gets neither the
						// color span nor the background.
						if (MimeUtility.mimeTypeMatches(mimeType, "text/plain")) {
							int selectedTheme = ThemeManager.getCurrentTheme().getId();
							int fontColor = ThemeUtils.resolveColor(activity, selectedTheme, R.attr.msm_ml_txt_unread_color);
							int backColor = ThemeUtils.resolveColor(activity, selectedTheme, R.attr.msm_mv_bgd);

							Spanned spanned = Html.fromHtml(HtmlConverter.textToHtml(bodyText));

							if (spanned instanceof Spannable && spanned.length() > 0) {     
								Spannable spannable = (Spannable)spanned;

								spannable.setSpan(new ForegroundColorSpan(fontColor), 0, spanned.length(), 0);

								owner.webView.setBackgroundColor(backColor);
								owner.webView.setDrawingCacheBackgroundColor(backColor);
								owner.webView.setDrawingCacheEnabled(true);
							}

							owner.webView.loadDataWithBaseURL(null, Html.toHtml(spanned), "text/html", "UTF-8", null);
						} else {								
							// Now that we have the attachments in place, create the new HTML view
							owner.processHtml(bodyText);

							// Loaded with the part's own MIME type and the cid-rewritten body, so
							// inline images come from the data URIs.
							owner.webView.loadDataWithBaseURL("http://", bodyText, mimeType, "UTF-8", null);
						}
					}
				} 
				
				if (owner.showAttachments) {
					// A view can have only one parent, so the shared attachments layout is
					// detached from any earlier parent before it is added here.
					if (owner.callbacks.attachmentsLayout.getParent() != null) {
						((ViewGroup)owner.callbacks.attachmentsLayout.getParent()).removeView(owner.callbacks.attachmentsLayout);
					}
					
					attachmentContainer.addView(owner.callbacks.attachmentsLayout);
				}
								
				owner.refreshLayout();      	            
		        
		        owner.messageViewFragment.onLoadFinished(true, true);					
			} catch (Exception e) {
				// Errors while presenting are only logged; the progress view is still hidden
				// below.
				MLog.error(MLog.getTag(MessageContentViewBuilder.class), 
						"Message presenting error", e);		
			}			
		} 
		
		progressView.setVisibility(View.GONE);
	}

}
