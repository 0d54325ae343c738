package pl.meldetro.securephone.android.activity.wizard.backup;

import java.util.Observable;

/**
 * One on/off state of the backup screens; observers hear of each change.
 */
public class KeystoreStateObservable extends Observable {

    private Object value;

    public KeystoreStateObservable(boolean value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        if (!value.equals(this.value)) {
            this.value = value;
            setChanged();
            notifyObservers(value);
        }
    }
}
