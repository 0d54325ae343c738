/*
 * Adapts an IRemoteOwnKeyStore binder to RemoteCertStoreDelegate by forwarding the two interface
 * methods, and adds four own-key operations used by RemoteOwnKeyStore. Every method passes its
 * arguments straight through, leaving RemoteException and errors recorded in ExceptionInfo to the
 * caller.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import java.util.List;

import pl.meldetro.securephone.remote.ChosenCertificatesInfo;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteKeySlot;
import pl.meldetro.securephone.remote.IRemoteOwnKeyStore;
import pl.meldetro.securephone.remote.filter.FilterInfo;

/*package-local*/ class RemoteOwnKeyStoreDelegate implements RemoteCertStoreDelegate {
    /**
     * The binder proxy that every method forwards to.
     */
    private IRemoteOwnKeyStore store;

    public RemoteOwnKeyStoreDelegate(IRemoteOwnKeyStore store) {
        this.store = store;
    }

    @Override
    public List<byte[]> listCertificates(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException {
        return store.listCertificates(filterInfo, exceptionInfo);
    }

    @Override
    public byte[] getChosenCertificate(FilterInfo filterInfo, ChosenCertificatesInfo chosenCertificatesInfo, int flags, ExceptionInfo exceptionInfo) throws RemoteException {
        // flags and chosenCertificatesInfo pass unchanged; their handling is up to the remote
        // store.
        return store.getChosenCertificate(filterInfo, chosenCertificatesInfo, flags, exceptionInfo);
    }

    //====== end-of-interface =======================================================================

    public IRemoteKeySlot getKeySlot(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException {
        // Returns the raw IRemoteKeySlot; RemoteOwnKeyStore wraps it in RemoteKeySlot when it is
        // not null.
        return store.getKeySlot(filterInfo, exceptionInfo);
    }


    public void clear(ExceptionInfo exceptionInfo) throws RemoteException {
        store.clear(exceptionInfo);
    }


    public void setAutoLock(boolean value, ExceptionInfo exceptionInfo) throws RemoteException {
        store.setAutoLock(value, exceptionInfo);
    }


    public void lock(ExceptionInfo exceptionInfo) throws RemoteException {
        store.lock(exceptionInfo);
    }

}
