/*
 * Cancel listener for the no-package dialog. It dismisses the dialog and can also close the
 * hosting screen.
 */
package pl.meldetro.securemail;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

final class NoPackageCancelListener implements DialogInterface.OnClickListener {
    final boolean finishActivity;

    final Context context;

    NoPackageCancelListener(boolean finishActivity, Context context) {
        this.finishActivity = finishActivity;
        this.context = context;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    	dialog.dismiss();
    	// Finishing happens only when it was requested and the context is an Activity; any other
    	// context just gets the dismiss.
    	if(finishActivity && context instanceof Activity){
    		((Activity)context).finish();
    	}
    }
}
