// Plain stand-in for the smart-card service's MainActivity (not served by any registry): the
// alarm notifications open it; it has no smart card to talk to and closes at once.
package com.mobilesecuritycard.openmobileapi.service;

import android.app.Activity;
import android.os.Bundle;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
