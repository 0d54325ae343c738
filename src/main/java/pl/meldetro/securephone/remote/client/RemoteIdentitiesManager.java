/*
 * Fetches identities as a byte array through the delegate and turns both kinds of remote failure
 * into SecurePhoneException.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import pl.meldetro.securephone.remote.ExceptionInfo;

public class RemoteIdentitiesManager {
    private RemoteIdentitiesManagerDelegate delegate;

    public RemoteIdentitiesManager(RemoteIdentitiesManagerDelegate delegate) {
        this.delegate = delegate;
    }


    public byte[] getIdentities() throws SecurePhoneException {
        try {
            ExceptionInfo exceptionInfo = new ExceptionInfo();
            byte[] result = delegate.fetchIdentities(exceptionInfo);
            // The remote side reports errors by filling exceptionInfo instead of throwing, so
            // throwIfSet must run before result is returned.
            exceptionInfo.throwIfSet();
            return result;
        } catch (RemoteException e) {
            // Failures of the binder transport arrive as RemoteException and are wrapped.
            throw new SecurePhoneException(e);
        }
    }

}
