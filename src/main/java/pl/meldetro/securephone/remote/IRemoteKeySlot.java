/*
 * Defines the binder contract for one key slot. It has twelve operations: encrypt, decrypt,
 * verify, delete a key, and read key bytes, public key details and several names. A caller gets an
 * implementation from Stub.asInterface. Across processes, each Proxy method packs its arguments
 * into a Parcel and sends it under a numbered transaction code; onTransact in the serving process
 * unpacks them, calls the real implementation and writes the result back. Every call carries an
 * ExceptionInfo out parameter, which the serving side fills and always sends after the result.
 * Both sides must write and read each field in the same order.
 */
package pl.meldetro.securephone.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import pl.meldetro.securephone.remote.client.AuthCallback;

/**
 * A key slot (private key and its certificate) held by the key store service.
 * Binder interface in the shape aidl generates: callers in the same process get the Stub itself,
 * others a Proxy that sends each call through the binder.
 */
public interface IRemoteKeySlot extends IInterface {

    /**
     * Base class for the serving side: a subclass supplies the twelve methods, and this class
     * turns incoming transactions into calls on them.
     */
    public static abstract class Stub extends Binder implements IRemoteKeySlot {
        /**
         * Interface token written at the start of every request and checked on arrival; it is also
         * the key this Stub registers under. If one side changes it alone, every call fails the
         * token check.
         */
        private static final String DESCRIPTOR = "pl.meldetro.securephone.remote.IRemoteKeySlot";

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface can return it
            // directly to callers in the same process, with no parceling.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the Stub itself when the binder lives in this
         * process. Otherwise it returns a new Proxy that forwards each call over the binder, so
         * callers use this instead of casting the binder.
         */
        public static IRemoteKeySlot asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface yields an object only when attachInterface was called with the
            // same descriptor in this process; for a remote binder it yields null and the Proxy
            // branch is taken.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteKeySlot) {
                return (IRemoteKeySlot) iin;
            }
            // A fresh Proxy is built on each call; it holds nothing but the binder.
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Framework query for the descriptor; the request carries no token, so none is
                // checked.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_decrypt: {
                    // enforceInterface reads the token that writeInterfaceToken put first and
                    // throws SecurityException if it differs. A request addressed to another
                    // interface is therefore rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    // The callback arrives as a binder reference and is wrapped so the
                    // implementation can call methods on the caller's AuthCallback.
                    AuthCallback _arg1 = AuthCallback.Stub.asInterface(data.readStrongBinder());
                    // A fresh ExceptionInfo is made on this side; nothing the caller stored in its
                    // own object is sent, only this filled copy comes back.
                    ExceptionInfo _arg2 = new ExceptionInfo();
                    byte[] _result = decrypt(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // A null result is written as length -1 and arrives from createByteArray as
                    // null, so null survives the round trip.
                    reply.writeByteArray(_result);
                    // The flag is always 1 here because the ExceptionInfo is never null. The Proxy
                    // reads this flag before the object, so dropping either write would shift
                    // every later read.
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_encrypt: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    AuthCallback _arg1 = AuthCallback.Stub.asInterface(data.readStrongBinder());
                    ExceptionInfo _arg2 = new ExceptionInfo();
                    byte[] _result = encrypt(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getKeyData: {
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    byte[] _result = getKeyData(_arg0);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    reply.writeInt(1);
                    _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getKeyBlob: {
                    data.enforceInterface(DESCRIPTOR);
                    // The short travels as a full int and is narrowed back here. For values the
                    // Proxy sends, the round trip is exact: -1 goes out as int -1 and returns as
                    // short -1. An int of 70000 from another writer keeps only its low 16 bits,
                    // giving 70000 - 65536 = 4464.
                    short _arg0 = (short) data.readInt();
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    byte[] _result = getKeyBlob(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getPublicKeyInfo: {
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    PublicKeyInfo _result = getPublicKeyInfo(_arg0);
                    reply.writeNoException();
                    // PublicKeyInfo may be null, so a 1 or 0 presence flag goes before it. The
                    // ExceptionInfo flag and object still follow, so a null result puts a 0 and
                    // then a 1 back to back.
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    reply.writeInt(1);
                    _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getAlias: {
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    String _result = getAlias(_arg0);
                    reply.writeNoException();
                    // writeString accepts null, and the Proxy's readString returns it as null.
                    reply.writeString(_result);
                    reply.writeInt(1);
                    _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getLabel: {
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    String _result = getLabel(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    reply.writeInt(1);
                    _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getSubject: {
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    String _result = getSubject(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    reply.writeInt(1);
                    _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_verify: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    boolean _result = verify(_arg0, _arg1);
                    reply.writeNoException();
                    // The boolean is sent as int 1 or 0; the Proxy takes any nonzero value as
                    // true.
                    reply.writeInt(_result ? 1 : 0);
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_deleteKey: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    AuthCallback _arg1 = AuthCallback.Stub.asInterface(data.readStrongBinder());
                    ExceptionInfo _arg2 = new ExceptionInfo();
                    // deleteKey returns nothing, so after the header the reply holds only the flag
                    // and the ExceptionInfo.
                    deleteKey(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getSlotName: {
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    String _result = getSlotName(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
                    reply.writeInt(1);
                    _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_getFactoryName: {
                    data.enforceInterface(DESCRIPTOR);
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    String _result = getFactoryName(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result);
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
         * Client side used when the binder belongs to another process; its only field is the
         * remote binder.
         */
        private static class Proxy implements IRemoteKeySlot {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, so passing this Proxy into another call sends
                // the same remote object on.
                return remote;
            }

            @Override
            public byte[] decrypt(byte[] ciphertext, AuthCallback callback, ExceptionInfo exceptionInfo) throws RemoteException {
                // Parcels come from a pool; the finally block returns both even when transact or
                // readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must be written first, since enforceInterface on the serving side
                    // reads it before any argument.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(ciphertext);
                    // A null callback is sent as a null binder reference.
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    // Flags 0 makes this a blocking two-way call: the thread waits until
                    // onTransact has written the reply.
                    remote.transact(Stub.TRANSACTION_decrypt, _data, _reply, 0);
                    // Rethrows any exception recorded in the reply header; when it throws, neither
                    // the result nor the ExceptionInfo is read.
                    _reply.readException();
                    byte[] _result = _reply.createByteArray();
                    // The serving side always writes 1 here, so exceptionInfo must be a non-null
                    // instance. Its fields are overwritten from the reply, making it an out
                    // parameter the caller reads after the call.
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same message layout as decrypt, with the plaintext in place of the ciphertext; only
             * the transaction code differs.
             */
            @Override
            public byte[] encrypt(byte[] plaintext, AuthCallback callback, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(plaintext);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_encrypt, _data, _reply, 0);
                    _reply.readException();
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

            /**
             * The request carries only the token; the reply carries the byte array and then the
             * flagged ExceptionInfo.
             */
            @Override
            public byte[] getKeyData(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getKeyData, _data, _reply, 0);
                    _reply.readException();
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
            public byte[] getKeyBlob(short oid, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The short widens to int for the parcel and is narrowed back in onTransact.
                    _data.writeInt(oid);
                    remote.transact(Stub.TRANSACTION_getKeyBlob, _data, _reply, 0);
                    _reply.readException();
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
            public PublicKeyInfo getPublicKeyInfo(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getPublicKeyInfo, _data, _reply, 0);
                    _reply.readException();
                    // Reads the result's own presence flag and object first, then the separate
                    // ExceptionInfo flag, matching the write order in onTransact.
                    PublicKeyInfo _result = _reply.readInt() != 0 ? (PublicKeyInfo) PublicKeyInfo.CREATOR.createFromParcel(_reply) : null;
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Like the other String getters here, it sends only the token and gets back a string
             * (possibly null) followed by the flagged ExceptionInfo.
             */
            @Override
            public String getAlias(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getAlias, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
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
            public String getLabel(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getLabel, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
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
            public String getSubject(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getSubject, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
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
            public boolean verify(byte[] data, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    remote.transact(Stub.TRANSACTION_verify, _data, _reply, 0);
                    _reply.readException();
                    // Any nonzero int counts as true.
                    boolean _result = _reply.readInt() != 0;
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
            public void deleteKey(byte[] data, AuthCallback callback, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(data);
                    _data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(Stub.TRANSACTION_deleteKey, _data, _reply, 0);
                    _reply.readException();
                    // For this void call only the ExceptionInfo follows the header.
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public String getSlotName(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getSlotName, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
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
            public String getFactoryName(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getFactoryName, _data, _reply, 0);
                    _reply.readException();
                    String _result = _reply.readString();
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Codes count up from FIRST_CALL_TRANSACTION in method order. Stub and Proxy must use the
         * same numbers, so inserting or reordering a method here shifts every later code, and a
         * process using a different numbering would run the wrong method.
         */
        static final int TRANSACTION_decrypt = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_encrypt = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getKeyData = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getKeyBlob = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getPublicKeyInfo = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getAlias = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_getLabel = IBinder.FIRST_CALL_TRANSACTION + 6;
        static final int TRANSACTION_getSubject = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_verify = IBinder.FIRST_CALL_TRANSACTION + 8;
        static final int TRANSACTION_deleteKey = IBinder.FIRST_CALL_TRANSACTION + 9;
        static final int TRANSACTION_getSlotName = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getFactoryName = IBinder.FIRST_CALL_TRANSACTION + 11;
    }

    /**
     * Each method takes an ExceptionInfo that the call fills in. Across processes it is
     * overwritten from the reply, so pass a non-null instance and inspect it after the call
     * returns.
     */
    byte[] decrypt(byte[] ciphertext, AuthCallback callback, ExceptionInfo exceptionInfo) throws RemoteException;

    byte[] encrypt(byte[] plaintext, AuthCallback callback, ExceptionInfo exceptionInfo) throws RemoteException;

    byte[] getKeyData(ExceptionInfo exceptionInfo) throws RemoteException;

    /**
     * oid is carried over the binder as an int and narrowed back to short on the serving side.
     */
    byte[] getKeyBlob(short oid, ExceptionInfo exceptionInfo) throws RemoteException;

    PublicKeyInfo getPublicKeyInfo(ExceptionInfo exceptionInfo) throws RemoteException;

    String getAlias(ExceptionInfo exceptionInfo) throws RemoteException;

    String getLabel(ExceptionInfo exceptionInfo) throws RemoteException;

    String getSubject(ExceptionInfo exceptionInfo) throws RemoteException;

    boolean verify(byte[] data, ExceptionInfo exceptionInfo) throws RemoteException;

    void deleteKey(byte[] data, AuthCallback callback, ExceptionInfo exceptionInfo) throws RemoteException;

    String getSlotName(ExceptionInfo exceptionInfo) throws RemoteException;

    String getFactoryName(ExceptionInfo exceptionInfo) throws RemoteException;
}
