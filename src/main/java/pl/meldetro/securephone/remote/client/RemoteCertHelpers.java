/*
 * Client-side wrapper around the IRemoteCertHelpers binder interface. Each call makes a fresh
 * ExceptionInfo for the service to fill, then lets throwIfSet raise any error the service
 * recorded. A failed binder call (RemoteException) is wrapped in SecurePhoneException.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteCertHelpers;

/**
 * What the key store service remembers for certificate checks: which certificate issued which.
 */
public class RemoteCertHelpers {
    private IRemoteCertHelpers helpers;

    public RemoteCertHelpers(IRemoteCertHelpers helpers) {
        this.helpers = helpers;
    }

    /**
     * The issuer is saved against the child certificate's bytes, so findIssuer must be given the
     * very same child encoding to find it again.
     */
    public void saveIssuer(byte[] child, byte[] issuer) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            helpers.saveIssuer(child, issuer, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    /**
     * @return the encoded issuer saved for the certificate, or null
     */
    public byte[] findIssuer(byte[] child) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            byte[] result = helpers.findIssuer(child, exceptionInfo);
            // Checked before returning, so a result from a call the service reported as failed is
            // never handed back.
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }
}
