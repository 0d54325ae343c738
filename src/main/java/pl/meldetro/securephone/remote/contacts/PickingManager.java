/*
 * Opens the contacts picker activity of another package by explicit component and returns the
 * picked contacts through the source activity's result for requestCode.
 */
package pl.meldetro.securephone.remote.contacts;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;

import java.io.Serializable;
import java.util.List;

/**
 *  Convenience class handling the APIs for picking contacts.
 *
 */
public class PickingManager {

    public static void startContactsPicker(Activity sourceActivity, int requestCode,
                                           RecipientType recipientType,
                                           List<RemoteContact> preSelectedContacts) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("pl.meldetro.securephone",
                "pl.meldetro.securephone.ui.contacts.picker.ContactsPicker"));
        intent.putExtra("request_code", requestCode);
        // Sent as an ordinal, so the receiver relies on RecipientType keeping its constant order.
        intent.putExtra("recipient_type", recipientType.ordinal());
        // The cast needs the list's runtime class to be Serializable, such as ArrayList; otherwise
        // it throws ClassCastException.
        intent.putExtra("response_contacts", (Serializable) preSelectedContacts);
        sourceActivity.startActivityForResult(intent, requestCode);
    }
}
