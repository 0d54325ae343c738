package pl.meldetro.securemail.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.meldetro.securemail.ids.Ids;

@RunWith(RobolectricTestRunner.class)
public class DialogBuilderTest {

    @Test
    public void buttonsCallTheirListenersAndCloseButtonDismisses() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        final List<Integer> clicks = new ArrayList<Integer>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        DialogBuilder builder = DialogBuilder.from(activity).withTitle(android.R.string.dialog_alert_title)
                .withPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, new CloseClickListener());
        AlertDialog dialog = builder.create();
        dialog.show();

        builder.findView(Ids.button_positive).performClick();
        assertEquals(1, clicks.size());
        assertEquals(Integer.valueOf(DialogInterface.BUTTON_POSITIVE), clicks.get(0));
        builder.findView(Ids.button_negative).performClick();
        assertFalse(dialog.isShowing());
    }
}
