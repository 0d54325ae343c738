/*
 * Turns a failed HTTP response into a RequestException; checkResponse never returns normally.
 */
package pl.meldetro.smimelib.util;

import pl.meldetro.smimelib.crypto.csr.RequestException;
import pl.meldetro.smimelib.network.HttpResponse2;

public class RequestErrorChecker {
    public static void checkResponse(HttpResponse2 result, String position) throws RequestException {

        int statusCode = result.getStatusCode();
        // Any status except 420 throws with the status code alone.
        if (420 != statusCode) {
            throw position != null ? new RequestException(position, statusCode) : new RequestException(statusCode);
        }
        byte[] body = result.getBody();
        int errorCode;
        try {
            // For 420 the body must be a decimal error code; otherwise the exception carries only
            // the status, without the position.
            errorCode = Integer.parseInt(new String(body));
            throw position != null ? new RequestException(position, statusCode, errorCode) : new RequestException(statusCode, errorCode);
        } catch (NumberFormatException e) {
            throw new RequestException(statusCode);
        }
    }
    
    /**
     * Same as above, without a position.
     */
    public static void checkResponse(HttpResponse2 result) throws RequestException {
        checkResponse(result, null);
    }

}
