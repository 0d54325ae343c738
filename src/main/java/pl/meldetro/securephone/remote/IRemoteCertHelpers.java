/*
 * Lets a client record which certificate issued another and later look that issuer up, through the
 * key store service. A Proxy method writes the certificate bytes under a transaction code; the
 * service's onTransact reads them in the same order, calls its implementation, and replies with
 * any result followed by an ExceptionInfo describing a failure. The Proxy copies that
 * ExceptionInfo into the caller's object, so the caller must pass a non-null one and check it
 * after each call.
 */
package pl.meldetro.securephone.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * What the key store service remembers for certificate checks: which certificate issued which.
 * Binder interface in the shape aidl generates: callers in the same process get the Stub itself,
 * others a Proxy that sends each call through the binder.
 */
public interface IRemoteCertHelpers extends IInterface {

    public static abstract class Stub extends Binder implements IRemoteCertHelpers {
        /**
         * Checked by enforceInterface on each incoming call and returned for
         * INTERFACE_TRANSACTION; client and service must use the same string.
         */
        private static final String DESCRIPTOR = "pl.meldetro.securephone.remote.IRemoteCertHelpers";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteCertHelpers asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the Stub registered by attachInterface when the caller shares its process;
            // otherwise a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteCertHelpers) {
                return (IRemoteCertHelpers) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Each case must read the arguments in the order the matching Proxy method wrote them;
            // any other code goes to Binder's own handling.
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_saveIssuer: {
                    data.enforceInterface(DESCRIPTOR);
                    // Child first, then issuer, matching the order in which the Proxy writes them.
                    byte[] _arg0 = data.createByteArray();
                    byte[] _arg1 = data.createByteArray();
                    // Created here for the implementation to fill; the caller's ExceptionInfo is
                    // never sent, only this one comes back.
                    ExceptionInfo _arg2 = new ExceptionInfo();
                    saveIssuer(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    // Always 1 because this ExceptionInfo always exists, although the Proxy still
                    // checks the flag before reading.
                    reply.writeInt(1);
                    _arg2.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                case TRANSACTION_findIssuer: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    byte[] _result = findIssuer(_arg0, _arg1);
                    reply.writeNoException();
                    // The result bytes go before the ExceptionInfo, and the Proxy reads them in
                    // that order; a null result is written as null and reads back as null.
                    reply.writeByteArray(_result);
                    reply.writeInt(1);
                    _arg1.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IRemoteCertHelpers {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void saveIssuer(byte[] child, byte[] issuer, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(child);
                    _data.writeByteArray(issuer);
                    remote.transact(Stub.TRANSACTION_saveIssuer, _data, _reply, 0);
                    _reply.readException();
                    // Copies the service's ExceptionInfo into the caller's object, which is why
                    // that argument must not be null.
                    if (_reply.readInt() != 0) {
                        exceptionInfo.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public byte[] findIssuer(byte[] child, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(child);
                    remote.transact(Stub.TRANSACTION_findIssuer, _data, _reply, 0);
                    _reply.readException();
                    // Reads the result before the ExceptionInfo flag, following the order
                    // onTransact wrote them; reversing it would misread both.
                    byte[] _result = _reply.createByteArray();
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
        }

        /**
         * Offsets 0 and 1 from FIRST_CALL_TRANSACTION; the Proxy and onTransact must agree on each
         * value.
         */
        static final int TRANSACTION_saveIssuer = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_findIssuer = IBinder.FIRST_CALL_TRANSACTION + 1;
    }

    void saveIssuer(byte[] child, byte[] issuer, ExceptionInfo exceptionInfo) throws RemoteException;

    byte[] findIssuer(byte[] child, ExceptionInfo exceptionInfo) throws RemoteException;
}
