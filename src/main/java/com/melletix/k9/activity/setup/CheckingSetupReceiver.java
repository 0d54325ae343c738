/*
 * Callback for the result codes and bundles that CheckingSetupResultReceiver gets from the setup
 * service.
 */
package com.melletix.k9.activity.setup;

import android.os.Bundle;

public interface CheckingSetupReceiver
{
    public abstract void onSetupResult(int resultCode, Bundle resultData);
}
