/*
 * Offers Secure Phone once. The promo dialog is shown only while Secure Phone is not installed and
 * a default-preferences flag says the promo has not been shown yet. The flag is set right after
 * showing. The dialog itself can be cancelled; Yes leads to the store page and Later only
 * dismisses it.
 */
package pl.meldetro.securemail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.remote.client.SecurePhoneHelper;

public class PromoDialogs {

	  /**
     * Shows the Secure Phone promo dialog when the Secure Phone application is not
     * installed on the device. It is shown only once.
     */
    public static void showPromoIfNeeded(Context context){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("key_secure_phone_promo_dialog_shown", false)){
            // While Secure Phone is installed the flag stays unset, so later calls repeat the
            // check and can still show the promo if the app is removed.
            if (!SecurePhoneHelper.isSecurePhoneInstalled(context)){
                showPromoDialog(context);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("key_secure_phone_promo_dialog_shown", true);
                // commit writes synchronously, so the flag is stored before the method returns.
                edit.commit();
            }
        }
    }

    public static void showPromoDialog(final Context context){
    	// The promo layout is inflated without a parent and passed to the builder as the dialog's
    	// content.
    	ViewGroup content = (ViewGroup)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.secure_phone_promo_dialog, null);

    	DialogBuilder
    		.newBuilder(context)
            .setTitleTextResource(R.string.secure_phone_promo_dialog_title)
            .setContentView(content)
            .setPositiveButton(R.string.secure_phone_yes, new PromoInstallListener(context))
            .setNegativeButton(R.string.secure_phone_later, new PromoLaterListener())
            .setCancelable(true)
            .create()
            .show();
    }
}
