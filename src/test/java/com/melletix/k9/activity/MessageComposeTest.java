/*
 * Drives the composer the way a user reaches it: each test starts its own GreenMail with alice's
 * account, opens the launcher's message list, chooses its compose action and builds the composer
 * from the intent the list started. The form's children are picked by position: 0 To, 1 Cc, 2
 * subject, 3 text, 4 send, 5 save as draft, 6 the contacts picker and 7 the security mode spinner.
 * Results are read from the server's received mail, from toasts, and from the local store's Outbox
 * and Drafts folders.
 */
package com.melletix.k9.activity;

import static com.melletix.k9.activity.exchange.ExchangeServer.await;
import static com.melletix.k9.activity.exchange.ExchangeServer.position;
import static com.melletix.k9.activity.exchange.ExchangeServer.rows;
import static com.melletix.k9.activity.exchange.ExchangeServer.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.Spinner;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.icegreen.greenmail.util.GreenMail;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MailServer;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.activity.messagelist.MessageListFragment;

import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.smime.LicenseSettings;
import pl.meldetro.smimelib.smime.SMIMEConfig;

/**
 * Compose opened from the launcher's message list for an IMAP account on GreenMail: the fields,
 * the recipients' helpers, sending in each security mode, and drafts.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageComposeTest {
    private GreenMail greenMail;
    private Account account;

    @Before
    public void setUp() {
        // A new server for each test on free loopback ports, so mail from one test is not in the
        // next test's mailbox; tearDown stops it.
        greenMail = MailServer.start();
        account = MailServer.account(greenMail, "secret");
        // Set before saving so the stored account carries it; the draft test opens this folder by
        // name and counts its messages in the local store.
        account.setDraftsFolderName("Drafts");
        // Saved so the activities started below with plain intents, which name no account, can
        // reach it.
        Preferences.getPreferences(K9.app).saveAccount(account);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** The launcher's list, whose compose action opens the composer. */
    private static MessageCompose compose(Intent list) throws Exception {
        // setup() runs create, start and resume, so the fragment is attached and its menu handling
        // works.
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class, list).setup().get();
        MessageListFragment fragment = (MessageListFragment) activity.getSupportFragmentManager().findFragmentByTag("messageListTag");
        // A hand-built menu item with the compose id is passed to the fragment as if chosen from
        // the action bar.
        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.compose, 0, 0, "compose"));
        // Robolectric records the started intent instead of launching it, so the composer is built
        // from that recorded intent.
        return Robolectric.buildActivity(MessageCompose.class, shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    private static ViewGroup form(MessageCompose compose) {
        // Content root, then the layout's first child, then the form; every index the tests use
        // counts children of this form, so any change to the nesting or order of the layout moves
        // them all.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) compose.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static EditText field(MessageCompose compose, int index) {
        // The cast holds only for the text fields, indices 0 to 3.
        return (EditText) form(compose).getChildAt(index);
    }

    /** Fills To, subject and text, chooses the security mode and presses send. */
    private static void send(MessageCompose compose, String to, int mode) throws Exception {
        // To, subject and text are filled; Cc, child 1, stays empty.
        field(compose, 0).setText(to);
        field(compose, 2).setText("Lunch");
        field(compose, 3).setText("Meet at noon");
        ((Spinner) form(compose).getChildAt(7)).setSelection(mode);
        // Child 4 is the send button; mode 0 sends plain, while modes 1 and 2 are refused without
        // the signing licence, as the second test shows.
        form(compose).getChildAt(4).performClick();
    }

    @Test
    public void fieldsAreLabelledAndAPlainMessageArrivesAsText() throws Exception {
        // A plain intent with no account or folder, as the launcher opens the list.
        final MessageCompose compose = compose(new Intent(K9.app, MessageListActivity.class));
        // The four hints are joined with single spaces, so one comparison checks each field's
        // label and their order.
        assertEquals("To Cc Subject Message text", field(compose, 0).getHint() + " " + field(compose, 1).getHint()
                + " " + field(compose, 2).getHint() + " " + field(compose, 3).getHint());

        // The spinner starts at the security mode stored in the S/MIME configuration.
        assertEquals(SMIMEConfig.load().getSecurityMode(), ((Spinner) form(compose).getChildAt(7)).getSelectedItemPosition());

        // Send with every field empty: the composer refuses with a toast and stays open.
        form(compose).getChildAt(4).performClick();
        assertEquals(compose.getString(R.string.compose_no_recipients), ShadowToast.getTextOfLatestToast());
        assertFalse(compose.isFinishing());

        send(compose, "alice@example.com", 0);
        // Finishing means the send was handed on; arrival is then awaited on the server for up to
        // 10 s.
        await(() -> compose.isFinishing());
        assertTrue(greenMail.waitForIncomingEmail(10000, 1));
        // A plain send arrives as a single text/plain body holding exactly the typed text, not as
        // a multipart.
        assertTrue(greenMail.getReceivedMessages()[0].getContentType().startsWith("text/plain"));
        assertEquals("Meet at noon", greenMail.getReceivedMessages()[0].getContent());
    }

    @Test
    public void signingWithoutLicenceIsRefusedAndNothingIsSent() throws Exception {
        // Both signing modes are tried, each with a new composer, as a refused one stays open.
        for (int mode : new int[] {1, 2}) {
            final MessageCompose compose = compose(new Intent(K9.app, MessageListActivity.class));
            // Toasts from the previous round are cleared, so the wait below ends only on this
            // send's toast.
            ShadowToast.reset();
            send(compose, "alice@example.com", mode);
            await(() -> ShadowToast.getTextOfLatestToast() != null);
            // The failure message names the licence by its display name.
            assertEquals(compose.getString(R.string.compose_failed, LicenseSettings.getDisplayName()), ShadowToast.getTextOfLatestToast());
            assertFalse(compose.isFinishing());
        }
        // Nothing reached the Outbox, and the server receives no mail within 2 s.
        assertEquals(0, account.getLocalStore().getFolder(account.getOutboxFolderName()).getMessageCount());
        assertFalse(greenMail.waitForIncomingEmail(2000, 1));
    }

    /** Android's contacts provider, holding one contact with an address on the device. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Columns follow the caller's projection while each row is built with four values, so the
         * projection must have four columns; selectionArgs must hold at least one non-null value.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Wildcards are stripped and the rest matched as a substring: "%caro%" becomes "caro",
            // found in "carol", so one row comes back, while "%bob%" finds none. An argument that
            // is empty once stripped always matches, as every string contains the empty string.
            String part = selectionArgs[0].replace("%", "").toLowerCase();
            if ("carol".contains(part) || "carol@example.com".contains(part)) {
                cursor.addRow(new Object[] {1, "Carol", "carol@example.com", null});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // True so the provider counts as ready once Robolectric registers it; it holds no data
            // of its own to set up.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Only query serves data; the other operations return nothing and change nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    public void typingOffersAStoredContactAndAPickedOneLandsInTo() throws Exception {
        // Registered under the contacts authority, so both the To field's suggestions and the
        // picker list this one contact.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        MessageCompose compose = compose(new Intent(K9.app, MessageListActivity.class));
        final MultiAutoCompleteTextView to = (MultiAutoCompleteTextView) field(compose, 0);
        to.setText("caro");
        // The suggestions are awaited until exactly the one match is offered.
        await(() -> to.getAdapter().getCount() == 1);
        // The suggestion row's texts joined: the name, then the address.
        assertEquals("Carol carol@example.com ", texts(to.getAdapter().getView(0, null, form(compose))));

        // Text already in To; the picked contact is appended after it, separated by a comma.
        to.setText("bob@example.com");
        // Child 6 opens the contacts picker for a result.
        form(compose).getChildAt(6).performClick();
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        ActivityController<ContactsPicker> controller = Robolectric.buildActivity(ContactsPicker.class, pick).setup();
        ContactsPicker picker = controller.get();
        // The picker's three fragments are awaited; the first is taken below as the list of all
        // contacts.
        await(() -> picker.getSupportFragmentManager().getFragments().size() == 3);
        controller.pause().resume();
        ContactsPicker.ContactsListFragment all = (ContactsPicker.ContactsListFragment) picker.getSupportFragmentManager()
                .getFragments().get(0);
        ListView list = (ListView) all.getView().findViewById(R.id.message_compose_contacts_picker_list);
        await(() -> rows(list).contains("carol@example.com"));
        // The row is found by its address; the view argument is null, so only the position selects
        // the contact.
        all.onItemClick(list, null, position(list, "carol@example.com"), 0);
        // Done ends the picker and sets its result to the picked contacts.
        picker.onOptionsItemSelected(new ActionMenuItem(picker, 0, R.id.menu_done, 0, 0, "done"));
        // The result is delivered by hand to the composer, under the request it made.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertEquals("bob@example.com, Carol <carol@example.com>", to.getText().toString());
    }

    @Test
    public void aSavedDraftIsListedAndReopens() throws Exception {
        final MessageCompose compose = compose(new Intent(K9.app, MessageListActivity.class));
        field(compose, 0).setText("bob@example.com");
        field(compose, 2).setText("Plan");
        field(compose, 3).setText("First draft");
        // Child 5 saves the message as a draft and closes the composer.
        form(compose).getChildAt(5).performClick();
        await(() -> compose.isFinishing());

        // The drafts folder is opened by the name set in setUp.
        MessageListActivity drafts = Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.createFolderIntent(K9.app, account, account.getDraftsFolderName())).setup().get();
        MessageListFragment fragment = (MessageListFragment) drafts.getSupportFragmentManager().findFragmentByTag("messageListTag");
        // The pull-to-refresh wrapper holds the actual ListView.
        ListView list = ((PullToRefreshListView) fragment.getView().findViewById(R.id.message_list)).getRefreshableView();
        await(() -> rows(list).contains("Plan"));
        // Opening a draft starts the composer on it rather than the message view.
        fragment.onItemClick(list, null, position(list, "Plan"), 0);
        ActivityController<MessageCompose> controller = Robolectric.buildActivity(MessageCompose.class, shadowOf(drafts).getNextStartedActivity()).setup();
        final MessageCompose reopened = controller.get();
        // The draft's content loads after the composer starts, so the text field is awaited until
        // it holds the saved body.
        await(() -> field(reopened, 3).getText().toString().equals("First draft"));
        assertEquals("bob@example.com", field(reopened, 0).getText().toString());

        // turned while editing: the typing and the mode stay, and sending marks the draft deleted
        field(reopened, 3).setText("Final text");
        ((Spinner) form(reopened).getChildAt(7)).setSelection(1);
        // recreate() destroys and rebuilds the activity as a rotation does, so what survives comes
        // through the saved state.
        final MessageCompose turned = controller.recreate().get();
        // Text and spinner position joined so one assertion checks both: the new text and mode 1.
        assertEquals("Final text 1", field(turned, 3).getText() + " " + ((Spinner) form(turned).getChildAt(7)).getSelectedItemPosition());
        ((Spinner) form(turned).getChildAt(7)).setSelection(0);
        FutureTask<Void> loaded = new FutureTask<Void>(() -> null); // queued behind the original's loading
        // The serial executor runs its tasks one at a time in order, so this empty task runs only
        // after everything queued before it, and get() blocks until then; sending earlier would
        // race the original composer's loading of the draft.
        AsyncTask.SERIAL_EXECUTOR.execute(loaded);
        loaded.get();
        // Mode was set back to 0 just above, since a signing mode is refused without the licence.
        form(turned).getChildAt(4).performClick();
        await(() -> turned.isFinishing());
        // Sending the draft removed it from the local Drafts folder, leaving it empty.
        assertEquals(0, account.getLocalStore().getFolder(account.getDraftsFolderName()).getMessageCount());
    }
}
