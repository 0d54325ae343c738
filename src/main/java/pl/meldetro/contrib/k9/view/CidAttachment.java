/*
 * Holds one non-text message part that HTML can reference by its Content-ID, and turns the part's
 * bytes into a base64 data URI on demand. encodeData reads the bytes from one of two body kinds
 * and stores the URI in dataUri, which hasDataUri then reports. Equality compares only the cid,
 * ignoring case, so a probe object holding just a cid can find the stored entry in a list.
 */
package pl.meldetro.contrib.k9.view;

import android.util.Base64;
import android.widget.Toast;

import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.mail.Body;
import com.melletix.k9.mail.internet.BinaryTempFileBody;
import com.melletix.k9.mail.store.MELocalStore$LocalBinaryBody;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import pl.meldetro.securemail.R;

class CidAttachment {
	/**
	 * The Content-ID used for matching; when it is null or empty, encodeData does nothing.
	 */
	String cid;
	
	String mimeType;
	
	Body body;
	
	/**
	 * Stays null until encodeData produces bytes; if base64 encoding runs out of memory it becomes
	 * an empty string, which hasDataUri still counts as present.
	 */
	String dataUri;
	
	public boolean hasDataUri() {
		return dataUri != null;
	}
	
	/**
	 * Bodies of any other kind leave data null, and empty data is skipped too, so dataUri stays
	 * unset in both cases.
	 */
	public void encodeData() {
		if (cid != null && cid.length() != 0) {
			try {			
				byte [] data = null;

				if (body instanceof MELocalStore$LocalBinaryBody) {		
					data = ((MELocalStore$LocalBinaryBody)body).getSource().getData();
					
					// When the source holds no bytes in memory they are read from its stream
					// instead, and the stream is closed even if reading fails.
					if (data == null) {
						InputStream in = ((MELocalStore$LocalBinaryBody)body).getSource().openInputStream();
						try {
							data = IOUtils.toByteArray(in);
						} finally {
							in.close();
						}
					}
				} else if (body instanceof BinaryTempFileBody) {			
					File file = ((BinaryTempFileBody)body).getFile();
					long length = file.length();
					data = new byte[(int)length];
					FileInputStream inputStream = new FileInputStream(file);
					inputStream.read(data);
					inputStream.close();
				}

				if (data != null && data.length > 0) {						
					dataUri = toDataUri(data, mimeType);
				}				
			} catch (OutOfMemoryError e) {
				// Out of memory is logged, a garbage collection is requested and the user sees a
				// toast; dataUri keeps its previous value.
				MLog.error("MsgContentBuilder", "Insufficient memory error", e);

				System.gc();
						            		            	
				Toast.makeText(K9.app, 
						K9.app.getString(R.string.toast_insufficient_memory), Toast.LENGTH_LONG).show();					
			}	catch (Exception e) {
				MLog.error(MLog.getTag(this), "Exception while creating cid: replacement " + e.getMessage(), e);
			}			
		}
	}
	
	/**
	 * Builds data:<mimeType>;base64,<payload>; for example the bytes 01 02 03 with image/png give
	 * data:image/png;base64,AQID, and Base64.DEFAULT also adds line breaks to the payload.
	 */
	private String toDataUri(byte [] data, String mimeType)
	{
		String result = null;
		
		try {
			MLog.debug("dalvik", "gc bytes[] " + data.length);
			
			StringBuffer buff = new StringBuffer("data:");
			buff.append(mimeType);
			buff.append(";base64,");
			buff.append(Base64.encodeToString(data, Base64.DEFAULT));
			
	        result = buff.toString();			            	
		} catch (OutOfMemoryError e) {
			MLog.error("MsgContentBuilder", "Insufficient memory error", e);

			System.gc();
            			            		            	
            Toast.makeText(K9.app, 
            		K9.app.getString(R.string.toast_insufficient_memory), Toast.LENGTH_LONG).show();							
			
			// On out of memory an empty string is returned, not null.
			result = "";
		}
		
		return result;
	}
	
	@Override
	public boolean equals(Object object) {
		// A null cid on either side never matches, so indexOf never finds attachments that lack a
		// Content-ID.
		if (object instanceof CidAttachment) {
			// parts without a Content-ID have no cid
			String otherCid = ((CidAttachment)object).cid;
			return otherCid != null && otherCid.equalsIgnoreCase(this.cid);
		}
		
		return false;
	}
};
