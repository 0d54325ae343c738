/*
 * Receives a certificate from a remote call and wakes a thread waiting on a shared lock object,
 * which then reads it through getCertificate.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import pl.meldetro.securephone.remote.IByteArrayResultCallback;

public class DownloadCertificateForEmailCallback extends IByteArrayResultCallback.Stub {
    private byte[] certificate;
    private Object lock;

    public DownloadCertificateForEmailCallback(Object lock) {
        this.lock = lock;
    }

    @Override
    public void onResult(byte[] certificate) throws RemoteException {
        this.certificate = certificate;
        // notify needs the monitor held, or it throws IllegalMonitorStateException; the field is
        // assigned first so the woken thread finds it set.
        synchronized (lock) {
            lock.notify();
        }
    }

    public byte[] getCertificate() {
        return certificate;
    }
}
