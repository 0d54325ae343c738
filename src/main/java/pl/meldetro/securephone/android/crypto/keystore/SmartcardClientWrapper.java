package pl.meldetro.securephone.android.crypto.keystore;

import pl.meldetro.securephone.android.AppLog;

/**
 * The secure microSD card, through the smart-card service. Here that service is the plain
 * stand-in in stubs/ (com.mobilesecuritycard.openmobileapi.service), which offers no card.
 */
public class SmartcardClientWrapper {

    /**
     * A card was mounted: the place to look for a secure element on it. The stand-in service has
     * none, so no card slot is added.
     */
    public static void onMediaMounted() {
        if (AppLog.infoEnabled) {
            AppLog.info(AppLog.tag(SmartcardClientWrapper.class), "Media mounted: the smart-card service offers no secure element");
        }
    }
}
