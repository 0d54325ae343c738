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

import pl.meldetro.securephone.android.R;

@RunWith(RobolectricTestRunner.class)
public class LockscreenManagerTest {

    @Test
    public void screenOffLocksAndOnlyTheRightPinUnlocks() {
        Context context = RuntimeEnvironment.getApplication();
        LockscreenManager manager = LockscreenManager.getInstance();
        manager.init(context);
        manager.setLockMode(LockscreenManager.LockMode.NUMBERS);
        manager.setPassword("1234");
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
