package com.melletix.k9.activity.exchange.notes;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.commonsware.cwac.richedit.RichEditText;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.form.FormFieldMultichoice;
import com.melletix.k9.activity.exchange.form.IMultichoiceable;
import com.melletix.k9.activity.exchange.form.MultichoiceDialogActivity;
import com.melletix.k9.activity.misc.HTMLTextFormattingPanel;
import com.melletix.k9.helper.HtmlConverter;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.melletix.k9.mail.store.exchange.database.CategoryDbManager;
import com.melletix.k9.mail.store.exchange.database.NotesDbManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import pl.meldetro.securemail.R;
import pl.meldetro.securemail.utils.DialogBuilder;
import pl.meldetro.securephone.activity.base.MESherlockFragmentActivity;

/** Activity used to create new and edit existing notes. */
public class EditNoteActivity extends MESherlockFragmentActivity implements View.OnFocusChangeListener {
	/** For storing note's id to make it possible of just opening same note. */
	private static final String EXTRA_NOTE = "note";

	/** The Id for the menu item which stores the note to the database. */
	private static final int CREATE_OR_SAVE_NOTE_MENU_ITEM_ID = 1001;
	/** The Id for the menu item which removes the note from database and synchronizes with the Notes folder. */
	private static final int DELETE_NOTE_MENU_ITEM_ID = CREATE_OR_SAVE_NOTE_MENU_ITEM_ID + 1;

	/** The note which was provided as a starting argument. */
	private Note note;
	/**
	 * The host fragment; the subject, body and categories views are looked up through its view.
	 */
	private android.support.v4.app.Fragment editFragment;

	private EditText subjectView;
	private RichEditText bodyView;
	private EditText categoriesView;
	/**
	 * Subject and body as loaded, with null turned into "". hasUnsavedChanges compares against
	 * these to decide whether back asks before discarding.
	 */
	private String originalSubject;
	private String originalBody;

	/** The current identity. */
	private Account account;

	/**
	 * Holds every category plus the indexes of the selected ones. The indexes are positions in the
	 * category list built in onCreate, so that list's order must not change afterwards.
	 */
	FormFieldMultichoice categoriesField;

	/** The actionBar. */
	protected ActionBar actionBar;

	/** Starts the activity with the specified note and account.
	 * @param fragment The fragment which will receive 'onActivityResult' call back when edit is finished.
	 * @param identity The identity which the activity will start in.
	 * @param note The note to take details from.
	 */
	public static void start(android.support.v4.app.Fragment fragment, String identity, Note note) {
		launchEditor(fragment, identity, note);
	}

	/** Starts the activity for a new note in the specified account.
	 * @param fragment The fragment which will receive 'onActivityResult' call back when edit is finished.
	 * @param identity The identity which the activity will start in.
	 */
	public static void start(android.support.v4.app.Fragment fragment, String identity) {
		launchEditor(fragment, identity, null);
	}

	/** Starts the activity with the specified note and account.
	 * @param fragment The fragment which will receive 'onActivityResult' call back when edit is finished.
	 * @param identity The identity which the activity will start in.
	 * @param note The note to take details from, or null for a new note.
	 */
	private static void launchEditor(final android.support.v4.app.Fragment fragment, final String identity, final Note note) {
		final Intent editNoteIntent = new Intent(fragment.getActivity(), EditNoteActivity.class);
		editNoteIntent.putExtra("account", identity);
		if (note != null) {
			// Only the id is passed, and onCreate reloads the note from the database. With no
			// extra, the editor opens a new note.
			editNoteIntent.putExtra(EXTRA_NOTE, note.getNoteId());
		}
		// The calling fragment sees this request code in its onActivityResult.
		fragment.startActivityForResult(editNoteIntent, 10002);
	}

