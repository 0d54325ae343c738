/*
 * Maps certificate aliases to encoded certificates and moves that map through a Parcel as a count
 * followed by alias and bytes pairs. addCertificate fills the map and entries exposes it.
 * readFromParcel rebuilds the map from scratch, so parceling keeps the content but not the
 * iteration order.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ChosenCertificatesInfo implements Parcelable {

    public static final Creator CREATOR = new ChosenCertificatesInfoCreator();
    private HashMap chosenCertificates = new HashMap();

    public ChosenCertificatesInfo() {
    }

    public ChosenCertificatesInfo(Parcel in) {
        readFromParcel(in);
    }

    /**
     * A repeated alias replaces the bytes stored for it, so the map never holds two certificates
     * under one alias.
     */
    public void addCertificate(String alias, byte[] certificate) {
        chosenCertificates.put(alias, certificate);
    }

    /**
     * Returns the HashMap's live entry view, so removals made through it change this object.
     */
    public Set<Map.Entry<String, byte[]>> entries() {
        return chosenCertificates.entrySet();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(chosenCertificates.size());
        for (Map.Entry entry : (Set<Map.Entry>) chosenCertificates.entrySet()) {
            out.writeString((String) entry.getKey());
            out.writeByteArray((byte[]) entry.getValue());
        }
    }

    public void readFromParcel(Parcel in) {
        // A fresh map is made first so that reading into a reused instance drops any entries it
        // held before.
        chosenCertificates = new HashMap();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            chosenCertificates.put(in.readString(), in.createByteArray());
        }
    }
}
