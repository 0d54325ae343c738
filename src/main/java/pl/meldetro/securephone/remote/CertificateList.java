/*
 * Carries a list of encoded certificates, each a byte array, across a Parcel. writeToParcel writes
 * the count and then each array, and the Parcel constructor reads them back in that same order, so
 * both sides must change together.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CertificateList implements Parcelable {
    public static final Creator CREATOR = new CertificateListCreator();
    private List certificates;

    public CertificateList(List certificates) {
        this.certificates = certificates;
    }

    public CertificateList(Parcel in) {
        int size = in.readInt();
        certificates = new ArrayList(size);
        for (int i = 0; i < size; i++)
            certificates.add(in.createByteArray());
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(certificates.size());
        // Every element must be a byte[]; any other element type fails with ClassCastException in
        // this loop.
        for (byte[] encoded : (List<byte[]>) certificates) {
            out.writeByteArray(encoded);
        }
    }

    public List getCertificates() {
        return certificates;
    }
}
