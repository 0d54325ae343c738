/*
 * Holds an IRemoteIdentitiesManager and forwards identity fetches to it, leaving RemoteException
 * to the caller.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.contacts.IRemoteIdentitiesManager;

public class RemoteIdentitiesManagerDelegate {

    private IRemoteIdentitiesManager remote;

    public RemoteIdentitiesManagerDelegate(
            IRemoteIdentitiesManager remote) {
        this.remote = remote;
    }



    public byte[] fetchIdentities(ExceptionInfo exceptionInfo) throws RemoteException{
        // Errors reported by the remote side land in exceptionInfo, which the caller must check.
        return remote.getIdentities(exceptionInfo);
    }

}
