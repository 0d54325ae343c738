/*
 * Carries a slot's status flags and numbering across a Parcel. A sender fills an instance through
 * the no-argument constructor and the setters. writeToParcel then emits seven booleans as 1 or 0,
 * followed by three ints. On the other side, CREATOR hands the Parcel to the Parcel constructor,
 * which reads the values back in the same order.
 */
package pl.meldetro.securephone.remote;

import android.os.Parcel;
import android.os.Parcelable;

public class SlotStatusInfo implements Parcelable {
    /**
     * Seven status flags, each false until a setter or the Parcel constructor sets it.
     */
    private boolean
        initialized,
        present,
        ready,
        locked,
        enabled,
        inserted,
        authorized;

    /**
     * Slot numbering, zero until set, written and read as plain ints with no range checks.
     */
    private int
        slotId,
        slotIndex,
        slotCount;


    // PUBLIC SECTION
    public SlotStatusInfo() {}


    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order matters: the Parcel constructor reads these ten values by position, so any
        // reordering or insertion must be mirrored there.
        parcel.writeInt(initialized ? 1 : 0);
        parcel.writeInt(present ? 1 : 0);
        parcel.writeInt(ready ? 1 : 0);
        parcel.writeInt(locked ? 1 : 0);
        parcel.writeInt(enabled ? 1 : 0);
        parcel.writeInt(inserted ? 1 : 0);
        parcel.writeInt(authorized ? 1 : 0);
        // The ints follow the seven flags, in slotId, slotIndex, slotCount order.
        parcel.writeInt(slotId);
        parcel.writeInt(slotIndex);
        parcel.writeInt(slotCount);
    }


    /**
     * createFromParcel delegates to the Parcel constructor; newArray returns an array of i null
     * slots.
     */
    public static final Parcelable.Creator<SlotStatusInfo> CREATOR = new Parcelable.Creator<SlotStatusInfo>() {
        public SlotStatusInfo createFromParcel(Parcel parcel) {
            return new SlotStatusInfo(parcel);
        }


        public SlotStatusInfo[] newArray(int i) {
            return new SlotStatusInfo[i];
        }
    };


    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }


    public void setPresent(boolean present) {
        this.present = present;
    }


    public void setReady(boolean ready) {
        this.ready = ready;
    }


    public void setLocked(boolean locked) {
        this.locked = locked;
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    public void setInserted(boolean inserted) {
        this.inserted = inserted;
    }


    public void setAuthorized(boolean authorized) {
        this.authorized = authorized;
    }


    public void setSlotIndex(int slotIndex) {
        this.slotIndex = slotIndex;
    }


    public void setSlotId(int slotId) {
        this.slotId = slotId;
    }


    public void setSlotCount(int slotCount) {
        this.slotCount = slotCount;
    }


    /**
     * Reads in the exact order writeToParcel wrote; a flag is true for any positive int, so 1 maps
     * to true and 0 to false.
     */
    public SlotStatusInfo(Parcel parcel) {
        initialized = (parcel.readInt() > 0);
        present = (parcel.readInt() > 0);
        ready = (parcel.readInt() > 0);
        locked = (parcel.readInt() > 0);
        enabled = (parcel.readInt() > 0);
        inserted = (parcel.readInt() > 0);
        authorized = (parcel.readInt() > 0);
        slotId = parcel.readInt();
        slotIndex = parcel.readInt();
        slotCount = parcel.readInt();
    }
}
