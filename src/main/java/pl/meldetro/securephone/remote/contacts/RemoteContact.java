package pl.meldetro.securephone.remote.contacts;

import java.io.Serializable;

/**
 * A contact handed to and back from the key store side's contacts picker.
 */
public class RemoteContact implements Serializable {
}
