package pl.meldetro.securephone.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ForceUpdateDialogTest {

    @Test
    public void updateDialogStaysAndOpensTheShopPageOfThePackage() {
        SherlockFragmentActivity activity = Robolectric.setupActivity(SherlockFragmentActivity.class);
        ForceUpdateDialog.createUpdateDialog(activity, "pl.meldetro.securemail")
                .show(activity.getSupportFragmentManager(), "force_update_dialog");
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent shop = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("market://details?id=pl.meldetro.securemail", shop.getDataString());
    }
}
