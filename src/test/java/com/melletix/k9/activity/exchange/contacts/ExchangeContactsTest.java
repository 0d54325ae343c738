package com.melletix.k9.activity.exchange.contacts;

import static com.melletix.k9.activity.exchange.ExchangeServer.await;
import static com.melletix.k9.activity.exchange.ExchangeServer.position;
import static com.melletix.k9.activity.exchange.ExchangeServer.rows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.melletix.k9.K9;
import com.melletix.k9.activity.exchange.ExchangeServer;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import pl.meldetro.securemail.R;

@RunWith(RobolectricTestRunner.class)
public class ExchangeContactsTest {

    @Rule
    public ExchangeServer eas = new ExchangeServer();

    private MessageListActivity activity;

    private EditContactActivity editor() {
        return Robolectric.buildActivity(EditContactActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    /** The text field under the label the form gives it, in the editor's first tab. */
    private static EditText field(EditContactActivity editor, int label) {
        View tabView = ((EditContactFragment) editor.tabsAdapter.getItem(0)).getView();
        ArrayList<View> labels = new ArrayList<View>();
        tabView.findViewsWithText(labels, editor.getString(label), View.FIND_VIEWS_WITH_TEXT);
        return (EditText) ((View) labels.get(0).getParent()).findViewById(R.id.exchange_contact_edit_value_field);
    }

    private static void save(EditContactActivity editor) {
        editor.onOptionsItemSelected(new ActionMenuItem(editor, 0, 1001, 0, 0, "save"));
    }

    private static View row(ListView list, String text) {
        return list.getAdapter().getView(position(list, text), null, list);
    }

    @Test
    public void serverContactIsListedAndContactsAddedEditedAndDeletedHereChangeOnTheServer() throws Exception {
        eas.server.put(9, 95, "Bob", 105, "Stone", 91, "bob@example.com");
        MessageListActivity.startUnreadSearch(K9.app, eas.account);
        activity = Robolectric.buildActivity(MessageListActivity.class, shadowOf(K9.app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        ContactsFragment fragment = (ContactsFragment) activity.getSupportFragmentManager().findFragmentByTag("messageListTag");
        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.check_contacts, 0, 0, "check"));
        ListView list = (ListView) fragment.getView().findViewById(R.id.contacts_list_view);
        await(() -> rows(list).contains("Bob Stone"));

        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.add_contact, 0, 0, "add"));
        EditContactActivity editor = editor();
        field(editor, R.string.exchange_edit_contact_profile_tab_first_name).setText("Carol");
        field(editor, R.string.exchange_edit_contact_profile_tab_last_name).setText("King");
        save(editor);
        await(() -> eas.has(9, 95, "Carol"));

        row(list, "Bob Stone").findViewById(R.id.contact_row_edit).performClick();
        editor = editor();
        field(editor, R.string.exchange_edit_contact_profile_tab_last_name).setText("Rock");
        save(editor);
        await(() -> eas.has(9, 105, "Rock"));

        fragment.refresh();
        await(() -> rows(list).contains("Carol King"));
        row(list, "Carol King").findViewById(R.id.contact_row_delete).performClick();
        await(() -> !eas.has(9, 95, "Carol"));
        assertEquals(1, eas.server.items(9).size());
    }
}
