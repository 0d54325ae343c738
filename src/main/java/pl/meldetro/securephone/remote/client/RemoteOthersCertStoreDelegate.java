/*
 * Adapts an IRemoteCertStore binder interface to RemoteCertStoreDelegate by forwarding each call
 * unchanged, ExceptionInfo included, and adds the write calls RemoteOthersCertStore needs. Nothing
 * is checked or converted here. RemoteException from the binder goes to the caller, and errors the
 * service sets arrive in the ExceptionInfo for the caller to raise.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import java.util.List;

import pl.meldetro.securephone.remote.ChosenCertificatesInfo;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.IRemoteCertStore;
import pl.meldetro.securephone.remote.filter.FilterInfo;

/*package-local*/ class RemoteOthersCertStoreDelegate implements RemoteCertStoreDelegate {
    private IRemoteCertStore store;

    public RemoteOthersCertStoreDelegate(IRemoteCertStore store) {
        this.store = store;
    }

    @Override
    public List<byte[]> listCertificates(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException {
        return store.listCertificates(filterInfo, exceptionInfo);
    }

    @Override
    public byte[] getChosenCertificate(FilterInfo filterInfo, ChosenCertificatesInfo chosenCertificatesInfo, int flags, ExceptionInfo exceptionInfo) throws RemoteException {
        // flags passes through as the selection context; on the service side 0 picks signing
        // certificates and any other value picks encryption ones.
        return store.getChosenCertificate(filterInfo, chosenCertificatesInfo, flags, exceptionInfo);
    }

    /**
     * On the service side, adding a certificate already held changes nothing and writes nothing.
     */
    public void addCertificate(byte[] certificate, ExceptionInfo exceptionInfo) throws RemoteException {
        store.addCertificate(certificate, exceptionInfo);
    }

    public byte[] getCapabilities(byte[] certificate, ExceptionInfo exceptionInfo) throws RemoteException {
        return store.getCapabilities(certificate, exceptionInfo);
    }

    public void storeSmimeCapabilities(byte[] certificate, byte[] capabilities, ExceptionInfo exceptionInfo) throws RemoteException {
        store.storeSmimeCapabilities(certificate, capabilities, exceptionInfo);
    }

    public void storeEncryptionKeyPreference(String email, byte[] preference, ExceptionInfo exceptionInfo) throws RemoteException {
        store.storeEncryptionKeyPreference(email, preference, exceptionInfo);
    }
}
