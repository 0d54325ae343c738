/*
 * Defines the binder contract for a store of the user's certificates and key slots. It lists
 * certificates under an optional filter, fetches a chosen certificate, hands out an IRemoteKeySlot
 * binder, and offers clear, lock and auto-lock controls. Calls take the same path as
 * IRemoteKeySlot: Stub.asInterface picks the local object or a Proxy, the Proxy parcels arguments
 * under a numbered code, and onTransact unpacks them, runs the implementation and replies. Every
 * reply ends with a flagged ExceptionInfo that the Proxy copies into the caller's object.
 * getKeySlot's binder is wrapped so later calls go straight to that slot.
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
 * The user's own certificates and key slots, held by the key store service.
 * Binder interface in the shape aidl generates: callers in the same process get the Stub itself,
 * others a Proxy that sends each call through the binder.
 */
public interface IRemoteOwnKeyStore extends IInterface {

    /**
     * Base class for the serving side; a subclass supplies the six methods and onTransact routes
     * each request to one of them.
     */
    public static abstract class Stub extends Binder implements IRemoteOwnKeyStore {
        /**
         * Token checked on every request and used to register the Stub; it differs from the key
         * slot's token, so a request for one interface fails the check on the other.
         */
        private static final String DESCRIPTOR = "pl.meldetro.securephone.remote.IRemoteOwnKeyStore";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the Stub itself in the same process, and a new Proxy
         * otherwise.
         */
        public static IRemoteOwnKeyStore asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteOwnKeyStore) {
                return (IRemoteOwnKeyStore) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_listCertificates: {
                    data.enforceInterface(DESCRIPTOR);
                    // FilterInfo is optional: a presence flag of 0 means null, and a flag of 1
                    // means a FilterInfo is built from the parcel via its CREATOR.
                    FilterInfo _arg0 = data.readInt() != 0 ? (FilterInfo) FilterInfo.CREATOR.createFromParcel(data) : null;
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    // The list is untyped; writeList can only send elements that Parcel knows how
                    // to write, and the Proxy rebuilds them with its own class loader.
                    List _result = listCertificates(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeList(_result);
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getChosenCertificate: {
                    data.enforceInterface(DESCRIPTOR);
                    FilterInfo _arg0 = data.readInt() != 0 ? (FilterInfo) FilterInfo.CREATOR.createFromParcel(data) : null;
                    // ChosenCertificatesInfo is an in-out argument: it arrives flagged like
                    // FilterInfo, the implementation may change it, and it is written back after
                    // the result.
                    ChosenCertificatesInfo _arg1 = data.readInt() != 0 ? (ChosenCertificatesInfo) ChosenCertificatesInfo.CREATOR.createFromParcel(data) : null;
                    int _arg2 = data.readInt();
                    ExceptionInfo _arg3 = new ExceptionInfo();
                    byte[] _result = getChosenCertificate(_arg0, _arg1, _arg2, _arg3);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    // Sent back only when the caller supplied one; the flag tells the Proxy
                    // whether to read it.
                    if (_arg1 != null) {
                        reply.writeInt(1);
                        _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    reply.writeInt(1);
                    _arg3.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getKeySlot: {
                    data.enforceInterface(DESCRIPTOR);
                    FilterInfo _arg0 = data.readInt() != 0 ? (FilterInfo) FilterInfo.CREATOR.createFromParcel(data) : null;
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    IRemoteKeySlot _result = getKeySlot(_arg0, _arg1);
                    reply.writeNoException();
                    // The key slot goes out as a binder reference, or as a null reference when
                    // there is no slot, so the caller can make further calls on it.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_clear: {
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    clear(_arg0);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_setAutoLock: {
                    data.enforceInterface(DESCRIPTOR);
                    // The boolean arrives as an int; any nonzero value is true.
                    boolean _arg0 = data.readInt() != 0;
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    setAutoLock(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_lock: {
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    lock(_arg0);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            }
            // Codes not listed fall through to Binder.onTransact, which returns false for codes it
            // does not handle.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side used across processes; it holds only the remote binder.
         */
        private static class Proxy implements IRemoteOwnKeyStore {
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
                    // The presence flag must precede the object, since onTransact reads the flag
                    // first to choose between null and createFromParcel.
                    if (filterInfo != null) {
                        _data.writeInt(1);
                        filterInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_listCertificates, _data, _reply, 0);
                    _reply.readException();
                    // Elements are rebuilt with the Proxy's class loader, so their classes must be
                    // loadable from it.
                    List _result = _reply.readArrayList(getClass().getClassLoader());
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
                    // Sent with the same flag scheme as FilterInfo; a null here makes the serving
                    // side write 0 for it in the reply.
                    if (chosenCertificatesInfo != null) {
                        _data.writeInt(1);
                        chosenCertificatesInfo.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(flags);
                    remote.transact(Stub.TRANSACTION_getChosenCertificate, _data, _reply, 0);
                    _reply.readException();
                    byte[] _result = _reply.createByteArray();
                    if (_reply.readInt() != 0) {
                        // The flag is 1 only when the caller passed a non-null object, so the
                        // changed fields are read into that same instance. That makes it both an
                        // input and an output of the call.
                        chosenCertificatesInfo.readFromParcel(_reply);
                    }
                    // This second flag always follows the certificate info's flag, whatever that
                    // was.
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
            public IRemoteKeySlot getKeySlot(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException {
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
                    remote.transact(Stub.TRANSACTION_getKeySlot, _data, _reply, 0);
                    _reply.readException();
                    // Wraps the returned binder: a Proxy when the slot lives in another process,
                    // the slot object itself when it is local, and null for a null reference.
                    IRemoteKeySlot _result = IRemoteKeySlot.Stub.asInterface(_reply.readStrongBinder());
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
            public void clear(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_clear, _data, _reply, 0);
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
            public void setAutoLock(boolean state, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The boolean is sent as 1 or 0.
                    _data.writeInt(state ? 1 : 0);
                    remote.transact(Stub.TRANSACTION_setAutoLock, _data, _reply, 0);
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
            public void lock(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_lock, _data, _reply, 0);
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
         * Codes count up from FIRST_CALL_TRANSACTION in method order and must match on both ends;
         * inserting or reordering a method renumbers every later one.
         */
        static final int TRANSACTION_listCertificates = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_getChosenCertificate = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getKeySlot = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_setAutoLock = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_lock = IBinder.FIRST_CALL_TRANSACTION + 5;
    }

    /**
     * Each method fills the passed ExceptionInfo; across processes it is overwritten from the
     * reply, so pass a non-null instance.
     */
    List listCertificates(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException;

    /**
     * chosenCertificatesInfo may be updated by the call when non-null; flags is passed through
     * unchanged as an int.
     */
    byte[] getChosenCertificate(FilterInfo filterInfo, ChosenCertificatesInfo chosenCertificatesInfo, int flags, ExceptionInfo exceptionInfo) throws RemoteException;

    /**
     * The returned slot may be a Proxy, so its methods can throw RemoteException if the store's
     * process goes away.
     */
    IRemoteKeySlot getKeySlot(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException;

    void clear(ExceptionInfo exceptionInfo) throws RemoteException;

    void setAutoLock(boolean state, ExceptionInfo exceptionInfo) throws RemoteException;

    void lock(ExceptionInfo exceptionInfo) throws RemoteException;
}