	/** Creates the activity. */
	public EditNoteActivity() throws UnavailableStorageException, MessagingException {
		super();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(final Bundle savedState) {
		Intent intent = this.getIntent();
		String identityUuid = intent.getStringExtra("account");
		// Intent extras take precedence, and saved state only fills in a value the intent lacks.
		if (savedState != null && identityUuid == null) {
			identityUuid = savedState.getString("account");
		}
		account = Preferences.getInstance(EditNoteActivity.this).getAccount(identityUuid);
		// An unknown or missing account uuid falls back to the default account.
		if (account == null) {
			account = Preferences.getInstance(EditNoteActivity.this).getDefaultAccount();
		}

		// -1 means no stored note. saveNote and onCreateOptionsMenu use the same value to tell a
		// note not yet saved.
		long noteId = intent.getLongExtra(EXTRA_NOTE, -1);

		if (savedState != null && noteId == -1) {
			noteId = savedState.getLong(EXTRA_NOTE, -1);
		}

		if (noteId != -1) {
			try {
				note = NotesDbManager.getNoteById(account.getLocalStore().getDatabase(), noteId);
			} catch (final UnavailableStorageException e) {
				e.printStackTrace();
			} catch (final MessagingException e) {
				e.printStackTrace();
			}
			if (note == null) {
				super.onCreate(savedState);
				finish();
				return;
			}
		} else {
			note = new Note();
		}

		originalSubject = note.getSubject() != null ? note.getSubject() : "";
		originalBody = note.getBody() != null ? note.getBody() : "";

		final ArrayList<IMultichoiceable> list = new ArrayList<IMultichoiceable>();
		try {
			// All categories are loaded before the form field is built. If storage is unavailable
			// the list holds only the note's own categories, so they stay selected.
			account.getLocalNotesStore().getDatabase().execute(true, new DbCallback<Void>() {
				public Void doDbWork(final SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
					loadCategories(db);
					return null;
				}

				public void loadCategories(final SQLiteDatabase db) throws WrappedException, UnavailableStorageException {
					final ArrayList<Category> categories = CategoryDbManager.getAllCategories(db);
					list.addAll(categories);
				}

			});
		} catch (UnavailableStorageException e) {
			list.addAll(note.getNoteCategories());
		}

		HashSet<Integer> selected = new HashSet<Integer>();

		// mark the note's categories as selected by their index in the list of all categories
		int size = list.size();
		// Maps each of the note's category ids to its position in the list. A category not found
		// in the list stays unselected. Example: list ids [5,9,12] and note categories {12,5} give
		// selected {2,0}.
		for (Category c : note.getNoteCategories()) {
			for (int i = 0; i < size; ++i) {
				if (list.get(i).getId() == c.getId()) {
					selected.add(i);
					break;
				}
			}
		}

		categoriesField = new FormFieldMultichoice(0, R.string.exchange_task_details_tab_categories, null, getString(R.string.exchange_note_edit_categories_none), list, selected);

		super.onCreate(savedState);

		setContentView(R.layout.exchange_note_edit_activity);
		actionBar = getSupportActionBar();

		editFragment = (android.support.v4.app.Fragment)getSupportFragmentManager().findFragmentById(R.id.edit_note_fragment);

		// getView() of the layout fragment must be non-null here, or these lookups fail.
		bodyView = (RichEditText)(RichEditText)editFragment.getView().findViewById(R.id.exchange_note_edit_body);
		// Focus changes on the subject and body swap the formatting panel; see onFocusChange.
		bodyView.setOnFocusChangeListener(this);
		subjectView = (EditText)(EditText)editFragment.getView().findViewById(R.id.exchange_note_edit_subject);
		subjectView.setOnFocusChangeListener(this);

		categoriesView = (EditText) editFragment.getView().findViewById(R.id.exchange_note_edit_categories);
		// The categories field takes no typing and no touch focus, so a tap only runs the click
		// listener that opens the chooser.
		categoriesView.setKeyListener(null);
		categoriesView.setFocusableInTouchMode(false);

		categoriesView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final Intent multichoiceDialogActivityIntent = new Intent(EditNoteActivity.this, MultichoiceDialogActivity.class);
				// The whole field goes to the chooser. It comes back under the same "formfield"
				// key with request code 1001 and is handled in onActivityResult.
				multichoiceDialogActivityIntent.putExtra("formfield", categoriesField);
				startActivityForResult(multichoiceDialogActivityIntent, 1001);
			}
		});
	}

	/** Saves the {@link #note} to database. */
	protected void saveNote() throws UnavailableStorageException, MessagingException {
		final String subject = subjectView.getText().toString();
		note.setSubject(subject);
		// The body is stored as HTML converted from the rich text spans.
		final String body = HtmlConverter.toHtml(bodyView.getText());
		note.setBody(body);

		note.setLastModifiedDate(new Date());

		// Selected indexes are turned back into Category objects from the same list built in
		// onCreate.
		final HashSet<Integer> selected = categoriesField.getSelectedAnswers();
		final ArrayList<Category> selectedObjects = new ArrayList<Category>();
		for (Integer i : selected) {
			selectedObjects.add((Category)categoriesField.getAnswers().get(i));
		}

		note.getNoteCategories().clear();
		note.getNoteCategories().addAll(selectedObjects);

		// A note counts as new while its id is -1. This is read before the local save and decides
		// between add and update on the notes controller.
		final boolean newNote = (note.getNoteId() == -1);
		if (newNote) {
			// A new note gets the remote name of the account's notes folder as its folder id.
			note.setFolderId(account.getLocalNotesStore().getFolder(account.getNotesFolderName()).getRemoteName());
		}
		// The local database is written before the notes controller. If the controller call throws, the
		// local change stays and the activity remains open.
		NotesDbManager.saveNote(account.getLocalStore().getDatabase(), note, true);
		if (newNote) {
			K9.app.getNotesController(account).addNote(note);
		} else {
			K9.app.getNotesController(account).editNote(note);
		}
	}

	/** Removes the note from database and from the Notes folder. */
	protected void deleteNote() throws UnavailableStorageException, MessagingException {
		// Same order as saving: local delete first, then the notes controller.
		NotesDbManager.deleteNote(account.getLocalStore().getDatabase(), note, true);
		K9.app.getNotesController(account).deleteNote(note);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuItem saveMenuItem = menu.add(Menu.NONE, CREATE_OR_SAVE_NOTE_MENU_ITEM_ID, Menu.NONE, R.string.exchange_contact_edit_save);
		saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		saveMenuItem.setIcon(R.drawable.ic_menu_save);
		// Delete is offered only for a note that is already stored.
		if (note.getNoteId() != -1) {
			MenuItem deleteMenuItem = menu.add(Menu.NONE, DELETE_NOTE_MENU_ITEM_ID, Menu.NONE, R.string.exchange_note_edit_delete);
			deleteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			deleteMenuItem.setIcon(R.drawable.ic_folder_trash);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean actionProcessed = true;
		switch(item.getItemId()) {
			case CREATE_OR_SAVE_NOTE_MENU_ITEM_ID:
				try {
					saveNote();
					// RESULT_OK and finish happen only when saving completes. On an exception the
					// editor stays open with the edits.
					setResult(Activity.RESULT_OK);
					this.finish();
				} catch (final UnavailableStorageException e) {
					e.printStackTrace();
				} catch (final MessagingException e) {
					e.printStackTrace();
				}
				break;
			case DELETE_NOTE_MENU_ITEM_ID:
				try {
					deleteNote();
					setResult(Activity.RESULT_OK);
					this.finish();
				} catch (final UnavailableStorageException e) {
					e.printStackTrace();
				} catch (final MessagingException e) {
					e.printStackTrace();
				}
				break;
			default:
				actionProcessed = super.onOptionsItemSelected(item);
				break;
		}
		return actionProcessed;
	}

	@Override
	public void onBackPressed() {
		// if the note has changed during editing, show a discard dialog
		if (hasUnsavedChanges()) {
			DialogBuilder builder = createDiscardDialog();

			// "Yes" leaves with RESULT_CANCELED. "No" only closes the dialog and keeps the editor
			// open.
			builder.setPositiveButton(R.string.exchange_edit_discard_changes_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					setResult(Activity.RESULT_CANCELED);
					EditNoteActivity.super.onBackPressed();
				}
			}).setNegativeButton(R.string.exchange_edit_discard_changes_no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.create().show();

		} else {
			setResult(Activity.RESULT_CANCELED);
			super.onBackPressed();
		}
	}

	/**
	 * @return whether the subject or the body differ from the values the note was opened with
	 */
	private boolean hasUnsavedChanges() {
		// Only the subject and body are checked, so changing categories alone never triggers the
		// discard dialog.
		final boolean subjectChanged = !((EditText) editFragment.getView().findViewById(R.id.exchange_note_edit_subject)).getText().toString().equals(originalSubject);
		final boolean bodyChanged = !HtmlConverter.toHtml(((EditText) editFragment.getView().findViewById(R.id.exchange_note_edit_body)).getText()).equals(originalBody);
		
		return subjectChanged || bodyChanged;
	}

	public DialogBuilder createDiscardDialog() {
		return DialogBuilder.newBuilder(this)
				.setTitleTextResource(R.string.exchange_edit_discard_changes_title)
				.setMessageTextResource(R.string.exchange_edit_discard_changes);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("account", account.getUuid());
		// Only the id is kept, and onCreate reloads the note from it when the intent carries none.
		if (note != null) {
			outState.putLong(EXTRA_NOTE, note.getNoteId());
		}
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// hasFocus is not consulted, so the panel depends only on which view reported the change,
		// whether it gained or lost focus.
		if (v != null && v.equals(bodyView)) {
			getSupportFragmentManager().beginTransaction().replace(R.id.exchange_note_edit_main_layout, HTMLTextFormattingPanel.newInstance(v.getId(), false)).commit();
		} else {
			getSupportFragmentManager().beginTransaction().replace(R.id.exchange_note_edit_main_layout, HTMLTextFormattingPanel.newInstance(-1, true)).commit();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 matches the request code used to open the category chooser in onCreate.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
			final Bundle extras = data.getExtras();
			if (extras != null) {
				final FormFieldMultichoice ff = (FormFieldMultichoice)extras.getSerializable("formfield");
				// Rebuilds a flag array from the returned indexes, so each index must be below the
				// number of answers. Example: 4 categories with {0,2} selected give
				// [true,false,true,false].
				final boolean checkedItems[] = new boolean[ff.getAnswers().size()];
				for (int i = 0; i < checkedItems.length; ++i) {
					checkedItems[i] = false;
				}
				for (int i : ff.getSelectedAnswers()) {
					checkedItems[i] = true;
				}

				categoriesField.setSelectedAnswers(checkedItems);
				if (categoriesField.getSelectedAnswers().isEmpty()) {
					categoriesView.setText(getString(R.string.exchange_note_edit_categories_none));
				} else {
					final StringBuilder str = new StringBuilder();
					for (int i : categoriesField.getSelectedAnswers()) {
						// Every name is followed by ';', e.g. "Work;Home;".
						str.append(((Category)(categoriesField.getAnswers().get(i))).getName()).append(";");
					}
					categoriesView.setText(str.toString());
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
