/*
 * Base for the software keystore wizard screens. onCreate reads the follow-up intent and builds
 * the SD card intent filter. Each subclass assigns the receiver in its own onCreate, and the
 * receiver is registered only while the screen is resumed.
 */
package pl.meldetro.securephone.android.activity.wizard.backup;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import pl.meldetro.securephone.activity.base.MESherlockActivity;

public class AbstractSoftwareKeystoreSettingsActivity extends MESherlockActivity {
    protected BroadcastReceiver keystoreReceiver;
    protected IntentFilter intentFilter;
    protected final KeystoreStateObservable stateObservable = new KeystoreStateObservable(false);
    protected Intent whatsNextIntent;

    @Override protected void onResume() {
        // The receiver is off while paused, so the SD card flag is refreshed from the current card
        // state on each resume.
        stateObservable.setValue(SdCardStateHelper.isSdCardAvailable());
        registerReceiver(keystoreReceiver, intentFilter);
        super.onResume();
    }

    @Override protected void onPause() {
        unregisterReceiver(keystoreReceiver);
        super.onPause();
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        whatsNextIntent = getIntent().getExtras().getParcelable("whatsNextIntent");
        intentFilter = SdCardStateHelper.createIntentFilter();
        super.onCreate(savedInstanceState);
    }
}
