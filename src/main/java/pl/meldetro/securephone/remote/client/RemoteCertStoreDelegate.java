/*
 * Declares the two lookups that every certificate store delegate passes to the service, so
 * RemoteCertStore can wrap any of them; each one reports service errors by filling the
 * ExceptionInfo it is given.
 */
package pl.meldetro.securephone.remote.client;

import android.os.RemoteException;

import java.util.List;

import pl.meldetro.securephone.remote.ChosenCertificatesInfo;
import pl.meldetro.securephone.remote.ExceptionInfo;
import pl.meldetro.securephone.remote.filter.FilterInfo;

/**
 * The calls every remote certificate store answers.
 */
/*package-local*/ interface RemoteCertStoreDelegate {
    List<byte[]> listCertificates(FilterInfo filterInfo, ExceptionInfo exceptionInfo) throws RemoteException;

    byte[] getChosenCertificate(FilterInfo filterInfo, ChosenCertificatesInfo chosenCertificatesInfo, int flags, ExceptionInfo exceptionInfo) throws RemoteException;
}
