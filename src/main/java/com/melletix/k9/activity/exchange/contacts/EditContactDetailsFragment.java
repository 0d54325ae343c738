/*
 * Builds the categories-and-notes tab of the contact editor. On the first populate it loads every
 * category from the database and maps the contact's own categories to positions in that list by
 * matching ids. From these it builds a multichoice field and a multiline notes field bound to the
 * contact. Later populates reuse the existing form, whether built earlier or restored, and only
 * redraw it.
 */
package com.melletix.k9.activity.exchange.contacts;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ScrollView;

import com.melletix.k9.activity.exchange.form.FormBuilder;
import com.melletix.k9.activity.exchange.form.FormMapping;
import com.melletix.k9.activity.exchange.form.IMultichoiceable;
import com.melletix.k9.mail.store.LockableDatabase.DbCallback;
import com.melletix.k9.mail.store.LockableDatabase.WrappedException;
import com.melletix.k9.mail.store.UnavailableStorageException;
import com.melletix.k9.mail.store.exchange.data.Category;
import com.melletix.k9.mail.store.exchange.database.CategoryDbManager;

import java.util.ArrayList;
import java.util.HashSet;

import pl.meldetro.securemail.R;

public class EditContactDetailsFragment extends EditContactFragment {

	@Override
	protected void populateForm(ScrollView scrollView) {
		if(form == null){
			FormBuilder builder = new FormBuilder();
			final ArrayList<IMultichoiceable> list = new ArrayList<IMultichoiceable>();
			try {
				// The callback runs inside database.execute and fills the outer list, which is
				// final so the anonymous class can capture it.
				database.execute(true, new DbCallback<Void>() {

					@Override
					public Void doDbWork(SQLiteDatabase db)
							throws WrappedException, UnavailableStorageException {
						ArrayList<Category> categories = CategoryDbManager.getAllCategories(db);
						list.addAll(categories);
						return null;
					}
				});
				// Holds positions in list, not category ids. For example, with list ids [7, 3, 9]
				// and a contact in category 9, the set becomes {2}.
				HashSet<Integer> selectedAnswers = new HashSet<Integer>();
				int choicesNumber = list.size();

				// A contact category with no matching id in the list adds nothing, and the break
				// stops at the first match.
				for(Category category : contact.getContactCategories()){
					for(int i = 0; i < choicesNumber; i++){
						if(list.get(i).getId() == (category.getId())){
							selectedAnswers.add(i);
							break;
						}
					}
				}

				form = builder.addMultichoice(FormMapping.ContactMapping.CATEGORIES, R.string.exchange_edit_contact_details_tab_categories, "",
						list, selectedAnswers)
						.addMultiline(FormMapping.ContactMapping.NOTES, R.string.exchange_edit_contact_details_tab_notes, contact.getBody())
						.buildContactForm(contact);
			} catch (UnavailableStorageException e) {
				// On storage failure form stays null and showForm is skipped, so nothing is drawn
				// and the next resume tries again.
				e.printStackTrace();
				return;
			}
		}
		showForm(scrollView);
	}
}
