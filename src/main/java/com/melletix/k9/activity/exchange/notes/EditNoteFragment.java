/*
 * Loads one note for the hosting activity and shows it in the edit form. onCreate reads the
 * "account" uuid and "note" id from the activity's intent extras and loads the note. onCreateView
 * then fills the subject, the body (stored HTML shown as styled text) and the categories from that
 * note. If loading fails, a toast shows the error and the fields keep their layout defaults.
 * onActivityResult copies the choices from a returned multichoice field into the field of form
 * that has the same mapping.
 */
package com.melletix.k9.activity.exchange.notes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.Account;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.form.Form;
import com.melletix.k9.activity.exchange.form.FormField;
import com.melletix.k9.activity.exchange.form.FormFieldMultichoice;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.melletix.k9.mail.store.exchange.database.NotesDbManager;

import pl.meldetro.securemail.R;

/** This is the fragment shown when user attempts to create
 *  a new note or edit an existing one. */
public class EditNoteFragment extends SherlockFragment {
	/** The note which was provided as a starting argument. */
	protected Note note;

	protected Account account;

	protected Form form;
	
	private EditText subjectView;
	private EditText bodyView;
	private EditText categoriesView;
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		final Bundle args = getActivity().getIntent().getExtras();
	
		final String identityUuid = args.getString("account");
		// Bundle.getLong yields 0 when the "note" extra is absent.
		final long noteId = args.getLong("note");
		
		account = Preferences.getInstance(getActivity()).getAccount(identityUuid);
		
		try {
			// On either exception note stays null, and onCreateView then leaves every field
			// unfilled.
			note = NotesDbManager.getNoteById(account.getLocalStore().getDatabase(), noteId);
		} catch (final UnavailableStorageException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		} catch (final MessagingException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
		
		super.onCreate(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.exchange_note_edit, null);
		
		subjectView = (EditText)view.findViewById(R.id.exchange_note_edit_subject);
		categoriesView = (EditText)view.findViewById(R.id.exchange_note_edit_categories);
		bodyView = (EditText)view.findViewById(R.id.exchange_note_edit_body);
		
		// Without a loaded note the inflated views are returned as the layout defines them.
		if (note != null) {
			subjectView.setText(note.getSubject() != null ? note.getSubject() : "");
			// The body is stored as HTML; fromHtml turns it into styled text for display, and a
			// null body shows as empty.
			final CharSequence bodyTxt =
					Html.fromHtml(note.getBody() != null ? note.getBody() : "");
			bodyView.setText(bodyTxt);

			final StringBuilder categoriesTxt = new StringBuilder();
			for (Category c : note.getNoteCategories()) {
				categoriesTxt.append(c.getName()).append(";");
			}
			
			// Each name was followed by ";", so the last one is dropped: categories "Work" and
			// "Home" give "Work;Home". With no categories the "none" string is shown instead.
			if (categoriesTxt.length() > 0) {
				categoriesTxt.deleteCharAt(categoriesTxt.length() - 1);
				categoriesView.setText(categoriesTxt.toString());
			} else {
				categoriesView.setText(getString(R.string.exchange_note_edit_categories_none));
			}
		}
		
		return view;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Request code 1001 and the "formfield" extra match what the activity uses to start the
		// multichoice dialog.
		if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null) {
			final Bundle extras = data.getExtras();
			if (extras != null) {
				FormFieldMultichoice ff = (FormFieldMultichoice)extras.getSerializable("formfield");
				// Turns the set of selected indexes into one flag per answer: 4 answers with {1,
				// 3} selected give [false, true, false, true].
				boolean checkedItems[] = new boolean[ff.getAnswers().size()];
				for (int i = 0; i < checkedItems.length; ++i) {
					checkedItems[i] = false;
				}
				for (int i : ff.getSelectedAnswers()) {
					checkedItems[i] = true;
				}
				// The field to update is found by comparing mappings, and every field with an
				// equal mapping receives the same flags.
				for (FormField f : form.getFields()) {
					if (f.getMapping() == ff.getMapping()) {
						((FormFieldMultichoice)f).setSelectedAnswers(checkedItems);
					}
				}
				MLog.debug("", "");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
