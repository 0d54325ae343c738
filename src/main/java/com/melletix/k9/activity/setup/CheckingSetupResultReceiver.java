/*
 * ResultReceiver that hands each setup result to the CheckingSetupReceiver set through
 * setReceiver; results that arrive while none is set are dropped.
 */
package com.melletix.k9.activity.setup;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class CheckingSetupResultReceiver extends ResultReceiver
{

    /**
     * With a non-null handler, results are delivered on that handler's thread.
     */
    public CheckingSetupResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(CheckingSetupReceiver listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onSetupResult(resultCode, resultData);
        }
    }

    private CheckingSetupReceiver listener;
}
