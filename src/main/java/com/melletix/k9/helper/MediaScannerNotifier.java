package com.melletix.k9.helper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Has the media scanner add a saved file, so other apps see it, and tells the listener the file's
 * content Uri once it is scanned.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
    public interface OnScanCompleteListener {
        void onScanCompleted(String filePath, Uri uriFile, String mimeType);
    }

    private final MediaScannerConnection connection;

    private final File file;

    private final String mimeType;

    private final OnScanCompleteListener listener;

    /**
     * Starts the scan at once; listener may be null.
     */
    public MediaScannerNotifier(Context context, File file, String mimeType, OnScanCompleteListener listener) {
        this.file = file;
        this.mimeType = mimeType;
        this.listener = listener;
        connection = new MediaScannerConnection(context, this);
        connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        connection.scanFile(file.getAbsolutePath(), mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        connection.disconnect();
        if (listener != null && uri != null) {
            listener.onScanCompleted(path, uri, mimeType);
        }
    }
}
