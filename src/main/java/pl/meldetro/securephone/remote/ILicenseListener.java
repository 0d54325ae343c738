/*
 * Delivers licence state from the key store service to a listener. The listener side implements
 * Stub; the other side wraps the listener's binder with asInterface and calls
 * onLicenseInfoChanged. The Proxy parcels the LicenseInfo under the transaction code, and the
 * Stub's onTransact rebuilds it and calls the implementation. A null LicenseInfo travels as a 0
 * flag and arrives as null.
 */
package pl.meldetro.securephone.remote;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receives the licence state whenever the key store service changes it.
 * Binder interface in the shape aidl generates: callers in the same process get the Stub itself,
 * others a Proxy that sends each call through the binder.
 */
public interface ILicenseListener extends IInterface {

    public static abstract class Stub extends Binder implements ILicenseListener {
        /**
         * Checked by enforceInterface on each incoming call and returned for
         * INTERFACE_TRANSACTION; both ends must use the same string.
         */
        private static final String DESCRIPTOR = "pl.meldetro.securephone.remote.ILicenseListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILicenseListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Returns the Stub registered by attachInterface when caller and listener share a
            // process, so no parceling takes place.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ILicenseListener) {
                return (ILicenseListener) iin;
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
                case TRANSACTION_onLicenseInfoChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the presence flag first: 0 gives null, while any other value lets
                    // LicenseInfo's creator read the fields that writeToParcel wrote after the
                    // flag.
                    LicenseInfo _arg0 = data.readInt() != 0 ? (LicenseInfo) LicenseInfo.CREATOR.createFromParcel(data) : null;
                    onLicenseInfoChanged(_arg0);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements ILicenseListener {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onLicenseInfoChanged(LicenseInfo info) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Writes 1 followed by the info, or only 0 for null, which is exactly what
                    // onTransact expects to read.
                    if (info != null) {
                        _data.writeInt(1);
                        info.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(Stub.TRANSACTION_onLicenseInfoChanged, _data, _reply, 0);
                    // Rethrows an exception that the listener reported in the reply.
                    _reply.readException();
                } finally {
                    // Recycled in finally, so the parcels return to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Shared by the Proxy and onTransact; changing it on only one side breaks every call.
         */
        static final int TRANSACTION_onLicenseInfoChanged = IBinder.FIRST_CALL_TRANSACTION + 0;
    }

    void onLicenseInfoChanged(LicenseInfo info) throws RemoteException;
}
