/*
 * Runnable, posted to the UI thread, that shows the content of a signed part in the S/MIME view. A
 * null part shows a parse error, a content type containing signed-receipt shows an unsupported
 * notice, and any failure while showing the part shows a generic error. In every case the S/MIME
 * view is made visible afterwards.
 */
package pl.meldetro.contrib.k9.view;

import android.widget.LinearLayout;

import com.melletix.k9.mail.Part;

import pl.meldetro.smimelib.smime.SignedMessage;
import pl.meldetro.securemail.R;

class SignedDisplayTask implements Runnable {
	final SignedPartLoader loader; 
	final Part part;
	final SmimeMessageView view;
	final LinearLayout layout;
	final SignedMessage signedData;

	SignedDisplayTask(SignedPartLoader parent, Part signedContent, SmimeMessageView targetView, LinearLayout targetLayout, SignedMessage signed) 
	{
		loader = parent;
		part = signedContent;
		view = targetView;
		layout = targetLayout;
		signedData = signed;
	}

	@Override
	public void run() {		
		if (part != null) {			
			try {
				if (loader.owner.message.getContentType().contains("signed-receipt")) {
					loader.owner.showPartError(R.string.message_content_signed_receipt_not_supported, view);
				}
				else
				{
					loader.showSignedPart(layout, view, part, signedData);
				}
			} catch (Exception e) {
				loader.owner.showPartError(R.string.message_content_part_cannot_be_displayed, view);
			}
		} else {
			loader.showParseError(view);
		}

		loader.owner.showSmimeView(view);
	}
}
