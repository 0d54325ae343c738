/*
 * Adds the write calls of the other people's store to RemoteCertStore, using the same pattern.
 * Each call gets a fresh ExceptionInfo, throwIfSet runs after the delegate returns, and
 * RemoteException is wrapped in SecurePhoneException. The delegate is held twice: once in the
 * superclass as a RemoteCertStoreDelegate for the lookups, and once here with its full type for
 * the writes.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import pl.meldetro.securephone.remote.ExceptionInfo;

/**
 * Other people's certificates held by the key store service.
 */
public class RemoteOthersCertStore extends RemoteCertStore {
    /**
     * Same object the superclass holds, kept here typed as RemoteOthersCertStoreDelegate because
     * the write methods are not declared on RemoteCertStoreDelegate.
     */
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

    /**
     * @return the S/MIME capabilities stored for the certificate (serialized), or null
     */
    public byte[] getCapabilities(byte[] certificate) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            byte[] result = delegate.getCapabilities(certificate, exceptionInfo);
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    public void storeSmimeCapabilities(byte[] certificate, byte[] capabilities) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            delegate.storeSmimeCapabilities(certificate, capabilities, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

    /**
     * The service lower-cases the address (Locale.US) to build its key, so the case of email does
     * not change which preference is stored or replaced.
     */
    public void storeEncryptionKeyPreference(String email, byte[] preference) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            delegate.storeEncryptionKeyPreference(email, preference, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }
}
