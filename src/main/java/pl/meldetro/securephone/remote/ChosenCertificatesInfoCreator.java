/*
 * Passes each incoming parcel to ChosenCertificatesInfo's parcel constructor, which does all the
 * reading; the creator keeps no state between calls.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link ChosenCertificatesInfo} sent through the binder.
 */
public class ChosenCertificatesInfoCreator implements Parcelable.Creator<ChosenCertificatesInfo> {
    public ChosenCertificatesInfo createFromParcel(Parcel in) {
        return new ChosenCertificatesInfo(in);
    }

    /**
     * Returns an array of nulls for the framework to fill.
     */
    public ChosenCertificatesInfo[] newArray(int size) {
        return new ChosenCertificatesInfo[size];
    }
}
