/*
 * Robolectric tests for the notes list, its editor and the category chooser, run against the
 * rule's stub server with notes filed under collection 10. openNotes must run first: it sets
 * `activity`, `fragment` and `list`, which the other helpers and assertions read. Each change is
 * made through the editor's options ids and is then checked on the server with `eas.has`.
 */
package com.melletix.k9.activity.exchange.notes;

import static com.melletix.k9.activity.exchange.ExchangeServer.await;
import static com.melletix.k9.activity.exchange.ExchangeServer.position;
import static com.melletix.k9.activity.exchange.ExchangeServer.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.melletix.k9.K9;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.exchange.ExchangeServer;
import com.melletix.k9.activity.exchange.form.MultichoiceDialogActivity;
import com.melletix.k9.activity.messagelist.MessageListActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pl.meldetro.securemail.R;

@RunWith(RobolectricTestRunner.class)
public class ExchangeNotesTest {

    /**
     * The rule gives each test a fresh stub server and account.
     */
    @Rule
    public ExchangeServer eas = new ExchangeServer();

    private MessageListActivity activity;
    private NotesFragment fragment;
    private ListView list;

    /** Opens the notes and checks them on the server. */
    private void openNotes() {
        MessageListActivity.openNotesView(K9.app, eas.account);
        // Builds the list screen from the intent openNotesView started, so it opens on notes.
        activity = Robolectric.buildActivity(MessageListActivity.class, shadowOf(K9.app).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        fragment = (NotesFragment) activity.getSupportFragmentManager().findFragmentByTag("messageListTag");
        // Asks the server for its notes. Tests still wait for rows before using `list`.
        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.check_notes, 0, 0, "check"));
        list = (ListView) fragment.getView().findViewById(R.id.notes_list_view);
    }

    /**
     * Each call takes the next intent the list started for a result, so call it once per opened
     * editor.
     */
    private EditNoteActivity editor() {
        return Robolectric.buildActivity(EditNoteActivity.class,
                shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
    }

    private static EditText subject(EditNoteActivity editor) {
        // The subject is edited through its own view id, unlike the contact form's label rows.
        return (EditText) editor.findViewById(R.id.exchange_note_edit_subject);
    }

    @Test
    public void serverNoteIsListedAndNotesAddedEditedAndDeletedHereChangeOnTheServer() throws Exception {
        eas.server.put(10, 1477, "Groceries", 1479, "20261201T100000Z", 1099, "milk");
        openNotes();
        await(() -> rows(list).contains("Groceries"));

        fragment.onOptionsItemSelected(new ActionMenuItem(activity, 0, R.id.add_note, 0, 0, "add"));
        EditNoteActivity editor = editor();
        subject(editor).setText("Trip");
        ((EditText) editor.findViewById(R.id.exchange_note_edit_body)).setText("passport");
        // Id 1001 is the item the editor saves on.
        editor.onOptionsItemSelected(new ActionMenuItem(editor, 0, 1001, 0, 0, "save"));
        await(() -> eas.has(10, 1477, "Trip"));

        // The editor built here never returns its result to the fragment, so the result is
        // delivered by hand to make the list reload and show the new note.
        fragment.onActivityResult(10002, Activity.RESULT_OK, null);
        await(() -> rows(list).contains("Trip"));
        // A click on a row opens that note in the editor.
        fragment.onItemClick(list, null, position(list, "Groceries"), 0);
        editor = editor();
        subject(editor).setText("Shopping");
        editor.onOptionsItemSelected(new ActionMenuItem(editor, 0, 1001, 0, 0, "save"));
        await(() -> eas.has(10, 1477, "Shopping"));

        fragment.onItemClick(list, null, position(list, "Trip"), 0);
        editor = editor();
        // Id 1002, titled "delete", removes the note that is open.
        editor.onOptionsItemSelected(new ActionMenuItem(editor, 0, 1002, 0, 0, "delete"));
        await(() -> !eas.has(10, 1477, "Trip"));
        // Only the renamed seeded note is left.
        assertEquals(1, eas.server.items(10).size());
    }

    @Test
    public void aSyncedNotesCategoryIsOfferedInTheEditor() throws Exception {
        // The nested array gives the value under key 1480 a child value, which should appear as
        // the note's category.
        eas.server.put(10, 1477, "Packing", 1479, "20261201T100000Z", 1480, new Object[] {1481, "Travel"});
        openNotes();
        await(() -> rows(list).contains("Packing"));

        Taps.tapText(list, "Packing");
        EditNoteActivity editor = editor();
        // The categories view starts the chooser for a result, and the chooser is built from that
        // intent.
        Taps.tap(editor.findViewById(R.id.exchange_note_edit_categories));
        MultichoiceDialogActivity chooser = Robolectric.buildActivity(MultichoiceDialogActivity.class,
                shadowOf(editor).getNextStartedActivityForResult().intent).setup().get();
        assertTrue(rows((ListView) chooser.findViewById(R.id.exchange_form_multichoice_list_view)).contains("Travel"));
    }
}
