/*
 * Extracts the text to display from a message part and inlines the attachments that text
 * references by cid. parse must run first: it walks the MIME tree, collects each non-text leaf
 * whose MIME type is not the default one as a CidAttachment, then picks one text part by the
 * account's preferred format and decodes its text and MIME type. replaceCidReferences then scans
 * that text for quoted cid: references, encodes each matching attachment as a data URI, puts it in
 * place and removes the attachment's view from a layout. getCidNames and getMimeType read what the
 * last parse left.
 */
package pl.meldetro.contrib.k9.view;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.melletix.k9.Account.MessageFormat;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Multipart;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.TextBody;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.meldetro.contrib.k9.mail.BodySource;
import pl.meldetro.securemail.R;

public class MessageContentParser {
	/**
	 * Null until parse runs; collectParts fills it in depth-first order.
	 */
	ArrayList<CidAttachment> attachments;
	String bodyText = null;
	String mimeType = null;
	
	/**
	 * Every call resets all three fields, so one parser can be reused for another part.
	 */
	public void parse(Part part, MessageFormat messageFormat) throws MessagingException, IOException {
		attachments = new ArrayList<CidAttachment>();
		bodyText = null;
		mimeType = null;
		
		collectParts(part);
		
		// Any failure here, including a null part from selectPart, is only printed; bodyText and
		// mimeType then stay null.
		try {
			Part textPart = selectPart(part, messageFormat);
			Body body = textPart.getBody();
			
			// If the selected part is not recognized as text, both fields stay null.
			if (MimeUtility.isTextPart(textPart)) {
				if (body instanceof TextBody) {
					// Use the existing text body.
				} else {
					// Other bodies are read fully into memory and wrapped as a TextBody with the
					// charset parameter of the part's Content-Type, so getText can decode them.
					InputStream in = body.getInputStream();
					BodySource bodySource;
					try {
						bodySource = new BodySource(IOUtils.toByteArray(in));
					} finally {
						in.close();
					}
					
					body = new TextBody(bodySource, MimeUtility.getHeaderParameter(textPart.getContentType(), "charset"));
				}
				
				bodyText = ((TextBody)body).getText();
				
				mimeType = textPart.getMimeType();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Example: with format HTML on a multipart/alternative that holds text/plain and text/html,
	 * the text/html part is returned; with any other format the text/plain one is; if neither type
	 * is present the result is null.
	 */
	private Part selectPart(Part part, MessageFormat messageFormat) throws MessagingException, IOException {
		String preferredType;
		String fallbackType;
		
		if (messageFormat == MessageFormat.HTML) {
			preferredType = "text/html";
			fallbackType = "text/plain";
		} else {
			preferredType = "text/plain";
			fallbackType = "text/html";
		}
		
		Part textPart = MimeUtility.findFirstPartByMimeType(part, preferredType);
		if (textPart == null) {
			textPart = MimeUtility.findFirstPartByMimeType(part, fallbackType);
		}
		
		return textPart;
	}
	
	/**
	 * Returns null when parse found no text; otherwise returns a copy with references replaced.
	 * Example: src="cid:logo1" with a stored image/png attachment logo1 becomes
	 * src="data:image/png;base64,<payload>" and the view tagged logo1 leaves container, while a
	 * cid with no stored attachment stays as it is.
	 */
	public String replaceCidReferences(LinearLayout container) {
		if (bodyText != null) {
			StringBuilder sb = new StringBuilder(bodyText);
			
			if (sb != null) {
				try {
					if (attachments.size() > 0) {
						// Only references wrapped in double quotes match.
						Pattern pattern = Pattern.compile("\"cid:\\S+\"");
						Matcher matcher = pattern.matcher(sb);
						
						while (matcher.find()) {
							String mark = matcher.group();
							
							String cid = null;
							
							// Splitting on the colon keeps the text after cid:, and the trailing
							// quote is then cut off; for example "cid:img1@x" gives parts[1] =
							// img1@x" and cid img1@x.
							String[] parts = mark.split(":");
							
							try {
								String ps = parts[1];

								cid = ps.substring(0, ps.length() - 1);
			
								CidAttachment attachment = new CidAttachment();
								attachment.cid = cid;
								
								// indexOf relies on CidAttachment.equals, so the lookup matches
								// cids ignoring case.
								int index = attachments.indexOf(attachment);
								if (index > -1 && index < attachments.size()) {
									attachment = attachments.get(index);
									
									// A successful encoding is stored on the attachment and reused
									// by later references to the same cid.
									if (!attachment.hasDataUri()) {
										attachment.encodeData();
									}
									
									int start = sb.indexOf(mark);
									
									// An attachment that could not be encoded is replaced by an
									// empty quoted string.
									sb = sb.replace(start, start + mark.length(), attachment.hasDataUri() == true ? "\"" + attachment.dataUri + "\"" : "\"\"");
									
				                    View layout = container.findViewWithTag(attachment.cid);
				                    
									if (layout != null) {
										container.removeView(layout);
									}                                    									
								}
							} catch (Exception e) {
							}
						}					
					}
				} catch (OutOfMemoryError e) {
					// On out of memory the text replaced so far is still returned below.
					MLog.error("MsgContentBuilder", "Insufficient memory");

	            	System.gc();
	            			            		            	
	            	Toast.makeText(K9.app, 
	            			K9.app.getString(R.string.toast_insufficient_memory), Toast.LENGTH_LONG).show();											
				}
			}
			
			return sb.toString();
		}
		
		return null;
	}
	
	/**
	 * Entries follow collection order and may include null.
	 */
	public ArrayList<String> getCidNames() {
        ArrayList<String> cidNames = new ArrayList<String>();
        
        for (CidAttachment attachment : attachments)
        	cidNames.add(attachment.cid);
        
		return cidNames;
	}
	
	public String getMimeType() {
		return mimeType;
	}
	
	/**
	 * Recurses depth-first through multiparts, so attachments are listed in the order the parts
	 * appear.
	 */
	private void collectParts(Part part) throws MessagingException, IOException {
		if (part == null) return;
		
		try {
			Body body = part.getBody();
			
			if (body instanceof Multipart) {
				Multipart mp = (Multipart)body;
				
				for (int i = 0; i < mp.getCount(); ++i)
					collectParts(mp.getBodyPart(i));
			} else {	                    		            		            	
				String mime = part.getMimeType();			
			
				// If the Content-ID yields null, the entry is still kept, but equals never matches
				// it.
				if (!MimeUtility.isTextPart(part) && (!MimeUtility.isDefaultMimeType(part.getMimeType()))) {
					// cid						
					String contentId = MimeUtility.getHeaderParameter(part.getContentId(), null);			
					
					addAttachment(contentId, part.getBody(), mime);
				}
			}				
		} catch (OutOfMemoryError e) {
			MLog.error("MsgContentBuilder", "Insufficient memory error", e);

			System.gc();
            			            		            	
            Toast.makeText(K9.app, 
            		K9.app.getString(R.string.toast_insufficient_memory), Toast.LENGTH_LONG).show();					
		}
	}
	
	private void addAttachment(String cid, Body body, String mimeType) {
		CidAttachment cidAttachment = new CidAttachment();
		
		cidAttachment.cid = cid;
		cidAttachment.body = body;
		cidAttachment.mimeType = mimeType;
		
		attachments.add(cidAttachment);
	}
}
