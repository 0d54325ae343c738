package pl.meldetro.securephone.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The name, surname and address of a certificate's owner, to be handed to the key store side.
 */
public class ParcelableIdentity implements Parcelable {
    private final String name;
    private final String surname;
    private final String email;

    public ParcelableIdentity(String name, String surname, String email) {
        this.name = name;
        this.surname = surname;
        this.email = email;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(surname);
        dest.writeString(email);
    }
}
