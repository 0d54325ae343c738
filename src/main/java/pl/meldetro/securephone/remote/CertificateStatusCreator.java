/*
 * Passes each incoming parcel to CertificateStatus's parcel constructor, which does all the
 * reading; the creator keeps no state.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link CertificateStatus} sent through the binder.
 */
public class CertificateStatusCreator implements Parcelable.Creator<CertificateStatus> {
    public CertificateStatus createFromParcel(Parcel in) {
        return new CertificateStatus(in);
    }

    /**
     * Returns an array of nulls for the framework to fill.
     */
    public CertificateStatus[] newArray(int size) {
        return new CertificateStatus[size];
    }
}
