/*
 * Carries one int across the binder: writeToParcel writes it and the parcel constructor reads it
 * back, so both must change together if a field is added.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Identifies the client application (by its numeric client id) in licence and PIN requests.
 */
public class ClientInfo implements Parcelable {
    private final int clientId;

    public ClientInfo(int clientId) {
        this.clientId = clientId;
    }

    /**
     * Reads the single int that writeToParcel wrote; any new field must be read here in the same
     * order it is written.
     */
    public ClientInfo(Parcel in) {
        clientId = in.readInt();
    }

    public int getClientId() {
        return clientId;
    }

    /**
     * Zero, since the parcel holds no file descriptors.
     */
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(clientId);
    }

    public static final Parcelable.Creator<ClientInfo> CREATOR = new Parcelable.Creator<ClientInfo>() {
        public ClientInfo createFromParcel(Parcel in) {
            return new ClientInfo(in);
        }

        public ClientInfo[] newArray(int size) {
            return new ClientInfo[size];
        }
    };
}
