/*
 * Drives AdvancedSearchActivity under Robolectric. The first test presses the search menu item
 * with every condition empty and expects a toast and no started activity; after the first
 * condition row is filled, it expects MessageListActivity to start. The second test runs a
 * GreenMail IMAP server with an extra folder, opens the folder picker, and rebuilds the activity
 * with recreate. It then checks that the folders chosen in the picker afterwards show in the
 * activity.
 */
package com.melletix.k9.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MailServer;
import com.melletix.k9.Preferences;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import javax.mail.Folder;
import javax.mail.Store;

import pl.meldetro.securemail.R;

@RunWith(RobolectricTestRunner.class)
public class AdvancedSearchActivityTest {

    @Test
    public void anEmptySearchIsRefusedAndAFilledOneOpensTheList() {
        Preferences.getPreferences(RuntimeEnvironment.getApplication()).newAccount("user@example.com");
        AdvancedSearchActivity activity = Robolectric.setupActivity(AdvancedSearchActivity.class);
        RoboMenuItem search = new RoboMenuItem(R.id.menu_item_advanced_search_search);

        // Pressing search with every condition empty shows the toast and starts nothing.
        activity.onMenuItemSelected(0, search);
        assertEquals(activity.getString(R.string.advanced_search_at_least_one_condition), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The first child of the search view is the initial condition row, and its input field is
        // filled directly.
        AdvancedSearchConditionView row = (AdvancedSearchConditionView)
                ((android.view.ViewGroup) activity.findViewById(R.id.advanced_search_view)).getChildAt(0);
        row.inputEditText.setText("invoice");
        activity.onMenuItemSelected(0, search);
        assertEquals(MessageListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The folder picker stays when the screen turns, and the folders then chosen in it are the search's. */
    @Test
    public void foldersChosenAfterTheScreenTurnedAreKept() throws Exception {
        GreenMail greenMail = MailServer.start();
        try {
            Account account = MailServer.account(greenMail, "secret");
            Preferences.getPreferences(K9.app).saveAccount(account);
            // A separate javax.mail session creates the Archive folder on the server, so the
            // picker has a folder besides the inbox.
            Store store = greenMail.getImap().createSession().getStore("imap");
            store.connect("127.0.0.1", greenMail.getImap().getPort(), "alice", "secret");
            store.getFolder("Archive").create(Folder.HOLDS_MESSAGES);
            ActivityController<AdvancedSearchActivity> search = Robolectric.buildActivity(AdvancedSearchActivity.class).setup();
            Taps.tap(search.get().findViewById(R.id.advanced_search_folders_picker_button));
            // The picker fragment appears asynchronously. The loop sleeps 50 ms and idles the main
            // looper up to 100 times, about 5 seconds, until the fragment tagged folders_picker is
            // found.
            for (int i = 0; i < 100 && search.get().getSupportFragmentManager().findFragmentByTag("folders_picker") == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // recreate rebuilds the activity as a screen turn would. The picker dialog checked
            // next is the latest one shown after that rebuild.
            search.recreate();
            AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
            // After INBOX is tapped and the dialog confirmed, the folders field of the rebuilt
            // activity must read Archive alone.
            Taps.tapText(picker.getListView(), "INBOX");
            Taps.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
            assertEquals("Archive", ((TextView) search.get().findViewById(R.id.advanced_search_folders_list)).getText().toString());
        } finally {
            // The server is stopped in finally, so a failed assertion does not leave it running.
            greenMail.stop();
        }
    }
}
