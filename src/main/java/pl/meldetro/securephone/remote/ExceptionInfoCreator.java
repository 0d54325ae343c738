package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds a {@link ExceptionInfo} sent through the binder.
 */
public class ExceptionInfoCreator implements Parcelable.Creator<ExceptionInfo> {
    public ExceptionInfo createFromParcel(Parcel in) {
        return new ExceptionInfo(in);
    }

    public ExceptionInfo[] newArray(int size) {
        return new ExceptionInfo[size];
    }
}
