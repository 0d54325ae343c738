package pl.meldetro.securephone.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;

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

    @Test
    public void patternSetInSettingsUnlocksAndAnotherIsRefused() {
        Context context = RuntimeEnvironment.getApplication();
        LockscreenManager manager = LockscreenManager.getInstance();
        manager.init(context);
        Intent setup = new Intent(context, NewLockscreenActivity.class).putExtra("lock_mode", "PATTERN");
        NewLockscreenActivity settings = Robolectric.buildActivity(NewLockscreenActivity.class, setup).setup().get();
        int[] pattern = { 0, 1, 2, 5, 8 };
        for (int i = 0; i < 2; i++) {
            draw(settings.findViewById(R.id.alp_view_lock_pattern), pattern);
            settings.findViewById(R.id.ok_button).performClick();
        }
        assertTrue(manager.getLockMode() == LockscreenManager.LockMode.PATTERN);
        manager.lock();

        LockscreenActivity activity = Robolectric.setupActivity(LockscreenActivity.class);
        draw(activity.findViewById(R.id.alp_view_lock_pattern), new int[] { 0, 3, 6, 7 });
        assertFalse(manager.isUnlocked());
        draw(activity.findViewById(R.id.alp_view_lock_pattern), pattern);
        assertTrue(manager.isUnlocked());
    }

    @Test
    public void lockedMailListShowsTheLockScreenUntilThePinIsEntered() {
        Preferences prefs = Preferences.getPreferences(K9.app);
        Account account = prefs.newAccount("ann@example.com");
        account.setStoreUri("imap://ann:secret@127.0.0.1:3143");
        prefs.saveAccount(account);
        LockscreenManager manager = LockscreenManager.getInstance();
        manager.setPassword("1234");
        manager.setLockMode(LockscreenManager.LockMode.NUMBERS);
        manager.lock();

        ActivityController<MessageListActivity> list = Robolectric.buildActivity(MessageListActivity.class).setup();
        Intent shown = shadowOf(list.get()).getNextStartedActivity();
        assertEquals(LockscreenActivity.class.getName(), shown.getComponent().getClassName());
        LockscreenActivity activity = Robolectric.buildActivity(LockscreenActivity.class, shown).setup().get();
        ((EditText) activity.findViewById(R.id.pinEditText)).setText("1234");
        activity.findViewById(R.id.pinOk).performClick();
        list.pause().resume();
        assertNull(shadowOf(list.get()).getNextStartedActivity());
    }

    /** Draws the pattern through the cells numbered 0 to 8, row by row. */
    private static void draw(View view, int[] cells) {
        shadowOf(Looper.getMainLooper()).idle();
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        for (int i = 0; i < cells.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.onTouchEvent(MotionEvent.obtain(0, 0, action, (cells[i] % 3 + 0.5f) * w, (cells[i] / 3 + 0.5f) * h, 0));
        }
    }
}
