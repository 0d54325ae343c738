package pl.meldetro.securephone.lockscreen;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.meldetro.securemail.lockscreen.prefs.NewLockscreenActivity;

import pl.meldetro.securephone.android.R;

@RunWith(RobolectricTestRunner.class)
public class LockscreenManagerTest {

    @Test
    public void pinSetInSettingsLocksOnScreenOffAndOnlyThatPinUnlocks() {
        Context context = RuntimeEnvironment.getApplication();
        LockscreenManager manager = LockscreenManager.getInstance();
        manager.init(context);
        Intent setup = new Intent(context, NewLockscreenActivity.class).putExtra("lock_mode", "NUMBERS");
        NewLockscreenActivity settings = Robolectric.buildActivity(NewLockscreenActivity.class, setup).setup().get();
        ((EditText) settings.findViewById(R.id.lockscreenPin1)).setText("1234");
        ((EditText) settings.findViewById(R.id.lockscreenPin2)).setText("1234");
        settings.findViewById(R.id.ok_button).performClick();
        assertTrue(manager.getLockMode() == LockscreenManager.LockMode.NUMBERS);
        manager.unlock();
        manager.setLockWhenScreenOff(true);

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(manager.isUnlocked());

        LockscreenActivity activity = Robolectric.setupActivity(LockscreenActivity.class);
        EditText pin = (EditText) activity.findViewById(R.id.pinEditText);
        pin.setText("4321");
        activity.findViewById(R.id.pinOk).performClick();
        assertFalse(manager.isUnlocked());
        assertTrue(activity.findViewById(R.id.errorText).getVisibility() == View.VISIBLE);

        pin.setText("1234");
        activity.findViewById(R.id.pinOk).performClick();
        assertTrue(manager.isUnlocked());
        assertTrue(activity.isFinishing());
    }
}
