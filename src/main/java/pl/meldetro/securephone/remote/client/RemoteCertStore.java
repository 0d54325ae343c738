package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import java.util.List;

import pl.meldetro.securephone.remote.ChosenCertificatesInfo;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.filter.FilterInfo;

/**
 * Certificate store held by the key store service. Errors the service reports come back as
 * SecurePhoneException.
 */
public class RemoteCertStore {
    private RemoteCertStoreDelegate delegate;

    public RemoteCertStore(RemoteCertStoreDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * @return the encoded certificates the filter matches
     */
    public List<byte[]> listCertificates(FilterInfo filterInfo) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            List<byte[]> result = delegate.listCertificates(filterInfo, exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    /**
     * @return the encoded certificate chosen among those the filter matches, or null
     */
    public byte[] getChosenCertificate(FilterInfo filterInfo, ChosenCertificatesInfo chosenCertificatesInfo, int flags) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            byte[] result = delegate.getChosenCertificate(filterInfo, chosenCertificatesInfo, flags, exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }
}
