/*
 * Supplies the Exchange contacts list as groups, each shown as a header row followed by its
 * contact rows; there is one group with one separator header. setContacts converts store contacts,
 * keeps them in contactGroups as the unfiltered source and rebuilds elementGroups, the rows
 * actually shown. The Filter searches contactGroups and rebuilds rows from the matches.
 * getElementAt maps a list position to a header or row, and getCount, getItemViewType and getView
 * all rely on it. Expanded rows are remembered by contact id in selectedIds, so expansion survives
 * each rebuild.
 */
package com.melletix.k9.mail.exchange.contacts;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import com.melletix.k9.Account;
import com.melletix.k9.activity.exchange.contacts.ContactsFragment;
import com.melletix.k9.activity.exchange.contacts.EditContactActivity;
import com.melletix.k9.mail.exchange.contacts.row.ContactListElementType;
import com.melletix.k9.mail.exchange.contacts.row.ExchangeContactElement;
import com.melletix.k9.mail.exchange.contacts.row.ExchangeContactElement.IOnExpandChangeListener;
import com.melletix.k9.mail.exchange.contacts.row.IContactListElement;
import com.melletix.k9.mail.exchange.contacts.row.SeparatorElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import pl.meldetro.securemail.R;

public class ContactsAdapter extends ArrayAdapter implements Filterable, IOnExpandChangeListener {
	final List<Contact>[] contactGroups = (List<Contact>[]) (new List<?>[1]);
	/**
	 * Ids of contacts whose rows are expanded; a set, so repeated toggles on the same contact
	 * never duplicate an entry.
	 */
	private Set<Long> selectedIds = new TreeSet<Long>();
	private Activity activity;
	Account account;
	private int viewMode;
	private EditText searchBox;
	private IContactListElement[] headerElements;
	private List<IContactListElement>[] elementGroups;
	private Action addAction;
	private ContactsFragment fragment;
	
