/*
 * Sends one byte array from the key store service back to whoever asked for it. The receiving side
 * implements Stub; the sending side wraps that binder with asInterface and calls onResult. Across
 * processes, the Proxy writes the array into a parcel under the transaction code, and the Stub's
 * onTransact reads it back and calls the implementation. Descriptor and code must match on both
 * ends.
 */
package pl.meldetro.securephone.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the result of an asynchronous key store service call.
 * Binder interface in the shape aidl generates: callers in the same process get the Stub itself,
 * others a Proxy that sends each call through the binder.
 */
public interface IByteArrayResultCallback extends IInterface {

    public static abstract class Stub extends Binder implements IByteArrayResultCallback {
        /**
         * Checked by enforceInterface on each incoming call and returned for
         * INTERFACE_TRANSACTION, so both ends must use the same string or calls are refused.
         */
        private static final String DESCRIPTOR = "pl.meldetro.securephone.remote.IByteArrayResultCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IByteArrayResultCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Finds the object that the Stub constructor registered with attachInterface; without
            // that registration every caller would get a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IByteArrayResultCallback) {
                return (IByteArrayResultCallback) iin;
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
                case TRANSACTION_onResult: {
                    data.enforceInterface(DESCRIPTOR);
                    // createByteArray gives null when the Proxy sent a null array, so onResult may
                    // receive null.
                    byte[] _arg0 = data.createByteArray();
                    onResult(_arg0);
                    // Writes the no-exception marker that the Proxy's readException consumes.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IByteArrayResultCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onResult(byte[] result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(result);
                    remote.transact(Stub.TRANSACTION_onResult, _data, _reply, 0);
                    // Rethrows, on the caller's side, an exception that the remote onResult
                    // reported in the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The Proxy sends this code and onTransact switches on it; the two must agree.
         */
        static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 0;
    }

    void onResult(byte[] result) throws RemoteException;
}
