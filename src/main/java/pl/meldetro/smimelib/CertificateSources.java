package pl.meldetro.smimelib;

/**
 * Where certificates come from, and when that list last changed (milliseconds since the epoch).
 */
public class CertificateSources {
    private long timestamp = System.currentTimeMillis();

    public long getTimestamp() {
        return timestamp;
    }

    public void touch() {
        timestamp = System.currentTimeMillis();
    }
}
