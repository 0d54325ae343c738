package pl.meldetro.securephone.android.crypto.keystore;

import pl.meldetro.smimelib.crypto.keystore.Slot;

/**
 * The slot on a secure microSD card, protected by a PIN and a PUK.
 */
public class MicroSdSlot implements Slot {

    @Override
    public String getName() {
        return "microSD";
    }
}
