package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import java.util.List;

import pl.meldetro.securephone.remote.CertificateList;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteCertHelpers;

/**
 * Certificate checks done by the key store service.
 */
public class RemoteCertHelpers {
    private IRemoteCertHelpers helpers;

    public RemoteCertHelpers(IRemoteCertHelpers helpers) {
        this.helpers = helpers;
    }

    /**
     * @return the encoded chain from the certificate up to a trusted root, certificate first
     */
    public List<byte[]> buildChain(byte[] certificate) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            CertificateList result = helpers.buildChain(certificate, exceptionInfo);
            exceptionInfo.throwIfSet();
            return result.getCertificates();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }
}
