/*
 * Opens the pro features screen and hosts the ProFeaturesFragment that sells them. All three
 * static entry points start this activity the same way, and purchase results reaching
 * onActivityResult are offered to the fragment first.
 */
package pl.meldetro.securemail.lic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import pl.meldetro.securemail.profeatures.ProFeaturesFragment;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

/**
 * The mail side's licence screen: the pro features on sale. The shop's answer to a purchase comes
 * back here and goes to the pro features list.
 */
public class MSMLicenseManagementActivity extends MESherlockFragmentActivity {

    private ProFeaturesFragment proFeatures;

    public static void start(Context context) {
        Intent intent = new Intent(context, MSMLicenseManagementActivity.class);
        // Starting an activity from a context that is not an activity, such as the application,
        // requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void launch(Activity activity) {
        start(activity);
    }

    public static void showLicenseManagement(Activity activity) {
        start(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Looked up by tag first, so after the activity is recreated the restored fragment is
        // reused instead of a second one being added.
        proFeatures = (ProFeaturesFragment) getSupportFragmentManager().findFragmentByTag("proFeatures");
        if (proFeatures == null) {
            proFeatures = new ProFeaturesFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, proFeatures, "proFeatures").commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // proFeatures is set in onCreate, which runs before any result arrives; results the
        // fragment does not claim go to the default handling.
        if (!proFeatures.onPurchaseResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
