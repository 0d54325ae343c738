/*
 * Carries a certificate owner's name, surname and e-mail address across a Parcel. writeToParcel
 * writes the three strings, and CREATOR reads them back in the same order to build a new instance.
 * The fields are final, so an instance never changes after it is built.
 */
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
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order name, surname, email must match the reads in createFromParcel; changing it on
        // one side only would put the values into the wrong fields.
        dest.writeString(name);
        dest.writeString(surname);
        dest.writeString(email);
    }

    public static final Parcelable.Creator<ParcelableIdentity> CREATOR = new Parcelable.Creator<ParcelableIdentity>() {
        @Override
        public ParcelableIdentity createFromParcel(Parcel in) {
            String name = in.readString();
            String surname = in.readString();
            String email = in.readString();
            return new ParcelableIdentity(name, surname, email);
        }

        @Override
        public ParcelableIdentity[] newArray(int size) {
            // The array slots start as null, and the caller fills them.
            return new ParcelableIdentity[size];
        }
    };
}
