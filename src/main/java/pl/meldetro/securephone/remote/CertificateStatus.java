/*
 * Parcelable record of a certificate's validation result: a timestamp, a ValidationStatus, a
 * message and a revision number. The status travels as its enum constant name and is turned back
 * into the enum on both construction paths. The Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

import pl.meldetro.securephone.android.crypto.ocsp.ValidationStatus;

public class CertificateStatus implements Parcelable {
    public static final Creator CREATOR = new CertificateStatusCreator();
    private final long timestamp;
    private final ValidationStatus status;
    private final String message;
    private final int revision;


    public CertificateStatus(long timestamp, String status, String message, int revision) {
        this.timestamp = timestamp;
        // valueOf accepts only an exact constant name; any other string throws
        // IllegalArgumentException, and null throws NullPointerException.
        this.status = ValidationStatus.valueOf(status);
        this.message = message;
        this.revision = revision;
    }

    public CertificateStatus(Parcel in) {
        timestamp = in.readLong();
        status = ValidationStatus.valueOf(in.readString());
        message = in.readString();
        revision = in.readInt();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(timestamp);
        out.writeString(status.name());
        out.writeString(message);
        out.writeInt(revision);
    }
}
