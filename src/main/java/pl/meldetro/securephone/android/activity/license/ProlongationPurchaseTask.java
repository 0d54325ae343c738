package pl.meldetro.securephone.android.activity.license;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Behind the prolongation dialog: restores the licences bought as prolongations, then closes
 * the dialog unless it is gone already.
 */
class ProlongationPurchaseTask extends AsyncTask<Void, Void, Void> {

    private final ProlongationDialogFragment fragment;
    private final Context context;

    ProlongationPurchaseTask(ProlongationDialogFragment fragment) {
        this.fragment = fragment;
        this.context = fragment.getActivity() != null ? fragment.getActivity().getApplicationContext() : null;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (context != null) {
            new ProlongationRestoreTask(context).run();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (!fragment.dismissed && fragment.getDialog() != null) {
            fragment.dismissAllowingStateLoss();
        }
    }
}
