/*
 * Runs on the loader's thread; it builds the S/MIME summary row for a signed message and then
 * drives the rest of the loading. It adds a part row marked as signed whose details view is bound
 * to either the loader's body or its raw stream, and wires up the tap listener. Unless loading was
 * cancelled or the message is not fully downloaded, it may import certificates, then parses the
 * signed content and hands it to the UI thread, checking for cancellation between the steps.
 */
package pl.meldetro.contrib.k9.view;

import android.os.Handler;
import android.os.Message;

import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Part;

import pl.meldetro.securemail.R;

class SignedPartHandler extends Handler {
	final SignedPartLoader loader;

	SignedPartHandler(SignedPartLoader loader) {
		super();
		this.loader = loader;		
	}

	@Override
	public void handleMessage(Message msg) {
		// The S/MIME view is shared through the owner, so it is inflated and inserted at the top
		// of the container only for the first signed part.
		if (loader.owner.smimeMessageView == null) {
			loader.owner.smimeMessageView = (SmimeMessageView) loader.owner.callbacks.inflater.inflate(R.layout.message_view_smime_message, null);
			loader.owner.smimeMessageView.init();
			loader.owner.insertView(loader.owner.smimeMessageView, loader.container, 0);
		}
		SmimeMessagePartView smimeMessagePartView = (SmimeMessagePartView) loader.owner.callbacks.inflater.inflate(R.layout.message_view_smime_part, null);
		smimeMessagePartView.setTag("signed");
		loader.owner.smimeMessageView.prepare();
		loader.owner.addPartView(smimeMessagePartView, loader.owner.smimeMessageView.getPartsLayout());
		smimeMessagePartView.setSigned(true);
		SignedMultipartView signedMultipartView = (SignedMultipartView) loader.owner.callbacks.inflater.inflate(R.layout.message_view_signed_multipart, null);
		if(loader.body != null){
			signedMultipartView.bind(smimeMessagePartView.getStatusIcon(), smimeMessagePartView.getStatusText(), loader.body, loader.signedData);
		} else {
			signedMultipartView.bind(smimeMessagePartView.getStatusIcon(), smimeMessagePartView.getStatusText(), loader.rawStream, loader.signedData);
		}
		smimeMessagePartView.setDetailsView(signedMultipartView);
		signedMultipartView.setSignedMessage(loader.signedData);
		smimeMessagePartView.setOnClickListener(new PartClickListener(this, smimeMessagePartView, signedMultipartView));
		if (!(loader.owner.isCancelled() || !loader.owner.message.isFlagSet(Flag.X_DOWNLOADED_FULL))) {
			if (loader.owner.shouldImportCertificates()) {
				loader.attachCids();
			}
			if (!loader.owner.isCancelled()) {
				Part signedPart = loader.parseContent(loader.stream);

				if (!loader.owner.isCancelled()) {
					loader.displaySigned(loader.container, loader.owner.smimeMessageView, signedPart, loader.signedData);
					if (!loader.owner.isCancelled()) {
						loader.owner.finishLoading(loader.container);
					}
				}
			}
		}
	}
}
