package pl.meldetro.securemail.lockscreen.prefs;

import static com.melletix.k9.activity.exchange.ExchangeServer.menu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.icegreen.greenmail.util.GreenMail;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MailServer;
import com.melletix.k9.Preferences;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.activity.setup.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMultipart;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.lockscreen.LockscreenActivity;
import pl.meldetro.securephone.lockscreen.LockscreenManager;
import pl.meldetro.securephone.lockscreen.LockscreenManager.LockMode;
import pl.meldetro.smimelib.UserInfoProvider.NameAndSurname;

@RunWith(RobolectricTestRunner.class)
public class LockscreenSettingsTest {

    @Test
    @SuppressWarnings("deprecation")
    public void lockedSettingsShowTheLockScreenAndChoosingNoneClearsTheLock() {
        LockscreenManager manager = LockscreenManager.getInstance();
        manager.init(RuntimeEnvironment.getApplication());
        manager.setLockMode(LockMode.NUMBERS);
        manager.lock();

        LockscreenSettings settings = Robolectric.setupActivity(LockscreenSettings.class);
        assertEquals(LockscreenActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        Preference none = settings.findPreference("lockscreen_none");
        none.getOnPreferenceClickListener().onPreferenceClick(none);
        assertEquals(LockMode.NONE, manager.getLockMode());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void aPinSetFromTheGlobalSettingsLocksTheListAndAMailedCodeResetsIt() throws Exception {
        GreenMail greenMail = MailServer.start();
        try {
            Account account = MailServer.account(greenMail, "secret");
            account.setIdentityName(new NameAndSurname("Alice", null));
            Preferences.getPreferences(K9.app).saveAccount(account);
            LockscreenManager manager = LockscreenManager.getInstance();

            ActivityController<MessageListActivity> list = Robolectric.buildActivity(MessageListActivity.class).setup();
            shadowOf(list.get()).clickMenuItem(R.id.settings);
            Taps.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), list.get().getString(R.string.global_settings_action));
            Prefs prefs = next(list.get(), Prefs.class);
            click(prefs.getListView(), "lockscreen");
            LockscreenSettings settings = next(prefs, LockscreenSettings.class);
            click(settings.getListView(), "lockscreen_numbers");
            NewLockscreenActivity newPin = next(settings, NewLockscreenActivity.class);
            ((EditText) newPin.findViewById(R.id.lockscreenPin1)).setText("1234");
            ((EditText) newPin.findViewById(R.id.lockscreenPin2)).setText("1234");
            newPin.findViewById(R.id.ok_button).performClick();
            assertEquals(LockMode.NUMBERS, manager.getLockMode());

            manager.lock();
            list.pause().resume();
            LockscreenActivity lockscreen = next(list.get(), LockscreenActivity.class);
            ((EditText) lockscreen.findViewById(R.id.pinEditText)).setText("1234");
            lockscreen.findViewById(R.id.pinOk).performClick();
            assertTrue(manager.isUnlocked() && lockscreen.isFinishing());

            // Back on the list, its menu now offers Lockscreen, which locks and closes the list.
            assertTrue(menu(list.get()).contains(R.id.lockscreen));
            shadowOf(list.get()).clickMenuItem(R.id.lockscreen);
            assertTrue(!manager.isUnlocked() && list.get().isFinishing());
            list = Robolectric.buildActivity(MessageListActivity.class).setup();
            ActivityController<LockscreenActivity> locked = Robolectric.buildActivity(LockscreenActivity.class,
                    shadowOf(list.get()).getNextStartedActivity()).setup();
            locked.get().findViewById(R.id.resetLockscreen).performClick();
            ResetLockscreenActivity reset = next(locked.get(), ResetLockscreenActivity.class);
            Taps.tap(reset.findViewById(R.id.send));
            assertTrue(greenMail.waitForIncomingEmail(15000, 1));
            String html = (String) ((MimeMultipart) greenMail.getReceivedMessages()[0].getContent()).getBodyPart(0).getContent();
            Matcher code = Pattern.compile("<b>(.*)</b>").matcher(html);
            assertTrue(code.find());

            EditText codeField = (EditText) reset.findViewById(R.id.resetEditText);
            codeField.setText(code.group(1).equals("0000") ? "1111" : "0000");
            assertEquals(reset.getString(R.string.lock_screen_reset_wrong_code), codeField.getError());
            assertEquals(LockMode.NUMBERS, manager.getLockMode());
            codeField.setText(code.group(1));
            assertEquals(LockMode.NONE, manager.getLockMode());
            assertTrue(reset.isFinishing());
            locked.pause().resume();
            assertTrue(locked.get().isFinishing());
            list.pause().resume();
            assertNull(shadowOf(list.get()).getNextStartedActivity());
        } finally {
            greenMail.stop();
        }
    }

    /** Starts, as the system would, the activity the given one asked for last, which must be of the given type. */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps the row of the preference list whose key is the given one. */
    private static void click(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }
}
