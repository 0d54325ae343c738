package pl.meldetro.smimelib.network;

/**
 * Status code and body of a finished HTTP request.
 */
public class HttpResponse2 {
    private final int statusCode;
    private final byte[] body;

    public HttpResponse2(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public byte[] getBody() {
        return body;
    }
}
