/*
 * Contract for creating an HTTP request from a URL, method, parameter table, a POST-or-GET flag
 * and a timeout, failing with RequestException.
 */
package pl.meldetro.smimelib.network;

import java.util.Hashtable;

import pl.meldetro.smimelib.crypto.csr.RequestException;

public interface CertificateRequester {

    HttpResponse2 createRequest(String url, String method, Hashtable paramsToSend,
                                boolean paramsPostNotGet, int timeout) throws RequestException;

}
