/*
 * Defines the binder contract through which a client reaches the key store service. Six calls
 * return further binder interfaces: the own key store, three certificate stores, the certificate
 * helpers and the identities manager. The other eight calls cover licences, slot authorization and
 * locking, cached PINs, certificate download by email address, login state and the client PIN. The
 * Stub decodes each incoming transaction code, reads the arguments, calls the abstract method a
 * subclass implements and writes the reply, and the Proxy does the mirror image on the caller
 * side, so both must read and write the same fields in the same order. Every call that takes an
 * ExceptionInfo treats it as an out parameter: the service side fills a fresh one and always sends
 * it back, and the proxy copies it into the caller's object.
 */
package pl.meldetro.securephone.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import pl.meldetro.securephone.remote.client.AuthCallback;
import pl.meldetro.securephone.remote.contacts.IRemoteIdentitiesManager;
import pl.meldetro.securephone.remote.filter.FilterInfo;

/**
 * The key store service: its stores, licences and slot authorization.
 * Binder interface in the shape aidl generates: callers in the same process get the Stub itself,
 * others a Proxy that sends each call through the binder.
 */
public interface ISecurePhoneService extends IInterface {

    /**
     * Service-side base class: a subclass implements the interface methods, and this Binder turns
     * each incoming transaction into a call on them.
     */
    public static abstract class Stub extends Binder implements ISecurePhoneService {
        /**
         * Interface token that every proxy call writes first and that enforceInterface checks in
         * each case below; both processes must use the same string, or every call fails that
         * check.
         */
        private static final String DESCRIPTOR = "pl.meldetro.securephone.remote.ISecurePhoneService";

        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface on it returns
            // this, which is what lets asInterface skip the Proxy inside the service's own
            // process.
            attachInterface(this, DESCRIPTOR);
        }

