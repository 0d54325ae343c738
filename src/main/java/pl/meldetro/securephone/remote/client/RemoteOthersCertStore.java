package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import pl.meldetro.securephone.remote.ExceptionInfo;

/**
 * Other people's certificates held by the key store service.
 */
public class RemoteOthersCertStore extends RemoteCertStore {
    private RemoteOthersCertStoreDelegate delegate;

    public RemoteOthersCertStore(RemoteOthersCertStoreDelegate delegate) {
        super(delegate);
        this.delegate = delegate;
    }

    public void addCertificate(byte[] certificate) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            delegate.addCertificate(certificate, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }
}
