/*
 * Lets a client list, pick and add certificates in a store kept by the key store service, and
 * record capabilities and encryption key preferences for it. Each Proxy method writes its
 * arguments in a fixed order under a transaction code. The service's onTransact reads them in that
 * order, calls its implementation, and writes the result and any out-parameters back. Every method
 * also reports failures through an ExceptionInfo that the service fills and the Proxy copies into
 * the caller's object. The caller must therefore pass a non-null ExceptionInfo each time.
 */
package pl.meldetro.securephone.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import pl.meldetro.securephone.remote.filter.FilterInfo;

/**
 * A certificate store held by the key store service (others', root or system root certificates).
 * Binder interface in the shape aidl generates: callers in the same process get the Stub itself,
 * others a Proxy that sends each call through the binder.
 */
public interface IRemoteCertStore extends IInterface {

    public static abstract class Stub extends Binder implements IRemoteCertStore {
        /**
         * Checked by enforceInterface on each incoming call and returned for
         * INTERFACE_TRANSACTION; client and service must use the same string.
         */
        private static final String DESCRIPTOR = "pl.meldetro.securephone.remote.IRemoteCertStore";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteCertStore asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the Stub registered by attachInterface when the caller shares its process,
            // so arguments are passed directly and not parceled.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteCertStore) {
                return (IRemoteCertStore) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read arguments in the order the matching Proxy method wrote them; a
            // code not listed goes to Binder's own handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_listCertificates: {
                    data.enforceInterface(DESCRIPTOR);
                    // A 0 flag means the caller passed no filter, so the implementation gets null;
                    // otherwise FilterInfo's creator reads the fields that follow.
                    FilterInfo _arg0 = data.readInt() != 0 ? (FilterInfo) FilterInfo.CREATOR.createFromParcel(data) : null;
                    // Created here for the implementation to fill; the caller's ExceptionInfo is
                    // never sent, only this one is returned.
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    List _result = listCertificates(_arg0, _arg1);
                    reply.writeNoException();
                    // writeList writes each element with its type, which lets the Proxy rebuild
                    // the list with readArrayList.
                    reply.writeList(_result);
                    // Always 1 because this ExceptionInfo always exists; the Proxy still checks
                    // the flag before reading it.
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getChosenCertificate: {
                    data.enforceInterface(DESCRIPTOR);
                    FilterInfo _arg0 = data.readInt() != 0 ? (FilterInfo) FilterInfo.CREATOR.createFromParcel(data) : null;
                    // An in-out argument: when the caller passed null it stays null here, and that
                    // null later decides what goes back in the reply.
                    ChosenCertificatesInfo _arg1 = data.readInt() != 0 ? (ChosenCertificatesInfo) ChosenCertificatesInfo.CREATOR.createFromParcel(data) : null;
                    // Passed to the implementation unchanged; nothing in this class reads it.
                    int _arg2 = data.readInt();
                    ExceptionInfo _arg3 = new ExceptionInfo();
                    byte[] _result = getChosenCertificate(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    // Sends the possibly changed chosen info back only when one came in. For
                    // example, if the caller passes an object, flag 1 goes in, the implementation
                    // may alter it, and flag 1 plus its new fields come out. If the caller passes
                    // null, 0 goes in and 0 comes out.
                    if (_arg1 != null) {
                        reply.writeInt(1);
                        _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    // The ExceptionInfo comes last, after the result bytes and the chosen info,
                    // which is the order the Proxy reads.
                    reply.writeInt(1);
                    _arg3.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_addCertificate: {
                    data.enforceInterface(DESCRIPTOR);
                    // The certificate bytes as the Proxy wrote them; a null array arrives as null.
                    byte[] _arg0 = data.createByteArray();
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    addCertificate(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getCapabilities: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    // The returned bytes go before the ExceptionInfo, which is where the Proxy's
                    // getCapabilities expects them.
                    byte[] _result = getCapabilities(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_storeSmimeCapabilities: {
                    data.enforceInterface(DESCRIPTOR);
                    // Certificate first, then capabilities, matching the Proxy's write order.
                    byte[] _arg0 = data.createByteArray();
                    byte[] _arg1 = data.createByteArray();
                    ExceptionInfo _arg2 = new ExceptionInfo();
                    storeSmimeCapabilities(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_storeEncryptionKeyPreference: {
                    data.enforceInterface(DESCRIPTOR);
                    // Matches writeString in the Proxy; a null email comes through as null.
                    String _arg0 = data.readString();
                    byte[] _arg1 = data.createByteArray();
                    ExceptionInfo _arg2 = new ExceptionInfo();
                    storeEncryptionKeyPreference(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Used when the service lives in another process: each method parcels its arguments,
         * blocks in transact until the reply arrives, then unpacks results into return values and
         * the caller's objects.
         */
        private static class Proxy implements IRemoteCertStore {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public List listCertificates(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the filter, or only 0 for null, exactly what onTransact
                    // reads.
                    if (filterInfo != null) {
                        _data.writeInt(1);
                        filterInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_listCertificates, _data, _reply, 0);
                    _reply.readException();
                    // The class loader lets parcelable elements of the list be rebuilt;
                    // readArrayList must pair with the writeList in onTransact.
                    List _result = _reply.readArrayList(getClass().getClassLoader());
                    // Checked before reading, although the service always writes 1 here.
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
            public byte[] getChosenCertificate(FilterInfo filterInfo, ChosenCertificatesInfo chosenCertificatesInfo, int flags, ExceptionInfo exceptionInfo) throws RemoteException {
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
                    // Same presence flag for the in-out chosen info; a null argument travels as 0.
                    if (chosenCertificatesInfo != null) {
                        _data.writeInt(1);
                        chosenCertificatesInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Written after both flagged arguments, so onTransact reads it third.
                    _data.writeInt(flags);
                    remote.transact(Stub.TRANSACTION_getChosenCertificate, _data, _reply, 0);
                    _reply.readException();
                    // Reply order is the result bytes, then the chosen-info flag, then the
                    // ExceptionInfo flag, as onTransact wrote them.
                    byte[] _result = _reply.createByteArray();
                    if (_reply.readInt() != 0) {
                        // Copies the service's version into the caller's object. The flag is 1
                        // only when a non-null object was sent, so this never reads into null.
                        chosenCertificatesInfo.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    // Recycled in finally so the parcels return to the pool even when transact or
                    // readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void addCertificate(byte[] certificate, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The certificate is the only argument; the reply carries nothing but the
                    // ExceptionInfo.
                    _data.writeByteArray(certificate);
                    remote.transact(Stub.TRANSACTION_addCertificate, _data, _reply, 0);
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
            public byte[] getCapabilities(byte[] certificate, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(certificate);
                    remote.transact(Stub.TRANSACTION_getCapabilities, _data, _reply, 0);
                    _reply.readException();
                    // Read before the ExceptionInfo flag, following the order in which onTransact
                    // wrote them.
                    byte[] _result = _reply.createByteArray();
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
            public void storeSmimeCapabilities(byte[] certificate, byte[] capabilities, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(certificate);
                    // Certificate first, then capabilities, as onTransact reads them.
                    _data.writeByteArray(capabilities);
                    remote.transact(Stub.TRANSACTION_storeSmimeCapabilities, _data, _reply, 0);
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
            public void storeEncryptionKeyPreference(String email, byte[] preference, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The email string goes before the preference bytes; onTransact reads them in
                    // the same order with readString and createByteArray.
                    _data.writeString(email);
                    _data.writeByteArray(preference);
                    remote.transact(Stub.TRANSACTION_storeEncryptionKeyPreference, _data, _reply, 0);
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
         * Offsets 0 to 5 from FIRST_CALL_TRANSACTION; the Proxy and onTransact both use these
         * constants, so each value must stay distinct and shared.
         */
        static final int TRANSACTION_listCertificates = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getChosenCertificate = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_addCertificate = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCapabilities = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_storeSmimeCapabilities = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_storeEncryptionKeyPreference = IBinder.FIRST_CALL_TRANSACTION + 5;
    }

    List listCertificates(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException;

    /**
     * chosenCertificatesInfo is sent to the service and then updated in place from the reply;
     * flags goes through unchanged.
     */
    byte[] getChosenCertificate(FilterInfo filterInfo, ChosenCertificatesInfo chosenCertificatesInfo, int flags, ExceptionInfo exceptionInfo) throws RemoteException;

    void addCertificate(byte[] certificate, ExceptionInfo exceptionInfo) throws RemoteException;

    byte[] getCapabilities(byte[] certificate, ExceptionInfo exceptionInfo) throws RemoteException;

    void storeSmimeCapabilities(byte[] certificate, byte[] capabilities, ExceptionInfo exceptionInfo) throws RemoteException;

    void storeEncryptionKeyPreference(String email, byte[] preference, ExceptionInfo exceptionInfo) throws RemoteException;
}