        public static ISecurePhoneService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder living in this process returns its attached local object here, while one
            // from another process returns null and gets wrapped below; a local object of some
            // other interface type is wrapped as well.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISecurePhoneService) {
                return (ISecurePhoneService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case mirrors one Proxy method: it reads arguments in exactly the order the
            // proxy wrote them and writes the reply in exactly the order the proxy reads it.
            switch (code) {
                // Answers the standard descriptor query; unlike the calls below, it has no
                // interface token to check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getOwnKeyStore: {
                    // enforceInterface checks the token the proxy wrote first, so a caller using
                    // another descriptor is rejected before the implementation runs.
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteOwnKeyStore _result = getOwnKeyStore();
                    reply.writeNoException();
                    // A null store is sent as a null binder, and the proxy's asInterface turns it
                    // back into null, so null survives the round trip.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getOthersCertStore: {
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteCertStore _result = getOthersCertStore();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getRootCertStore: {
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteCertStore _result = getRootCertStore();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getSystemRootCertStore: {
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteCertStore _result = getSystemRootCertStore();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getCertHelpers: {
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteCertHelpers _result = getCertHelpers();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getIdentitiesManager: {
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteIdentitiesManager _result = getIdentitiesManager();
                    reply.writeNoException();
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_getLicenseInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    // Nullable parcelables travel as an int marker followed by the object: 0 means
                    // null with no object data after it, and any other value means the object's
                    // fields follow.
                    ClientInfo _arg0 = data.readInt() != 0 ? (ClientInfo) ClientInfo.CREATOR.createFromParcel(data) : null;
                    // The implementation never sees the caller's ExceptionInfo, only this fresh
                    // one to fill; its contents reach the caller through the reply.
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    LicenseInfo _result = getLicenseInfo(_arg0, _arg1);
                    reply.writeNoException();
                    // Reply layout for a found licence: no-exception header, 1, the LicenseInfo
                    // fields, 1, then the ExceptionInfo fields; with no licence the second item is
                    // 0 and the ExceptionInfo marker follows it directly.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    // The ExceptionInfo marker is always 1 on this side, so the proxy always
                    // copies the filled object back.
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_requestLicense: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener arrives as a binder, and asInterface turns it into a Proxy
                    // whose calls go back to the client's object, or into null if the client sent
                    // none.
                    ILicenseListener _arg0 = ILicenseListener.Stub.asInterface(data.readStrongBinder());
                    ClientInfo _arg1 = data.readInt() != 0 ? (ClientInfo) ClientInfo.CREATOR.createFromParcel(data) : null;
                    ExceptionInfo _arg2 = new ExceptionInfo();
                    requestLicense(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_authorizeSlot: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 marker hands authorizeSlot a null filterInfo; the same holds for
                    // lockSlot below.
                    FilterInfo _arg0 = data.readInt() != 0 ? (FilterInfo) FilterInfo.CREATOR.createFromParcel(data) : null;
                    AuthCallback _arg1 = AuthCallback.Stub.asInterface(data.readStrongBinder());
                    // factoryUsage is read after the callback binder because the proxy writes it
                    // last.
                    int _arg2 = data.readInt();
                    ExceptionInfo _arg3 = new ExceptionInfo();
                    authorizeSlot(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg3.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_lockSlot: {
                    data.enforceInterface(DESCRIPTOR);
                    FilterInfo _arg0 = data.readInt() != 0 ? (FilterInfo) FilterInfo.CREATOR.createFromParcel(data) : null;
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    lockSlot(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_clearCachedPin: {
                    data.enforceInterface(DESCRIPTOR);
                    // readString yields null when the proxy wrote a null slotId.
                    String _arg0 = data.readString();
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    clearCachedPin(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_downloadCertificateForEmail: {
                    data.enforceInterface(DESCRIPTOR);
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The result callback is a binder into the client, so the implementation can
                    // deliver bytes after this transaction has returned.
                    IByteArrayResultCallback _arg2 = IByteArrayResultCallback.Stub.asInterface(data.readStrongBinder());
                    ExceptionInfo _arg3 = new ExceptionInfo();
                    downloadCertificateForEmail(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg3.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_isLoggedIn: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isLoggedIn();
                    reply.writeNoException();
                    // Booleans travel as an int, 1 for true and 0 for false; this call carries no
                    // ExceptionInfo.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_setClientPin: {
                    data.enforceInterface(DESCRIPTOR);
                    ClientInfo _arg0 = data.readInt() != 0 ? (ClientInfo) ClientInfo.CREATOR.createFromParcel(data) : null;
                    String _arg1 = data.readString();
                    ExceptionInfo _arg2 = new ExceptionInfo();
                    setClientPin(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            }
            // Codes not handled above, including other system transactions, go to Binder's own
            // handling, which returns false for a code it does not know.
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ISecurePhoneService {
            /**
             * Binder of the remote service; asBinder returns it so the proxy can be passed on
             * through other parcels as that same binder.
             */
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public IRemoteOwnKeyStore getOwnKeyStore() throws RemoteException {
                // Parcels come from a shared pool; the finally block returns both even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 makes the call synchronous, so it blocks until the service has
                    // written the reply.
                    remote.transact(Stub.TRANSACTION_getOwnKeyStore, _data, _reply, 0);
                    // Rethrows an exception the service side put in the reply in place of the
                    // no-exception header, before any result is read.
                    _reply.readException();
                    IRemoteOwnKeyStore _result = IRemoteOwnKeyStore.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IRemoteCertStore getOthersCertStore() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getOthersCertStore, _data, _reply, 0);
                    _reply.readException();
                    IRemoteCertStore _result = IRemoteCertStore.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IRemoteCertStore getRootCertStore() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getRootCertStore, _data, _reply, 0);
                    _reply.readException();
                    IRemoteCertStore _result = IRemoteCertStore.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IRemoteCertStore getSystemRootCertStore() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getSystemRootCertStore, _data, _reply, 0);
                    _reply.readException();
                    IRemoteCertStore _result = IRemoteCertStore.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IRemoteCertHelpers getCertHelpers() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getCertHelpers, _data, _reply, 0);
                    _reply.readException();
                    IRemoteCertHelpers _result = IRemoteCertHelpers.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public IRemoteIdentitiesManager getIdentitiesManager() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getIdentitiesManager, _data, _reply, 0);
                    _reply.readException();
                    IRemoteIdentitiesManager _result = IRemoteIdentitiesManager.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public LicenseInfo getLicenseInfo(ClientInfo clientInfo, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (clientInfo != null) {
                        _data.writeInt(1);
                        // Arguments are written with flag 0, while the service side writes
                        // returned objects with PARCELABLE_WRITE_RETURN_VALUE.
                        clientInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_getLicenseInfo, _data, _reply, 0);
                    _reply.readException();
                    // The result is read before the ExceptionInfo because the service writes them
                    // in that order; swapping the two reads would misparse the reply.
                    LicenseInfo _result = _reply.readInt() != 0 ? (LicenseInfo) LicenseInfo.CREATOR.createFromParcel(_reply) : null;
                    // exceptionInfo must not be null: the service side always writes the marker 1,
                    // so this line always reads into it.
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void requestLicense(ILicenseListener listener, ClientInfo clientInfo, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null listener is sent as a null binder and reaches the implementation as
                    // null.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (clientInfo != null) {
                        _data.writeInt(1);
                        clientInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_requestLicense, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void authorizeSlot(FilterInfo filterInfo, AuthCallback callback, int factoryUsage, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (filterInfo != null) {
                        _data.writeInt(1);
                        filterInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The write order is filterInfo marker and fields, callback binder, then
                    // factoryUsage; the Stub's authorizeSlot case reads them in that same order.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    _data.writeInt(factoryUsage);
                    remote.transact(Stub.TRANSACTION_authorizeSlot, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void lockSlot(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (filterInfo != null) {
                        _data.writeInt(1);
                        filterInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_lockSlot, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void clearCachedPin(String slotId, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null slotId is written as a null string and read back as null by the
                    // service side.
                    _data.writeString(slotId);
                    remote.transact(Stub.TRANSACTION_clearCachedPin, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void downloadCertificateForEmail(String issuerUri, String emailAddress, IByteArrayResultCallback callback, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(issuerUri);
                    _data.writeString(emailAddress);
                    // The callback binder is written last, after both strings, matching the Stub's
                    // read order.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_downloadCertificateForEmail, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isLoggedIn() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_isLoggedIn, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setClientPin(ClientInfo clientInfo, String pin, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (clientInfo != null) {
                        _data.writeInt(1);
                        clientInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The pin goes into the parcel as a plain string after the ClientInfo marker
                    // and fields.
                    _data.writeString(pin);
                    remote.transact(Stub.TRANSACTION_setClientPin, _data, _reply, 0);
                    _reply.readException();
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes both sides must agree on, with FIRST_CALL_TRANSACTION being 1, so getOwnKeyStore
         * is 1 and setClientPin is 14. Inserting or reordering a call shifts every later code, and
         * a peer that still uses the old numbering would then run the wrong method.
         */
        static final int TRANSACTION_getOwnKeyStore = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getOthersCertStore = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getRootCertStore = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getSystemRootCertStore = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getCertHelpers = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getIdentitiesManager = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getLicenseInfo = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_requestLicense = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_authorizeSlot = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_lockSlot = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_clearCachedPin = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_downloadCertificateForEmail = IBinder.FIRST_CALL_TRANSACTION + 11;
        static final int TRANSACTION_isLoggedIn = IBinder.FIRST_CALL_TRANSACTION + 12;
        static final int TRANSACTION_setClientPin = IBinder.FIRST_CALL_TRANSACTION + 13;
    }

    /**
     * Each getter returns another binder interface, or null when the service hands none out; calls
     * on a returned proxy go to the service process.
     */
    IRemoteOwnKeyStore getOwnKeyStore() throws RemoteException;

    IRemoteCertStore getOthersCertStore() throws RemoteException;

    IRemoteCertStore getRootCertStore() throws RemoteException;

    IRemoteCertStore getSystemRootCertStore() throws RemoteException;

    IRemoteCertHelpers getCertHelpers() throws RemoteException;

    IRemoteIdentitiesManager getIdentitiesManager() throws RemoteException;

    /**
     * Besides the returned licence, which may be null, the service's filled exceptionInfo is
     * copied into the caller's object, so the caller must pass a non-null one.
     */
    LicenseInfo getLicenseInfo(ClientInfo clientInfo, ExceptionInfo exceptionInfo) throws RemoteException;

    void requestLicense(ILicenseListener listener, ClientInfo clientInfo, ExceptionInfo exceptionInfo) throws RemoteException;

    /**
     * The callback is sent as a binder that the service can call back into, and factoryUsage is
     * passed through as a raw int.
     */
    void authorizeSlot(FilterInfo filterInfo, AuthCallback callback, int factoryUsage, ExceptionInfo exceptionInfo) throws RemoteException;

    void lockSlot(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException;

    void clearCachedPin(String slotId, ExceptionInfo exceptionInfo) throws RemoteException;

    void downloadCertificateForEmail(String issuerUri, String emailAddress, IByteArrayResultCallback callback, ExceptionInfo exceptionInfo) throws RemoteException;

    /**
     * Apart from the six getters, this is the only call without an ExceptionInfo, so failures
     * surface only as RemoteException or as an exception rethrown from the reply.
     */
    boolean isLoggedIn() throws RemoteException;

    /**
     * The pin travels as plain parcel data together with the client's ClientInfo, or with a 0
     * marker in its place when that is null.
     */
    void setClientPin(ClientInfo clientInfo, String pin, ExceptionInfo exceptionInfo) throws RemoteException;
}
