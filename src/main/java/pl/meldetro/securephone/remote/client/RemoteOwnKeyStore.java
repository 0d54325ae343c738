/*
 * Extends RemoteCertStore with own-key operations: key-slot lookup, clearing, auto-lock and
 * locking. The same delegate goes to the superclass and is also kept here with its concrete type,
 * so these extra calls reach methods outside RemoteCertStoreDelegate. Each method raises errors
 * recorded in a fresh ExceptionInfo and wraps RemoteException in SecurePhoneException.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteKeySlot;
import pl.meldetro.securephone.remote.filter.FilterInfo;

public class RemoteOwnKeyStore extends RemoteCertStore {

    private RemoteOwnKeyStoreDelegate delegate;

    public RemoteOwnKeyStore(RemoteOwnKeyStoreDelegate delegate) {
        super(delegate);

        this.delegate = delegate;
    }


    public RemoteKeySlot getKeySlot(FilterInfo filterInfo) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            IRemoteKeySlot irks = delegate.getKeySlot(filterInfo, exceptionInfo);
            exceptionInfo.throwIfSet();
            // A null slot from the remote side is returned as null rather than wrapped, so callers
            // must handle the no-match case.
            return irks != null ? new RemoteKeySlot(irks) : null;
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    public void clear() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            delegate.clear(exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    public void setAutoLock(boolean state) throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            delegate.setAutoLock(state, exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }


    public void lock() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            delegate.lock(exceptionInfo);
            exceptionInfo.throwIfSet();
        } catch (RemoteException e) {
            throw new SecurePhoneException(e);
        }
    }

}
