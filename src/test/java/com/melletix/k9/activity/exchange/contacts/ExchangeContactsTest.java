/*
 * Robolectric tests that drive the contacts list, its editor, the address search, the contacts
 * picker and the sync service against the stub server that the ExchangeServer rule provides. Each
 * list test first seeds `eas.server` with items filed under a collection number, then builds
 * MessageListActivity and triggers a check, either through the fragment's options handler or by
 * tapping the progress view. It then waits with `await` until the list rows or `eas.has` show the
 * expected state. Editors are built from the intent the list screen last started for a result. For
 * that reason, `editor()` must follow the action that opened one, and `activity` must already be
 * set by the test.
 */
package com.melletix.k9.activity.exchange.contacts;

import static com.melletix.k9.activity.exchange.ExchangeServer.await;
import static com.melletix.k9.activity.exchange.ExchangeServer.drawer;
import static com.melletix.k9.activity.exchange.ExchangeServer.position;
import static com.melletix.k9.activity.exchange.ExchangeServer.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.melletix.k9.EmailAddressAdapter;
import com.melletix.k9.K9;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.ContactsPicker;
import com.melletix.k9.helper.ContactItem;
import com.melletix.k9.mail.exchange.contacts.account.sync.SyncService;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;
import com.melletix.k9.activity.exchange.ExchangeServer;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import pl.meldetro.securemail.R;
import pl.meldetro.stubs.eas.EasServer;

