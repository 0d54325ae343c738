/*
 * Builds, shows and returns a non-cancelable dialog saying that the Secure Phone package is
 * needed. Its message combines a reason supplied by the caller with the name of the current shop.
 * Yes opens the store page through NoPackageInstallListener. Cancel dismisses the dialog and, if
 * asked, finishes the activity through NoPackageCancelListener.
 */
package pl.meldetro.securemail;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.inapp.ShoppingMall;

public class NoPackageDialogs {

    /**
     * Convenience overload that passes false, so cancelling never finishes the activity.
     */
    public static Dialog showNoPackageDialog(final Context context, int customMessageRid) {
        return showNoPackageDialog(context, customMessageRid, false);
    }

    public static Dialog showNoPackageDialog(final Context context, int customMessageRid, boolean finishActivity) {
        String shoppingMallName = context.getString(ShoppingMall.getShop().getNameResId());
        String messageText = context.getString(customMessageRid);

        // The layout is inflated without a parent, and the resulting view becomes the dialog's
        // content below.
        ViewGroup content = (ViewGroup)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.secure_phone_no_package_dialog, null);
        TextView message = (TextView)content.findViewById(R.id.secure_phone_no_package_message);
        // The install message format takes two arguments, in order: the caller's reason text, then
        // the shop name.
        message.setText(context.getString(R.string.secure_phone_install_dialog_message, messageText, shoppingMallName));

        Dialog d = DialogBuilder.newBuilder(context)
                .setTitleTextResource(R.string.secure_phone_install_dialog_title)
                .setContentView(content)
                .setPositiveButton(R.string.secure_phone_yes, new NoPackageInstallListener(context))
                .setNegativeButton(R.string.cancel_action, new NoPackageCancelListener(finishActivity, context))
                .setCancelable(false)
                .create();
        d.show();
        // The dialog is returned after it has been shown, so the caller holds a live dialog.
        return d;

    }
}
