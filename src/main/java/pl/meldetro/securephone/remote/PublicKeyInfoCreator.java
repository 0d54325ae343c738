package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link PublicKeyInfo} sent through the binder.
 */
public class PublicKeyInfoCreator implements Parcelable.Creator<PublicKeyInfo> {
    public PublicKeyInfo createFromParcel(Parcel in) {
        return new PublicKeyInfo(in);
    }

    public PublicKeyInfo[] newArray(int size) {
        return new PublicKeyInfo[size];
    }
}