@RunWith(RobolectricTestRunner.class)
public class ExchangeContactsTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh rule with its own
     * stub server and account.
     */
    @Rule
    public ExchangeServer eas = new ExchangeServer();

    /**
     * Set by each UI test, directly or through openAndCheckContacts, before editor(),
     * typeOneLetter or draw read it. It stays null until then.
     */
    private MessageListActivity activity;

    private EditContactActivity editor() {
        // Robolectric hands each started intent out once, so call this once per editor opened. If
        // the last action started no activity for a result, there is no intent to read and the
        // test fails here.
        return Robolectric.buildActivity(EditContactActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The text field under the label the form gives it, in the editor's first tab. */
    private static EditText field(EditContactActivity editor, int label) {
        // Item 0 of the editor's tabs adapter is the first tab, and its view holds the label and
        // value rows.
        View tabView = ((EditContactFragment) editor.tabsAdapter.getItem(0)).getView();
        ArrayList<View> labels = new ArrayList<View>();
        // Collects every view whose text contains the label, in layout order. Only the first match
        // is used.
        tabView.findViewsWithText(labels, editor.getString(label), View.FIND_VIEWS_WITH_TEXT);
        // The value field is found under the same parent as its label, so each row keeps its label
        // and field together.
        return (EditText) ((View) labels.get(0).getParent()).findViewById(R.id.exchange_contact_edit_value_field);
    }

    private static void save(EditContactActivity editor) {
        // Calls the options handler directly with id 1001, the same id the tests tap as the save
        // view. No action bar has to be drawn for this.
        editor.onOptionsItemSelected(new ActionMenuItem(editor, 0, 1001, 0, 0, "save"));
    }

    /** Back, as the device's key sends it. */
    private static void back(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both the down and up events are sent because the platform handles Back only when a
        // tracked key-down is followed by key-up. A lone up event would do nothing.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Runs main-looper work posted up to one second ahead, so whatever Back started has
        // finished before the test continues.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Draws the screen, as the device does between touches. */
    private static void draw(Activity screen) {
        View window = screen.getWindow().getDecorView();
        // Draws the whole window into an off-screen bitmap of the same size. A window still at
        // zero width or height would make createBitmap throw.
        window.draw(new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888)));
        // Runs the work the draw posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static View row(ListView list, String text) {
        // Asks the adapter for a new row view at the text's position instead of the list's
        // attached child. This works even when that row is scrolled out of view.
        return list.getAdapter().getView(position(list, text), null, list);
    }

    /** Opens the list from the drawer and checks it; one letter typed in its search box leaves the row that holds it. */
    private void typeOneLetter(int name, int check, int listId, int box, String letter, String kept, String dropped) throws Exception {
        SherlockFragment fragment = (SherlockFragment) drawer(activity, name);
        // Uses the `check` id the caller passes in, so the same path serves both contacts and
        // notes.
        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, check, 0, 0, "check"));
        ListView list = (ListView) fragment.getView().findViewById(listId);
        // Waits until the row that must disappear is listed. Otherwise the next wait could pass
        // before any rows had loaded at all.
        await(() -> rows(list).contains(dropped));
        ((EditText) fragment.getView().findViewById(box)).setText(letter);
        await(() -> !rows(list).contains(dropped));
        // The kept row shows the match is by letter, not an emptied list. For example, "g" keeps a
        // note whose subject starts with a capital G, so the match ignores case.
        assertTrue(rows(list).contains(kept));
    }

    @Test
    public void serverContactIsListedAndContactsAddedEditedAndDeletedHereChangeOnTheServer() throws Exception {
        // Seeds collection 9 with one contact. The numbers are the keys its values are stored
        // under.
        eas.server.put(9, 95, "Bob", 105, "Stone", 91, "bob@example.com");
        MessageListActivity.openContactsView(K9.app, eas.account);
        // Builds the list screen from the intent openContactsView started, so it opens on contacts
        // instead of messages.
        activity = Robolectric.buildActivity(MessageListActivity.class, shadowOf(K9.app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        // On this screen the fragment registered under "messageListTag" is the contacts list.
        ContactsFragment fragment = (ContactsFragment) activity.getSupportFragmentManager().findFragmentByTag("messageListTag");
        // The check fetches the server's contacts into the list.
        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.check_contacts, 0, 0, "check"));
        ListView list = (ListView) fragment.getView().findViewById(R.id.contacts_list_view);
        await(() -> rows(list).contains("Bob Stone"));

        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.add_contact, 0, 0, "add"));
        EditContactActivity editor = editor();
        field(editor, R.string.exchange_edit_contact_profile_tab_first_name).setText("Carol");
        field(editor, R.string.exchange_edit_contact_profile_tab_last_name).setText("King");
        // Saving sends the new contact to the server. The wait below looks for the first name
        // under key 95.
        save(editor);
        await(() -> eas.has(9, 95, "Carol"));

        // Opens the seeded contact's editor from the edit button on its row.
        row(list, "Bob Stone").findViewById(R.id.contact_row_edit).performClick();
        editor = editor();
        // Only the last name changes, so the rest of the seeded contact must be sent unchanged.
        field(editor, R.string.exchange_edit_contact_profile_tab_last_name).setText("Rock");
        save(editor);
        await(() -> eas.has(9, 105, "Rock"));

        // The list does not show the contact added from the editor until it is reloaded.
        fragment.refresh();
        await(() -> rows(list).contains("Carol King"));
        row(list, "Carol King").findViewById(R.id.contact_row_delete).performClick();
        await(() -> !eas.has(9, 95, "Carol"));
        // Only the edited seeded contact is left after the added one is deleted.
        assertEquals(1, eas.server.items(9).size());
    }

    /** Opens Exchange contacts from the launcher's drawer, taps its check item, and waits for the named contact's row. */
    private ListView openAndCheckContacts(String name) throws Exception {
        // Built with no intent, so the screen opens as it does from the launcher and contacts must
        // be reached through the drawer.
        activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        SherlockFragment fragment = (SherlockFragment) drawer(activity, R.string.contacts_picker_exchange_contacts);
        // the drawer is still open over the screen: Back closes it
        back(activity);
        // the check item shows as the progress view
        draw(activity);
        // The tap goes to the progress view's real bounds, which exist only after the draw above.
        Taps.tap(activity.findViewById(R.id.actionbar_pb_linear_layuot));
        ListView list = (ListView) fragment.getView().findViewById(R.id.contacts_list_view);
        // Waits until the checked list shows the contact, then hands the list to the caller.
        await(() -> rows(list).contains(name));
        return list;
    }

    @Test
    public void editingAContactBornBefore1970KeepsItsBirthdayOnTheServer() throws Exception {
        // The value lies before 1970, so as epoch time it is negative.
        eas.server.put(9, 95, "Olga", 105, "Marsh", 72, "1965-03-10T00:00:00.000Z");
        ListView list = openAndCheckContacts("Olga Marsh");

        // a tap on the row shows its buttons
        Taps.tapText(list, "Olga Marsh");
        // Draws, runs up to a second of delayed work, and draws again. This lets the buttons shown
        // by the first tap be laid out before they are tapped.
        draw(activity);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        draw(activity);
        // getChildAt takes a child index, not an adapter position. The two are equal only while
        // the list shows from its first row, which holds for a one-row list.
        Taps.tap(list.getChildAt(position(list, "Olga Marsh")).findViewById(R.id.contact_row_edit));
        EditContactActivity editor = editor();
        field(editor, R.string.exchange_edit_contact_profile_tab_last_name).setText("Reed");
        draw(editor);
        // The save item is tapped as a view here, which needs the editor's action bar to have been
        // drawn first.
        Taps.tap(editor.findViewById(1001));
        await(() -> eas.has(9, 105, "Reed"));
        // The birthday is compared with the seeded text, so any shift when the date is read or
        // written back would fail this line.
        assertTrue(eas.has(9, 72, "1965-03-10T00:00:00.000Z"));
    }

    @Test
    public void aNameTypedInTheEditorMadeAnewOnTurningReachesTheServer() throws Exception {
        eas.server.put(9, 95, "Ivo", 105, "Lind");
        openAndCheckContacts("Ivo Lind");

        draw(activity);
        Taps.tap(activity.findViewById(R.id.add_contact));
        // Kept as a controller so the same editor can be recreated.
        ActivityController<EditContactActivity> controller = Robolectric.buildActivity(EditContactActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup();
        // the device is turned: the editor is made anew and its tabs are restored
        controller.recreate();
        EditContactActivity editor = controller.get();
        // Searches the whole recreated window instead of going through the adapter's first item as
        // field() does. The typed name must reach the restored tab that the save reads.
        ArrayList<View> labels = new ArrayList<View>();
        editor.getWindow().getDecorView().findViewsWithText(labels,
                editor.getString(R.string.exchange_edit_contact_profile_tab_first_name), View.FIND_VIEWS_WITH_TEXT);
        ((EditText) ((View) labels.get(0).getParent()).findViewById(R.id.exchange_contact_edit_value_field)).setText("Dora");
        draw(editor);
        Taps.tap(editor.findViewById(1001));
        await(() -> eas.has(9, 95, "Dora"));
    }

    @Test
    public void aContactAddedWhileTheServerIsUnreachableWaitsToBeSentAgain() throws Exception {
        eas.server.put(9, 95, "Ivo", 105, "Lind");
        openAndCheckContacts("Ivo Lind");
        // Stopped after the first check, so the contact added next cannot be delivered.
        eas.server.stop();

        draw(activity);
        Taps.tap(activity.findViewById(R.id.add_contact));
        EditContactActivity editor = editor();
        field(editor, R.string.exchange_edit_contact_profile_tab_first_name).setText("Dora");
        draw(editor);
        Taps.tap(editor.findViewById(1001));
        // the contact is sent, and fails, while the server is down
        Thread.sleep(3000);

        // the server is back, as it was; the next check sends the contact
        eas.server = new EasServer(eas.server.getPort(), "ann", "secret", false);
        eas.server.put(9, 95, "Ivo", 105, "Lind");
        eas.server.start();
        draw(activity);
        // The next check must send the contact that is still waiting.
        Taps.tap(activity.findViewById(R.id.actionbar_pb_linear_layuot));
        await(() -> eas.has(9, 95, "Dora"));
    }

    @Test
    public void addressListSearchFindsAServerContact() throws Exception {
        eas.server.put(9, 95, "Dana", 105, "Frost", 91, "dana@example.com");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The query runs synchronously on the test thread. "fros" is a lowercase prefix of the
        // seeded last name, so the search also looks at names, not only addresses.
        Cursor found = new EmailAddressAdapter(host, eas.account).runQueryOnBackgroundThread("fros");
        ArrayList<String> emails = new ArrayList<String>();
        while (found.moveToNext()) {
            emails.add(found.getString(found.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
        }
        // Exactly one address is found, and it belongs to the seeded contact.
        assertEquals(Arrays.asList("dana@example.com"), emails);
    }

    @Test
    public void pickerOffersTheExchangeContactsAndReturnsThePickedOne() throws Exception {
        Contact stored = new Contact();
        stored.setFirstName("Erin");
        stored.setEmail1Address("erin@example.com");
        // Written straight into the account's local contacts database, so the picker needs no
        // server check to find it.
        ContactsDbManager.saveContact(eas.account.getLocalContactsStore().getDatabase(), stored);
        ActivityController<ContactsPicker> controller = Robolectric.buildActivity(ContactsPicker.class).setup();
        ContactsPicker picker = controller.get();
        // Waits until the picker holds three fragments, one per page.
        await(() -> picker.getSupportFragmentManager().getFragments().size() == 3);
        // Back in the foreground the picker reloads, now into the pages it has.
        controller.pause().resume();
        // The third fragment is taken as the contacts page of this account.
        ContactsPicker.ContactsListFragment exchange = (ContactsPicker.ContactsListFragment) picker.getSupportFragmentManager()
                .getFragments().get(2);
        ListView list = (ListView) exchange.getView().findViewById(R.id.message_compose_contacts_picker_list);
        await(() -> rows(list).contains("erin@example.com"));

        // Selects the row as a user tap would.
        exchange.onItemClick(list, null, position(list, "erin@example.com"), 0);
        // Done puts the selection into the picker's result intent.
        picker.onOptionsItemSelected(new ActionMenuItem(picker, 0, R.id.menu_done, 0, 0, "done"));
        List<ContactItem> picked = (List<ContactItem>) shadowOf(picker).getResultIntent()
                .getSerializableExtra(ContactsPicker.EXTRA_SELECTED_CONTACTS);
        assertEquals(1, picked.size());
        assertEquals("erin@example.com", picked.get(0).email);
    }

    @Test
    public void contactsSyncServiceIsTheDevicesContactsSyncAdapter() {
        List<ResolveInfo> services = K9.app.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(K9.app.getPackageName()), PackageManager.GET_META_DATA);
        // The app's manifest must declare SyncService as the first service answering the sync
        // adapter action.
        assertEquals(SyncService.class.getName(), services.get(0).serviceInfo.name);
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        // A sync adapter service must return a binder, so null here means the system could not
        // bind it.
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
    }

    @Test
    public void oneLetterTypedInTheSearchBoxFiltersContactsAndNotes() throws Exception {
        eas.server.put(9, 95, "Ivo", 105, "Lind");
        eas.server.put(9, 95, "Una", 105, "Berg");
        // Collection 10 holds notes. These two give the notes box something to keep and something
        // to drop.
        eas.server.put(10, 1477, "Groceries", 1479, "20261201T100000Z", 1099, "milk");
        eas.server.put(10, 1477, "Trip", 1479, "20261201T100000Z", 1099, "passport");
        activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // "U" keeps the contact with a U in its first name and drops the one with none.
        typeOneLetter(R.string.contacts_picker_exchange_contacts, R.id.check_contacts, R.id.contacts_list_view,
                R.id.contact_list_view_filter, "U", "Una Berg", "Ivo Lind");
        typeOneLetter(R.string.tile_name_notes, R.id.check_notes, R.id.notes_list_view, R.id.note_list_view_filter, "g", "Groceries", "Trip");
    }
}

