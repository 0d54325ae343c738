/*
 * Carries license data across a Parcel. writeToParcel and the Parcel constructor must list the
 * same eight fields in the same order, and CREATOR rebuilds instances through that constructor.
 * Booleans travel as the ints 1 or 0.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

public class LicenseInfo implements Parcelable {

    private String licenseKey;
    private boolean valid = false;             // license is valid
    private long issuedAt;                     // date of issue

    private boolean expired = false;
    private boolean unlimited = false;
    private boolean trial = false;
    private boolean perpetual = false;
    private long expiresAt;


    /**
     * unlimitedUsers is stored in unlimited; expired and trial are not parameters, so on this path
     * they keep their false initializers.
     */
    public LicenseInfo(String licenseKey, boolean valid, long issuedAt,
                       boolean perpetual, long expiresAt, boolean unlimitedUsers) {
        this.licenseKey = licenseKey;
        this.valid = valid;
        this.issuedAt = issuedAt;
        this.perpetual = perpetual;
        this.expiresAt = expiresAt;
        this.unlimited = unlimitedUsers;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The field order here is the wire format; changing it without changing the Parcel
        // constructor shifts every later read.
        parcel.writeString(licenseKey);
        parcel.writeInt(valid ? 1 : 0);
        parcel.writeLong(issuedAt);
        parcel.writeInt(expired ? 1 : 0);
        parcel.writeInt(unlimited ? 1 : 0);
        parcel.writeInt(trial ? 1 : 0);
        parcel.writeInt(perpetual ? 1 : 0);
        parcel.writeLong(expiresAt);
    }

    public LicenseInfo(Parcel parcel) {
        licenseKey = parcel.readString();
        // Any positive int reads as true, so the 1 written above becomes true and 0 becomes false.
        valid = (parcel.readInt() > 0);
        issuedAt = parcel.readLong();
        expired = (parcel.readInt() > 0);
        unlimited = (parcel.readInt() > 0);
        trial = (parcel.readInt() > 0);
        perpetual = (parcel.readInt() > 0);
        expiresAt = parcel.readLong();
    }

    /**
     * Required by Parcelable; createFromParcel delegates to the Parcel constructor, and newArray
     * returns an array of i null slots.
     */
    public static final Parcelable.Creator<LicenseInfo> CREATOR = new Parcelable.Creator<LicenseInfo>() {
        public LicenseInfo createFromParcel(Parcel parcel) {
            return new LicenseInfo(parcel);
        }

        public LicenseInfo[] newArray(int i) {
            return new LicenseInfo[i];
        }
    };

    public String getLicenseKey() {
        return licenseKey;
    }

    public boolean isValid() {
        return valid;
    }

    public long getIssuedAt() {
        return issuedAt;
    }

    public boolean isUnlimited() {
        return unlimited;
    }

    public long getExpiresAt() {
        return expiresAt;
    }
}