	public ContactsAdapter(Activity activity, int viewMode, EditText searchBox, final Account account, final ContactsFragment fragment) {
		// No layout resource is given because every view comes from the element's own getView.
		super(activity, -1);
		
		this.activity = activity;
		this.account = account;
		this.viewMode = viewMode;
		this.searchBox = searchBox;
		
		headerElements = new IContactListElement[1];
		// One row list per header, each starting empty so getCount is 0 and no header shows until
		// contacts arrive.
		elementGroups = (List<IContactListElement>[]) (new List<?>[headerElements.length]);
		for(int i = 0; i < elementGroups.length; ++i)
			elementGroups[i] = new ArrayList<IContactListElement>();
		
		addAction = new Action(this.activity.getString(R.string.exchange_contact_add_new), R.drawable.cert_manager_item_invite, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditContactActivity.start(fragment, account.getUuid());
			}
		});
		headerElements[0] = new SeparatorElement(LayoutInflater.from(this.activity),
				this.activity.getString(R.string.exchange_contact_section_name));
		
		this.fragment = fragment;
	}
	
	/**
	 * Rebuilds group 0 only. It restores each row's expansion from selectedIds and registers this
	 * adapter so later toggles are recorded.
	 */
	final void buildElementLists(List<Contact> groupContacts) {	
		List<IContactListElement> elementGroup = new ArrayList<IContactListElement>(groupContacts.size());
		for(Contact c: groupContacts) {
			ExchangeContactElement e = new ExchangeContactElement(LayoutInflater.from(this.activity),
					c, viewMode, fragment);
			e.setExpanded(selectedIds.contains(c.getId()));
			e.setOnExpandChangeListener(this);
			elementGroup.add(e);
		}
		elementGroups[0] = elementGroup;
	}
	
	/**
	 * A non-empty group occupies size + 1 positions, the header then its rows; empty groups occupy
	 * none. With 3 contacts, position 0 is the header and 1 to 3 return rows 0 to 2. Any position
	 * past the last group throws.
	 */
	public IContactListElement getElementAt(int position) {
		for(int i = 0; i < elementGroups.length; ++i) {
			List<IContactListElement> group = elementGroups[i];
			if(!group.isEmpty()) {
				if(position == 0)
					return headerElements[i];
				else if(position > group.size())
					position -= group.size() + 1;
				else
					return group.get(position - 1);
			}
		}
		
		throw new IllegalStateException("item not found");
	}
	
	@Override
	public Object getItem(int position) {
		return getElementAt(position);
	}

	@Override
	public int getViewTypeCount() {
		// One view type per element type, so recycled views are only handed to elements of the
		// same kind.
		return ContactListElementType.values().length;
	}
	
	@Override
	public int getItemViewType(int position) {
		return getElementAt(position).getType();
	}
	
	@Override
	public int getCount() {
		int count = 0;
		for(int i = 0; i < elementGroups.length; ++i) {
			List<IContactListElement> elementGroup = elementGroups[i];
			if(!elementGroup.isEmpty())
				count += elementGroup.size() + 1;
		}
		
		return count;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getElementAt(position).getView(convertView);
	}
	
	@Override
	public Filter getFilter() {
		return new Filter() {
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Null results leave the current rows untouched; otherwise only group 0 of the
				// results is rebuilt and the list is refreshed.
				List<Contact>[] contacts = (List<Contact>[]) results.values;
				if(contacts != null) {
					buildElementLists(contacts[0]);
					ContactsAdapter.this.notifyDataSetChanged();
				}
			}
			
			@SuppressWarnings("unchecked")
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				List<Contact>[] filteredGroups = (List<Contact>[]) (new List<?>[contactGroups.length]);
				// Matching is a case-insensitive substring test, so an empty query keeps every
				// contact with a non-null address or name.
				String query = constraint.toString().toLowerCase();
				for(int i = 0; i < contactGroups.length; ++i) {
					List<Contact> filteredContacts = new ArrayList<Contact>();
					for(int j = 0; j < contactGroups[i].size(); ++j) {
						String emailAddress = contactGroups[i].get(j).getEmailAddress();
						String email1Address = contactGroups[i].get(j).getEmail1Address();
						String email2Address = contactGroups[i].get(j).getEmail2Address();
						String email3Address = contactGroups[i].get(j).getEmail3Address();
						String displayName = contactGroups[i].get(j).getDisplayName();

						// The main address is tried first, then addresses 1 to 3, and the display
						// name only when no address matched; each contact is added at most once.
						boolean emailMatches = emailAddress != null && emailAddress.toLowerCase().contains(query);

						if (!emailMatches && email1Address != null) {
							emailMatches = email1Address.toLowerCase().contains(query);
						}

						if (!emailMatches && email2Address != null) {
							emailMatches = email2Address.toLowerCase().contains(query);
						}

						if (!emailMatches && email3Address != null) {
							emailMatches = email3Address.toLowerCase().contains(query);
						}

						boolean displayNameMatches = !emailMatches && displayName != null && displayName.toLowerCase().contains(query);

						if (emailMatches || displayNameMatches)
							filteredContacts.add(contactGroups[i].get(j));
					}
					
					filteredGroups[i] = filteredContacts;
				}
				
				// count holds the number of groups, not the number of matching contacts.
				results.count = filteredGroups.length;
				results.values = filteredGroups;
				
				return results;
			}
		};
	}

	/**
	 * The full name becomes "First Last", "First " with a trailing space when there is no last
	 * name, "Last", or "". The main email falls back from address 1 to 2 to 3, then to "". Every
	 * converted contact gets folderId -1 and a null nickname.
	 */
	public void setContacts(List<com.melletix.k9.mail.store.exchange.data.Contact> contacts) {
		List<Contact> clientContacts = new ArrayList<Contact>();

		for (com.melletix.k9.mail.store.exchange.data.Contact c : contacts) {
			String fullName = "";
			String firstName = c.getFirstName();
			String lastName = c.getLastName();

			if (firstName != null) {
				fullName += firstName + " ";
			}
			if (lastName != null) {
				fullName += lastName;
			}

			String emailAddress = c.getEmail1Address();

			if (emailAddress == null) {
				emailAddress = c.getEmail2Address();

				if (emailAddress == null) {
					emailAddress = c.getEmail3Address();

					if (emailAddress == null) {
						emailAddress = "";
					}
				}
			}

			Contact cc = new Contact(c.getContactId(), -1L, null, fullName, emailAddress, Contact.ContactType.EXCHNANGE_CONTACT, account.getUuid());
			cc.setContactFields(c.getBusinessPhoneNumber(), c.getBusiness2PhoneNumber(), c.getCarPhoneNumber(),
					c.getHomePhoneNumber(), c.getHome2PhoneNumber(), c.getMobilePhoneNumber(), c.getRadioPhoneNumber(), c.getEmail1Address(),
					c.getEmail2Address(), c.getEmail3Address(), c.getCompanyMainPhone());

			clientContacts.add(cc);
		}

		updateContacts(clientContacts);
	}
	
	private void updateContacts(List<Contact> contacts) {
		// Rows are rebuilt from the whole new list, not from the latest filter results.
		contactGroups[0] = contacts;
		buildElementLists(contactGroups[0]);
		notifyDataSetChanged();
	}

	@Override
	public void onContactCheckChanged(Contact item, boolean isChecked) {
		if(isChecked)
			selectedIds.add(item.getId());
		else 
			selectedIds.remove(item.getId());
	}

	static final class ContactSource {
	}
}
