/*
 * Loads a signed S/MIME part on a worker thread that has its own message loop. run prepares a
 * Looper if needed, creates a SignedPartHandler and sends it one message, so the handler's work
 * runs on this thread and calls back into attachCids, parseContent and displaySigned.
 * displaySigned switches to the UI thread, where SignedDisplayTask calls showSignedPart or
 * showParseError. The two constructors differ only in whether a decoded body or a raw stream is
 * kept; the other stays null.
 */
package pl.meldetro.contrib.k9.view;

import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashSet;
import java.util.Vector;

import pl.meldetro.contrib.k9.mail.SignatureUtils;
import pl.meldetro.contrib.securemail.util.FragmentRemovedFromActivityException;
import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.smime.SignedMessage;

class SignedPartLoader implements Runnable {
	final MessageContentViewBuilder owner;
	private boolean busy;

	private Handler handler;
	final LinearLayout container;
	final SignedMessage signedData; 
	final InputStream stream;
	final InputStream rawStream;
	final Body body;

	SignedPartLoader(MessageContentViewBuilder owner, LinearLayout container, SignedMessage signedData, InputStream stream, Body body) {
		this.owner = owner;
		this.busy = false;
		this.container = container;
		this.signedData = signedData;
		this.stream = stream;
		this.body = body;
		rawStream = null;
	}

	SignedPartLoader(MessageContentViewBuilder owner, LinearLayout container, SignedMessage signedData, InputStream stream, InputStream rawStream) {
		this.owner = owner;
		this.busy = false;
		this.container = container;
		this.signedData = signedData;
		this.stream = stream;
		this.rawStream = rawStream;
		body = null;
	}

	@Override
	public void run() {
		try {
			// Looper.prepare throws if the thread already has a looper, hence the check.
			if(Looper.myLooper() == null) {
				Looper.prepare();
			}

			handler = new SignedPartHandler(this);
			handler.sendEmptyMessage(0);
			// Looper.loop blocks this thread while it handles messages; any throwable, including
			// one from the handler, is printed and ends run.
			Looper.loop();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds the certificates carried in the signed data to the certificate store, and adds nothing
	 * when none could be encoded.
	 */
	final void attachCids() {
		Collection<byte[]> sourceCerts = collectCertificates();

		if (sourceCerts.size() > 0) {
			owner.callbacks.getCertificateStore().addCertificates(sourceCerts);
		}
	}

	private Collection<byte[]> collectCertificates() {
		Collection<byte[]> result = new HashSet<byte[]>();

		Vector<org.bouncycastle.cert.X509CertificateHolder> certificates = signedData.getCertificates();

		for (org.bouncycastle.cert.X509CertificateHolder certificate : certificates) {			
			// A certificate that cannot be encoded is skipped.
			try {
				result.add(certificate.getEncoded());
			} catch (Exception e) {				
			}
		}

		return result;
	}

	final void displaySigned(LinearLayout container, SmimeMessageView smimeMessageView, Part signedPart, SignedMessage signed) 
	{
		// Without callbacks there is no activity to post to, so nothing is shown.
		if (owner.callbacks == null) {
			return;
		}

		try {
			owner.callbacks.getActivityOrThrow().runOnUiThread(
					new SignedDisplayTask(this, signedPart, smimeMessageView, container, signed));
		} catch (FragmentRemovedFromActivityException e) {
			MLog.warn(MLog.getTag(this), e.getMessage() + " while displaying signed content", e);
		}
	}

	/**
	 * Returns null on any parse failure; SignedDisplayTask then shows the parse error.
	 */
	Part parseContent(InputStream stream) {
		Part signedPart = null;
		try {
			signedPart = SignatureUtils.parseMimePart(stream, owner.parseOptions);
		} catch (Exception e) {
			SmimeLibrary.getLogger().logDebug("Unable to parse signed content!");
			e.printStackTrace();
		}
		return signedPart;
	}

	void showParseError(SmimeMessageView smimeMessageView) {
		LinearLayout messageContentLayout = (LinearLayout) smimeMessageView.findViewById(R.id.message_content);
		owner.addInfoView(owner.createInfoView(K9.app.getString(R.string.message_content_unable_to_parse_signed_data)), messageContentLayout);
	}

	/**
	 * Changes views, so it must run on the UI thread, where SignedDisplayTask calls it; it
	 * notifies the part listener, builds views in the S/MIME content area and refreshes the
	 * layout.
	 */
	final void showSignedPart(LinearLayout container, SmimeMessageView smimeMessageView, Part signedPart, SignedMessage signed)
			 throws IOException, MessagingException {
		LinearLayout messageContentLayout = (LinearLayout) smimeMessageView.findViewById(R.id.message_content);
		owner.callbacks.partListener.onPartLoaded(signedPart);
		owner.addPartViews(signedPart, messageContentLayout, owner.parseOptions);
		owner.refreshLayout();
	}
}
