/*
 * Builds request-failure exceptions whose message is the caller's detail text, optionally followed
 * on a new line by StringTable text looked up from an HTTP-style status or an internal return
 * code; the int-only constructors use the looked-up text alone.
 */
package pl.meldetro.smimelib.crypto.csr;

import pl.meldetro.smimelib.StringTable;
import pl.meldetro.smimelib.crypto.exception.ExceptionWithCause;

public class RequestException extends ExceptionWithCause {
	public RequestException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}

	public RequestException(String detailMessage) {
		super(detailMessage);
	}

	public RequestException(String detailMessage, int errorCode, Throwable cause) {
		super(detailMessage + "\n" + httpStatusMessage(errorCode), cause);
	}

	public RequestException(String detailMessage, int errorCode) {
		super(detailMessage + "\n" + httpStatusMessage(errorCode));
	}

	/**
	 * The appended line comes from errorCodeMessage(internalErrorCode) rather than the status
	 * lookup.
	 */
	public RequestException(String detailMessage, int errorCode, int internalErrorCode) {
		super(detailMessage + "\n" + errorCodeMessage(internalErrorCode));
	}

	public RequestException(int errorCode) {
		super(httpStatusMessage(errorCode));
	}

	public RequestException(int errorCode, int internalErrorCode) {
		super(errorCodeMessage(internalErrorCode));
	}

	/**
	 * Codes 200, 404 and 420 map to fixed entries; any other, e.g. 503, yields entry 174 + "503" +
	 * entry 175.
	 */
	private static String httpStatusMessage(int errorCode) {
		String result = "";
		switch (errorCode) {
		case (200): {
			result = StringTable.get(177);
			break;
		}
		case (404): {
			result = StringTable.get(172);
			break;
		}
		case (420): {
			result = StringTable.get(173);
			break;
		}
		default: {
			StringBuffer result_buf = new StringBuffer();
			result_buf.append(StringTable.get(174)).append(errorCode).append(
					StringTable.get(175));
			result = result_buf.toString();
			break;
		}
		}
		return result;
	}

	/**
	 * Internal codes 1001–1003 and 2001–2004 map to their own entries; anything else falls back to
	 * entry 173, the same text httpStatusMessage gives for 420.
	 */
	private static String errorCodeMessage(int returnCode) {
		String result;
		switch (returnCode) {
		case (1001): {
			result = StringTable.get(194);
			break;
		}
		case (1002): {
			result = StringTable.get(196);
			break;
		}
		case (2001): {
			result = StringTable.get(195);
			break;
		}
		case (2002): {
			result = StringTable.get(197);
			break;
		}
		case (2003): {
			result = StringTable.get(198);
			break;
		}
		case (2004): {
			result = StringTable.get(199);
			break;
		}
		case (1003): {
			result = StringTable.get(1003);
			break;
		}
		default: {
			result = StringTable.get(173);
			break;
		}
		}
		return result;
	}
}
