/*
 * Passes each incoming parcel to CertificateList's parcel constructor, which does all the reading;
 * the creator keeps no state.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link CertificateList} sent through the binder.
 */
public class CertificateListCreator implements Parcelable.Creator<CertificateList> {
    public CertificateList createFromParcel(Parcel in) {
        return new CertificateList(in);
    }

    /**
     * Returns an array of nulls for the framework to fill.
     */
    public CertificateList[] newArray(int size) {
        return new CertificateList[size];
    }
}
