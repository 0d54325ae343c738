package pl.meldetro.smimelib.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import pl.meldetro.smimelib.crypto.csr.RequestException;

/**
 * Sends certificate server requests over HTTP. Callers name the server, the path on it and the
 * server's port (createRequest("certs.example", "/CertEnrollmentService2/cert/get", data, true,
 * 8443)); the path is sent to the configured server address, which stands for the server and port
 * named.
 */
public class HttpCertificateRequester implements CertificateRequester {
    private static final int TIMEOUT = 30000;
    private final String serverAddress;

    public HttpCertificateRequester(String serverAddress) {
        this.serverAddress = serverAddress.endsWith("/") ? serverAddress : serverAddress + "/";
    }

    public HttpResponse2 createRequest(String server, String path, Hashtable paramsToSend,
                                       boolean paramsPostNotGet, int port) throws RequestException {
        try {
            String query = encode(paramsToSend);
            String address = serverAddress + (path.startsWith("/") ? path.substring(1) : path);
            if (!paramsPostNotGet && query.length() > 0) {
                address += (address.indexOf('?') < 0 ? "?" : "&") + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            try {
                connection.setConnectTimeout(TIMEOUT);
                connection.setReadTimeout(TIMEOUT);
                connection.setRequestMethod(paramsPostNotGet ? "POST" : "GET");
                if (paramsPostNotGet) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    try {
                        out.write(query.getBytes("UTF-8"));
                    } finally {
                        out.close();
                    }
                }
                int status = connection.getResponseCode();
                InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                if (in != null) {
                    try {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                    } finally {
                        in.close();
                    }
                }
                return new HttpResponse2(status, body.toByteArray());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new RequestException(e.getMessage(), e);
        }
    }

    private static String encode(Hashtable params) throws IOException {
        StringBuilder query = new StringBuilder();
        if (params != null) {
            for (Object o : params.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                if (query.length() > 0) {
                    query.append('&');
                }
                query.append(URLEncoder.encode(String.valueOf(entry.getKey()), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        }
        return query.toString();
    }
}
