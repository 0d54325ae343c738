/*
 * Defines one binder call, getIdentities, which returns the identities as a byte array and reports
 * service errors in an ExceptionInfo. The Proxy writes the interface token and sends the
 * transaction. The Stub checks the token, runs the implementation, and replies with no-exception,
 * the byte array, a 1, then the filled ExceptionInfo. The Proxy reads these back in the same
 * order, so both sides must change together.
 */
package pl.meldetro.securephone.remote.contacts;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import pl.meldetro.securephone.remote.ExceptionInfo;

/**
 * The identities (own names and addresses) known to the key store service.
 * Binder interface in the shape aidl generates: callers in the same process get the Stub itself,
 * others a Proxy that sends each call through the binder.
 */
public interface IRemoteIdentitiesManager extends IInterface {

    public static abstract class Stub extends Binder implements IRemoteIdentitiesManager {
        private static final String DESCRIPTOR = "pl.meldetro.securephone.remote.contacts.IRemoteIdentitiesManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. When queryLocalInterface finds an object registered under this
         * descriptor, that object is cast and used directly, with no parcels involved.
         */
        public static IRemoteIdentitiesManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteIdentitiesManager) {
                return (IRemoteIdentitiesManager) iin;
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
                // Answers the framework's descriptor query with the same string the Proxy writes
                // as its token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getIdentities: {
                    // Throws SecurityException before any work if the token at the head of data is
                    // not this descriptor.
                    data.enforceInterface(DESCRIPTOR);
                    // Created here rather than read from data, because the Proxy sends nothing but
                    // the token.
                    ExceptionInfo _arg0 = new ExceptionInfo();
                    byte[] _result = getIdentities(_arg0);
                    reply.writeNoException();
                    reply.writeByteArray(_result);
                    // The 1 tells the Proxy that an ExceptionInfo follows; this Stub always writes
                    // one.
                    reply.writeInt(1);
                    _arg0.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteIdentitiesManager {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public byte[] getIdentities(ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(Stub.TRANSACTION_getIdentities, _data, _reply, 0);
                    // Rethrows an exception the remote side recorded with writeException; after
                    // writeNoException it returns, and reading continues with the byte array.
                    _reply.readException();
                    byte[] _result = _reply.createByteArray();
                    // Fills the caller's ExceptionInfo in place, so the caller has to check it
                    // after the call returns.
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    // Both parcels are recycled even when transact or a read throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_getIdentities = IBinder.FIRST_CALL_TRANSACTION + 0;
    }

    byte[] getIdentities(ExceptionInfo exceptionInfo) throws RemoteException;
}
