package pl.meldetro.securephone.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Certificate checks done by the key store service with the certificates it holds.
 * Binder interface in the shape aidl generates: callers in the same process get the Stub itself,
 * others a Proxy that sends each call through the binder.
 */
public interface IRemoteCertHelpers extends IInterface {

    public static abstract class Stub extends Binder implements IRemoteCertHelpers {
        private static final String DESCRIPTOR = "pl.meldetro.securephone.remote.IRemoteCertHelpers";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteCertHelpers asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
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
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_buildChain: {
                    data.enforceInterface(DESCRIPTOR);
                    byte[] _arg0 = data.createByteArray();
                    ExceptionInfo _arg1 = new ExceptionInfo();
                    CertificateList _result = buildChain(_arg0, _arg1);
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, android.os.Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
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
            public CertificateList buildChain(byte[] certificate, ExceptionInfo exceptionInfo) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeByteArray(certificate);
                    remote.transact(Stub.TRANSACTION_buildChain, _data, _reply, 0);
                    _reply.readException();
                    CertificateList _result = _reply.readInt() != 0 ? (CertificateList) CertificateList.CREATOR.createFromParcel(_reply) : null;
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

        static final int TRANSACTION_buildChain = IBinder.FIRST_CALL_TRANSACTION + 0;
    }

    CertificateList buildChain(byte[] certificate, ExceptionInfo exceptionInfo) throws RemoteException;
}
