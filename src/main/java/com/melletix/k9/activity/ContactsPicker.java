/*
 * Lets the user tick contacts in three tabbed lists and returns the ticked ones as a serializable
 * list in the result intent. On create and on every resume, a background loader merges contacts
 * from the Contacts helper, a local cache and the accounts whose supportsEas() is true.
 * onContactsLoaded sorts them by name, splits them on isSystem and pushes the three lists into the
 * pager's fragments, which it finds by their pager tags. The activity owns the selection set and
 * shares it through ContactsPickerListener, so each adapter asks it for checkbox state and reports
 * taps back. Text in the filter box is applied to all three lists at once.
 */
package com.melletix.k9.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.helper.ContactCacheHelper;
import com.melletix.k9.helper.ContactItem;
import com.melletix.k9.helper.Contacts;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.contacts.ContactPictureLoader;

/**
 * Tabs and pager pages stay paired by index: choosing a tab moves the pager, and swiping the pager
 * selects the tab.
 */
public class ContactsPicker extends K9Activity implements LoaderManager.LoaderCallbacks<List<ContactItem>>, OnPageChangeListener,
		TextWatcher, ActionBar.TabListener, ContactsPickerListener {

	/**
	 * Key for the selected contacts, used for the incoming intent extra, the saved instance state
	 * and the result intent; the value is a serialized list of ContactItem.
	 */
	public static final String EXTRA_SELECTED_CONTACTS = "extra_selected_contacts";
	private static final int CONTACTS_LOADER_ID = 101;

	private LoaderManager mLoaderManager;
	private FragmentManager mFragmentManager;
	/**
	 * Shared selection: adapters read it through isContactSelected. It is a set, so selecting the
	 * same contact twice keeps one entry, by ContactItem's equals and hashCode.
	 */
	private Set<ContactItem> mSelectedContacts;
	/**
	 * Sorted full list from the last load, handed by reference to the ALL fragment. systemContacts
	 * and exchangeContacts below are its two halves split on isSystem, in the same sorted order.
	 * All three stay null until the first load finishes.
	 */
	List<ContactItem> allContacts;
	List<ContactItem> systemContacts;
	List<ContactItem> exchangeContacts;
	private ContactsPicker.ContactsPickerPagerAdapter mPagerAdapter;
	private ViewPager mPager;
	private EditText mFilterEditText;

	private ActionBar mActionBar;

	/**
	 * The order of the constants fixes the page order. The ordinal is the pager position, the tab
	 * index and the int saved in fragment bundles, so ALL, SYSTEM and EXCHANGE map to 0, 1 and 2.
	 */
	enum ContactsPickerState {
		ALL(R.string.contacts_picker_state_all),
		SYSTEM(R.string.contacts_picker_state_system),
		EXCHANGE(R.string.contacts_picker_state_exchange);

		private int mName;

		ContactsPickerState(final int name) {
			mName = name;
		}

		@Override
		public String toString() {
			return K9.app.getString(mName);
		}
	}

	/**
	 * A ViewPager adapter with one contacts list page per {@link ContactsPickerState}.
	 */
	class ContactsPickerPagerAdapter extends FragmentPagerAdapter {

		public ContactsPickerPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * Builds a fresh list fragment for a page and tells it which list it shows through an
		 * arguments bundle; a position above 2 matches no case and returns null.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment fragment = null;
			switch (position) {
				case 0: {
					fragment = new ContactsListFragment();

					Bundle arguments = new Bundle();
					arguments.putInt(ContactsListFragment.EXTRA_CONTACTS_LIST_FRAGMENT_TYPE, ContactsPickerState.ALL.ordinal());
					fragment.setArguments(arguments);
					break;
				}
				case 1: {
					fragment = new ContactsListFragment();

					Bundle arguments = new Bundle();
					arguments.putInt(ContactsListFragment.EXTRA_CONTACTS_LIST_FRAGMENT_TYPE, ContactsPickerState.SYSTEM.ordinal());
					fragment.setArguments(arguments);

					break;
				}
				case 2: {
					fragment = new ContactsListFragment();

					Bundle arguments = new Bundle();
					arguments.putInt(ContactsListFragment.EXTRA_CONTACTS_LIST_FRAGMENT_TYPE,
							ContactsPickerState.EXCHANGE.ordinal());
					fragment.setArguments(arguments);

					break;
				}
			}
			return fragment;
		}

		/**
		 * Always show number of available tabs.
		 */
		@Override
		public int getCount() {
			// Three, one per state, matching the positions getItem handles.
			return ContactsPickerState.values().length;
		}

		/**
		 * Hands each list to the fragment the pager created for it, looked up by the pager's tag,
		 * and makes it show the list; a fragment not yet created is skipped.
		 */
		public void updateContacts() {
			String allTag = getFragmentTag(0);
			ContactsListFragment allFragment = (ContactsListFragment)
					getSupportFragmentManager().findFragmentByTag(allTag);
			if (allFragment != null) {
				allFragment.setContacts(allContacts);
				allFragment.showContacts();
			}

			String systemTag = getFragmentTag(1);
			ContactsListFragment systemFragment = (ContactsListFragment)
					getSupportFragmentManager().findFragmentByTag(systemTag);
			if (systemFragment != null) {
				systemFragment.setContacts(systemContacts);
				systemFragment.showContacts();
			}

			String exchangeTag = getFragmentTag(2);
			ContactsListFragment exchangeFragment = (ContactsListFragment)
					getSupportFragmentManager().findFragmentByTag(exchangeTag);
			if (exchangeFragment != null) {
				exchangeFragment.setContacts(exchangeContacts);
				exchangeFragment.showContacts();
			}
		}

		/**
		 * Redraws every list so checkboxes follow a selection change made in any tab; the same
		 * contact can appear both in ALL and in one other tab.
		 */
		public void refreshAllFragments() {
			String allTag = getFragmentTag(0);
			ContactsListFragment allFragment = (ContactsListFragment)
					getSupportFragmentManager().findFragmentByTag(allTag);
			if (allFragment != null) {
				allFragment.refreshContacts();
			}

			String systemTag = getFragmentTag(1);
			ContactsListFragment systemFragment = (ContactsListFragment)
					getSupportFragmentManager().findFragmentByTag(systemTag);
			if (systemFragment != null) {
				systemFragment.refreshContacts();
			}

			String exchangeTag = getFragmentTag(2);
			ContactsListFragment exchangeFragment = (ContactsListFragment)
					getSupportFragmentManager().findFragmentByTag(exchangeTag);
			if (exchangeFragment != null) {
				exchangeFragment.refreshContacts();
			}
		}

		/**
		 * Applies one search text to all three lists, so switching tabs keeps the same filter.
		 */
		public void filterFragments(CharSequence constraint) {
			String allTag = getFragmentTag(0);
			ContactsListFragment allFragment = (ContactsListFragment)
					getSupportFragmentManager().findFragmentByTag(allTag);
			if (allFragment != null) {
				allFragment.filterContacts(constraint);
			}

			String systemTag = getFragmentTag(1);
			ContactsListFragment systemFragment = (ContactsListFragment)
					getSupportFragmentManager().findFragmentByTag(systemTag);
			if (systemFragment != null) {
				systemFragment.filterContacts(constraint);
			}

			String exchangeTag = getFragmentTag(2);
			ContactsListFragment exchangeFragment = (ContactsListFragment)
					getSupportFragmentManager().findFragmentByTag(exchangeTag);
			if (exchangeFragment != null) {
				exchangeFragment.filterContacts(constraint);
			}
		}
	}

	/**
	 * Keeps the fragment's state and a reference to the list it should show; setContacts stores
	 * the caller's list itself, not a copy.
	 */
	public abstract static class AbstractContactsListFragment extends SherlockFragment {

		private ContactsPickerState state;
		private List<ContactItem> contacts;

		public ContactsPickerState getState() {
			return state;
		}

		public void setState(ContactsPickerState state) {
			this.state = state;
		}

		public List<ContactItem> getContacts() {
			return contacts;
		}

		public void setContacts(List<ContactItem> contacts) {
			this.contacts = contacts;
		}
	}

	public static class ContactsListFragment extends AbstractContactsListFragment implements OnScrollListener, OnItemClickListener {

		/**
		 * Bundle key for the ordinal of the fragment's ContactsPickerState, used both in arguments
		 * and in saved state.
		 */
		public static final String EXTRA_CONTACTS_LIST_FRAGMENT_TYPE = "extra_contacts_list_fragment_type";

		private ContactsPickerListener pickerListener;
		private ProgressBar progressBar;
		private ListView listView;
		private View emptyView;
		ContactsPicker.ContactsListAdapter listAdapter;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// The hosting activity must implement ContactsPickerListener, or this cast throws
			// ClassCastException.
			pickerListener = (ContactsPickerListener) getActivity();
		}

		@Override
		public void onCreate(final Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Saved state wins over the arguments, so a recreated fragment keeps its tab. The
			// stored int must be a valid ordinal, 0 to 2; any other value throws
			// ArrayIndexOutOfBoundsException at values()[position].
			if (savedInstanceState != null) {
				int position = savedInstanceState.getInt(EXTRA_CONTACTS_LIST_FRAGMENT_TYPE,
						ContactsPickerState.ALL.ordinal());
				ContactsPickerState state = ContactsPickerState.values()[position];
				setState(state);
			} else if (getArguments() != null) {
				int position = getArguments().getInt(EXTRA_CONTACTS_LIST_FRAGMENT_TYPE,
						ContactsPickerState.ALL.ordinal());
				ContactsPickerState state = ContactsPickerState.values()[position];
				setState(state);
			}
		}

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
								 final Bundle savedInstanceState) {
			return inflater.inflate(R.layout.message_compose_contacts_picker_fragment, null);
		}

		@Override
		public void onViewCreated(final View view, final Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			progressBar = (ProgressBar) view.findViewById(R.id.message_compose_contacts_picker_progress);
			listView = (ListView) view.findViewById(R.id.message_compose_contacts_picker_list);
			emptyView = view.findViewById(R.id.message_compose_contacts_picker_empty);

			// A new adapter is made on every view creation, so it starts with empty lists until
			// showContacts gives it data.
			listAdapter = new ContactsListAdapter(getActivity(), pickerListener);
			listView.setAdapter(listAdapter);

			listView.setEmptyView(emptyView);
			listView.setOnScrollListener(this);
			listView.setOnItemClickListener(this);

			// Before the first load the progress bar is set indeterminate. If contacts already
			// arrived, as when the view is recreated, they are shown at once and the activity's
			// current filter text is reapplied, so the list matches the search box.
			if (getContacts() == null) {
				progressBar.setIndeterminate(true);
			} else {
				showContacts();
				filterContacts(((ContactsPicker) getActivity()).mFilterEditText.getText());
			}
		}

		public void showContacts() {
			progressBar.setVisibility(View.GONE);
			// The adapter resets to the unfiltered list here, so callers reapply the filter
			// afterwards, as onContactsLoaded does through filterFragments.
			listAdapter.setContacts(getContacts());
		}

		public void refreshContacts() {
			// Redraws rows without changing the data; getView then reads the current selection.
			listAdapter.notifyDataSetChanged();
		}

		public void filterContacts(CharSequence constraint) {
			// Filtering runs off the UI thread, and the new rows appear when the filter publishes
			// its results.
			listAdapter.getFilter().filter(constraint);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			// Saved so onCreate can restore the tab type before the arguments are read.
			outState.putInt(EXTRA_CONTACTS_LIST_FRAGMENT_TYPE, getState().ordinal());
			super.onSaveInstanceState(outState);
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// The latest scroll state is kept in the adapter so getView can pass it to the picture
			// loader.
			listAdapter.setFilterState(scrollState);

			// Once scrolling stops, the rows are redrawn after 100 ms so
			// getView passes the idle state to the picture loader.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Created on the UI thread, so the delayed runnable also runs there, where
				// notifyDataSetChanged is allowed.
				Handler handler = new Handler();
				handler.postDelayed(new RefreshListRunnable(this), 100);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// position indexes the visible, filtered rows, so the tapped contact is toggled even
			// while a filter is active.
			listAdapter.toggleContact(position);
		}
	}

	static class RefreshListRunnable implements Runnable {
		private final ContactsListFragment fragment;

		public RefreshListRunnable(ContactsListFragment contactsListFragment) {
			fragment = contactsListFragment;
		}

		@Override
		public void run() {
			// Scrolling may have started again within the 100 ms; the redraw happens only if the
			// state is still idle.
			if (fragment.listAdapter.getFilterState() == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				fragment.listAdapter.notifyDataSetChanged();
			}
		}
	}

	static class ContactsFilter extends Filter {
		private final ContactsListAdapter adapter;

		public ContactsFilter(ContactsListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<ContactItem> filteredItems = new ArrayList<ContactItem>();

			String mask = constraint.toString().toLowerCase();
			for (int i = 0; i < adapter.contacts.size(); i++) {
				try {
					ContactItem contact = adapter.contacts.get(i);

					// check if contact name or email matches the filter
					if (contact.displayName.toLowerCase().contains(mask) || contact.email.toLowerCase().contains(mask)) {
						filteredItems.add(contact);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			FilterResults results = new FilterResults();
			results.count = filteredItems.size();
			results.values = filteredItems;
			return results;
		}

		@Override
		@SuppressWarnings("unchecked")
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread. Only the visible list is replaced, so the full list stays
			// intact for the next filter.
			adapter.visibleContacts = (List<ContactItem>) results.values;
			adapter.notifyDataSetChanged();
		}
	}

	public static class ContactsListAdapter extends BaseAdapter implements Filterable {

		/**
		 * Starts idle so rows drawn before any scroll get the idle state.
		 */
		private int filterState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
		private Context context;
		/**
		 * Full list from setContacts. visibleContacts is the subset left after the last filter,
		 * and every row count and position refers to it.
		 */
		List<ContactItem> contacts;
		List<ContactItem> visibleContacts;
		private ContactPictureLoader pictureLoader;
		private ContactsPickerListener pickerListener;
		private Filter filter;

		public ContactsListAdapter(Context context, ContactsPickerListener pickerListener) {
			super();
			this.context = context;
			this.pickerListener = pickerListener;
			this.contacts = new ArrayList<ContactItem>();
			this.visibleContacts = new ArrayList<ContactItem>();
			pictureLoader = ContactPictureLoader.getInstance(context);
		}

		public void setFilterState(int state) {
			filterState = state;
		}

		public int getFilterState() {
			return filterState;
		}

		public void setContacts(List<ContactItem> contacts) {
			this.contacts = contacts;
			// Copied, so filtering can replace visibleContacts without touching the full list.
			this.visibleContacts = new ArrayList<ContactItem>(this.contacts);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return visibleContacts.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return visibleContacts.get(position).hashCode();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused; every view is set below, so nothing carries over from the
			// row's previous contact.
			View row = convertView;
			if (row == null) {
				row = LayoutInflater.from(context).inflate(R.layout.message_compose_contacts_picker_fragment_item, null);
			}

			final ContactItem contact = visibleContacts.get(position);

			CheckBox checkBox = (CheckBox) row.findViewById(R.id.contact_checkbox);
			TextView titleTextView = (TextView) row.findViewById(R.id.contact_name);
			TextView descriptionTextView = (TextView) row.findViewById(R.id.contact_email);
			ImageView photoImageView = (ImageView) row.findViewById(R.id.contact_photo);

			titleTextView.setText(contact.displayName);
			descriptionTextView.setText(contact.email);
			// The checked state is read from the activity's selection set on each bind, not stored
			// in the adapter.
			checkBox.setChecked(pickerListener.isContactSelected(contact));
			pictureLoader.loadContactPicture(contact.displayName, contact.photo, photoImageView, filterState);

			return row;
		}

		/**
		 * Flips the selection of the visible contact at position; the listener then refreshes all
		 * lists and the menu.
		 */
		public void toggleContact(int position) {
			ContactItem contact = (ContactItem) getItem(position);
			if (pickerListener.isContactSelected(contact)) {
				pickerListener.deselectContact(contact);
			} else {
				pickerListener.selectContact(contact);
			}
		}

		@Override
		public Filter getFilter() {
			// Created lazily once and reused, so all filter requests for this adapter go through
			// one Filter.
			if (filter == null) {
				filter = new ContactsFilter(this);
			}

			return filter;
		}
	}

	/**
	 * Orders contacts by display name, ignoring case by lowercasing both: "alice" sorts before
	 * "Bob" because "alice" < "bob".
	 */
	static class ContactNameComparator implements Comparator {

		private final ContactsPicker picker;

		public ContactNameComparator(ContactsPicker contactsPicker) {
			picker = contactsPicker;
		}

		@Override
		public int compare(Object o, Object o2) {
			return compareNames((ContactItem) o, (ContactItem) o2);
		}

		public int compareNames(ContactItem o, ContactItem o2) {
			return o.displayName.toLowerCase().compareTo(
					o2.displayName.toLowerCase());
		}

	}

	@Override
	public void selectContact(ContactItem contact) {
		// Adding an already selected contact leaves the set unchanged but still refreshes the
		// lists.
		mSelectedContacts.add(contact);
		mPagerAdapter.refreshAllFragments();

		// Reruns onCreateOptionsMenu so the done item appears with the first selection and hides
		// when the set empties.
		supportInvalidateOptionsMenu();
	}

	@Override
	public void deselectContact(ContactItem contact) {
		mSelectedContacts.remove(contact);
		mPagerAdapter.refreshAllFragments();

		supportInvalidateOptionsMenu();
	}

	@Override
	public boolean isContactSelected(ContactItem contact) {
		return mSelectedContacts.contains(contact);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_compose_contacts_picker);

		final List<ContactItem> selectedContacts;
		// Saved state is preferred over the launching intent, so a recreated activity keeps the
		// user's changes; when neither has the key, the selection starts empty.
		if (savedInstanceState != null) {
			selectedContacts = (List<ContactItem>) savedInstanceState.getSerializable(EXTRA_SELECTED_CONTACTS);
		} else {
			selectedContacts = (List<ContactItem>) getIntent().getSerializableExtra(EXTRA_SELECTED_CONTACTS);
		}
		mSelectedContacts = selectedContacts != null ? new HashSet<ContactItem>(selectedContacts) : new HashSet<ContactItem>();

		mPager = (ViewPager) findViewById(R.id.message_compose_contacts_picker_pager);
		mFilterEditText = (EditText) findViewById(R.id.message_compose_contacts_picker_filter);
		mFilterEditText.addTextChangedListener(this);

		mFragmentManager = getSupportFragmentManager();

		mPagerAdapter = new ContactsPicker.ContactsPickerPagerAdapter(mFragmentManager);
		// With three pages and a limit of three, every page's fragment is kept alive, so
		// updateContacts and filterFragments can find them all by tag.
		mPager.setOffscreenPageLimit(ContactsPickerState.values().length);
		mPager.setAdapter(mPagerAdapter);

		mActionBar = getSupportActionBar();

		mLoaderManager = getSupportLoaderManager();
		// initLoader reuses an existing loader with this id, or else calls onCreateLoader.
		mLoaderManager.initLoader(CONTACTS_LOADER_ID, null, this);

		mActionBar.setTitle(R.string.contacts_picker_title);

		setupTabs();
	}

	private void setupTabs() {
		// Clearing first avoids duplicate tabs if the tabs are set up again.
		mActionBar.removeAllTabs();
		mActionBar.setHomeButtonEnabled(false);
		mActionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		for (int i = 0; i < ContactsPickerState.values().length; i++) {
			String label = ContactsPickerState.values()[i].toString();
			// Only tab 0 is added as selected, so it starts as the current tab.
			mActionBar.addTab(mActionBar.newTab().setText(label).setTabListener(this), i, (i == 0));
		}
		mPager.setOnPageChangeListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.contacts_picker_menu, menu);

		// Done is visible only while at least one contact is selected.
		if (mSelectedContacts != null && mSelectedContacts.size() > 0) {
			menu.findItem(R.id.menu_done).setVisible(true);
		} else {
			menu.findItem(R.id.menu_done).setVisible(false);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
			case R.id.menu_done: {
				final Intent result = new Intent();
				// The set is copied into an ArrayList because the extra is read back as a List; an
				// empty selection sends an empty list.
				result.putExtra(EXTRA_SELECTED_CONTACTS,
						mSelectedContacts != null ? new ArrayList(mSelectedContacts) : new ArrayList());
				setResult(RESULT_OK, result);
				finish();
				break;
			}
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		// Back also returns RESULT_OK with the current selection, so leaving with back keeps the
		// changes, just like done.
		final Intent result = new Intent();
		result.putExtra(EXTRA_SELECTED_CONTACTS,
				mSelectedContacts != null ? new ArrayList(mSelectedContacts) : new ArrayList());
		setResult(RESULT_OK, result);

		super.onBackPressed();
	}

	@Override
	public void onPageSelected(int position) {
		mActionBar.setSelectedNavigationItem(position);
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(final int state) {

	}

	@Override
	public void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
		mPager.setCurrentItem(tab.getPosition());
	}

	@Override
	public void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {

	}

	@Override
	public void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction fragmentTransaction) {
	}

	@Override
	public Loader<List<ContactItem>> onCreateLoader(int id, Bundle args) {
		return new ContactsPicker.ContactsAsyncTaskLoader(this);
	}

	@Override
	public void onLoadFinished(Loader<List<ContactItem>> loader, List<ContactItem> list) {
		onContactsLoaded(loader, list);
	}

	@Override
	public void onLoaderReset(Loader<List<ContactItem>> loader) {
	}

	@Override
	public void onResume() {
		super.onResume();
		// Restarting on every resume reloads all three sources, so contacts changed while the
		// picker was in the background show up.
		mLoaderManager.restartLoader(CONTACTS_LOADER_ID, null, this);
	}

	public void onContactsLoaded(Loader loader, List<ContactItem> contacts) {
		// Sorts the delivered list in place; the loader keeps its own copy in deliverContacts, so
		// its cache is not reordered.
		Collections.sort(contacts, new ContactNameComparator(this));

		this.allContacts = new ArrayList<ContactItem>(contacts);
		// Both halves must be fresh lists before the split, which only appends to them in the
		// sorted order.
		this.systemContacts = new ArrayList<ContactItem>();
		this.exchangeContacts = new ArrayList<ContactItem>();
		splitSystemAndExchange(allContacts);

		// updateContacts resets each adapter to the unfiltered list, so the search text is
		// reapplied right after.
		mPagerAdapter.updateContacts();
		mPagerAdapter.filterFragments(mFilterEditText.getText());
	}

	private void splitSystemAndExchange(List<ContactItem> allContacts) {
		for (ContactItem c : allContacts) {
			// isSystem decides the tab: true goes to SYSTEM and false to EXCHANGE, while every
			// contact also stays in ALL.
			if (c.isSystem) {
				systemContacts.add(c);
			} else {
				exchangeContacts.add(c);
			}
		}
	}

	/**
	 * Loads system, cached and Exchange contacts in the background.
	 */
	public static class ContactsAsyncTaskLoader extends AsyncTaskLoader<List<ContactItem>> {

		/**
		 * Copy of the last delivered result, handed out again by onStartLoading without reloading.
		 */
		private List<ContactItem> contacts;

		public ContactsAsyncTaskLoader(Context ctx) {
			super(ctx);
		}

		@Override
		public void deliverResult(List<ContactItem> data) {
			// Every result goes through deliverContacts, so it is cached even when the loader is
			// stopped.
			deliverContacts(data);
		}

		@Override
		public List<ContactItem> onLoadInBackground() {
			return loadInBackground();
		}

		/**
		 * Concatenates three sources in order: the Contacts helper, the cache, then accounts.
		 * Duplicates across sources are not merged. Each source catches its own errors and keeps
		 * the items it built before the error, so one failing source still leaves the others'
		 * contacts.
		 */
		public List<ContactItem> loadInBackground() {
			List<ContactItem> allContacts = new ArrayList<ContactItem>();
			final Collection<? extends ContactItem> systemContacts = loadSystemContacts();
			allContacts.addAll(systemContacts);

			final Collection<? extends ContactItem> cachedContacts = loadCachedContacts();
			allContacts.addAll(cachedContacts);

			final Collection<? extends ContactItem> exchangeContacts = loadExchangeContacts();
			allContacts.addAll(exchangeContacts);

			return allContacts;
		}

		private Collection<? extends ContactItem> loadSystemContacts() {
			Cursor cursor = null;
			List<ContactItem> contactItems = new ArrayList<ContactItem>();
			try {
				cursor = Contacts.getInstance(getContext())
						.searchContacts("");
				if (cursor == null) return contactItems;
				String displayName;
				String email;
				String photoUri;

				// Moves before the first row, so the loop visits every row starting from the
				// first.
				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					displayName = cursor.getString(cursor.getColumnIndex(Email.DISPLAY_NAME));
					email = cursor.getString(cursor.getColumnIndex(Email.DATA));
					// The photo column is read only above SDK 10; on older versions the photo is
					// null.
					photoUri = Build.VERSION.SDK_INT > 10 ? cursor.getString(cursor.getColumnIndex(Email.PHOTO_URI)) : null;

					if (null != email) {
						email = email.replaceAll(".*<(.*)>.*", "$1")
								.replaceAll(" ", "");
						if (!email.isEmpty()) {
							// A missing or empty name falls back to the email, so every row has a
							// title and the name comparator has a value.
							if (null == displayName || displayName.isEmpty()) {
								displayName = email;
							}

							contactItems.add(new ContactItem(displayName, email, photoUri, false, true));
						}
					}
				}
			} catch (Exception e) {
				MLog.error(MLog.getTag(this), "Cannot load system contacts", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			return contactItems;
		}

		private Collection<? extends ContactItem> loadCachedContacts() {
			Cursor cursor = null;
			List<ContactItem> contactItems = new ArrayList<ContactItem>();
			// The helper is opened inside try and closed in finally, whether the query succeeds or
			// throws.
			ContactCacheHelper helper = new ContactCacheHelper(getContext());
			String displayName, email;
			try {
				helper.open();

				cursor = helper.searchContacts("");
				if (cursor == null) return contactItems;

				cursor.moveToPosition(-1);
				while (cursor.moveToNext()) {
					// Cached entries get the same address clean-up and name fallback as the system
					// contacts, and no photo.
					displayName = cursor.getString(cursor.getColumnIndex("name"));
					email = cursor.getString(cursor.getColumnIndex("data1"));

					if (null != email) {
						email = email.replaceAll(".*<(.*)>.*", "$1")
								.replaceAll(" ", "");
						if (!email.isEmpty()) {
							if (null == displayName || displayName.isEmpty()) {
								displayName = email;
							}

							contactItems.add(new ContactItem(displayName, email, null, false, true));
						}
					}
				}
				cursor.close();
			} catch (Exception e) {
				MLog.error(MLog.getTag(this), "Cannot load cached contacts", e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				if (helper != null) {
					helper.close();
				}
			}

			return contactItems;
		}

		private Collection<? extends ContactItem> loadExchangeContacts() {
			List<ContactItem> contactItems = new ArrayList<ContactItem>();

			try {
				Preferences prefs = Preferences.getPreferences(K9.app);
				// Only accounts whose supportsEas() is true are read; each contributes the
				// contacts stored in its local store database.
				for (Account account : prefs.getAccounts()) {
					// check if account support eas
					if (account.supportsEas()) {
						if (account == null) return contactItems;

						List<Contact> contacts = ContactsDbManager.getContacts(account.getLocalStore().getDatabase(), null);
						for (Contact contact : contacts) {
							String displayName = buildDisplayName(contact);
							// One item is made for each non-empty address among the three, all
							// sharing the contact's built name.
							String[] emails = new String[]{contact.getEmail1Address(),
									contact.getEmail2Address(), contact.getEmail3Address()};

							for (String email : emails) {
								if (null != email) {
									email = email.replaceAll(".*<(.*)>.*", "$1").replaceAll(" ", "");
									if (!email.isEmpty()) {
										if (null == displayName || displayName.isEmpty()) {
											// When the built name is empty, it is replaced by the
											// first usable address, and that value is reused for
											// the contact's later addresses: a nameless contact
											// with "a@x" and "b@x" gives two items both named
											// "a@x".
											displayName = email;
										}

										contactItems.add(new ContactItem(displayName, email, null, false, false));
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				MLog.error(MLog.getTag(this), "Cannot load exchange contacts", e);
			}

			return contactItems;
		}

		/**
		 * Joins first and last name with a space and drops null parts: "Ann" and "Lee" give "Ann
		 * Lee", "Ann" and null give "Ann " with a trailing space, and two nulls give "", which
		 * triggers the email fallback.
		 */
		private String buildDisplayName(Contact contact) {
			String name = contact.getFirstName(),
					surname = contact.getLastName();

			name = name == null ? "" : name + " ";
			surname = surname == null ? "" : surname;

			return name + surname;
		}

		public void deliverContacts(List<ContactItem> data) {
			// The cache is refreshed on every delivery; the result reaches the callbacks only
			// while the loader is started, otherwise it waits for onStartLoading.
			contacts = new ArrayList<ContactItem>(data);
			if (isStarted()) {
				super.deliverResult(data);
			}
		}

		@Override
		protected void onStartLoading() {
			// A cached list is delivered first; a new load then runs if the content was flagged as
			// changed or nothing has been loaded yet.
			if (contacts != null) {
				deliverContacts(contacts);
			}

			if (takeContentChanged() || contacts == null) {
				forceLoad();
			}
		}

		@Override
		protected void onStopLoading() {
			// Asks any pending background load to cancel; the cache is kept for the next start.
			cancelLoad();
		}

		@Override
		protected void onReset() {
			super.onReset();
			onStopLoading();
			// Dropping the cache makes the next onStartLoading() find contacts null and call forceLoad() instead of
			// handing out the old list.
			if (contacts != null) {
				contacts.clear();
				contacts = null;
			}
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	@Override
	public void afterTextChanged(Editable editable) {

	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before, int count) {
		// Every keystroke refilters all three lists with the full current text.
		mPagerAdapter.filterFragments(text);
	}

	private String getFragmentTag(int position) {
		// Builds the same tag that FragmentPagerAdapter gives the fragments it adds, from the
		// pager's view id and the page position; for SYSTEM it is "android:switcher:", the id,
		// then ":1". The pager adapter's helpers use it to find the live fragments.
		return "android:switcher:" + mPager.getId() + ":" + position;
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		// An empty selection is not written; onCreate then finds no key and starts with an empty
		// set, which gives the same result.
		if (mSelectedContacts != null && !mSelectedContacts.isEmpty()) {
			outState.putSerializable(EXTRA_SELECTED_CONTACTS, new ArrayList<ContactItem>(mSelectedContacts));
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// The loader is stopped before it is destroyed, which cancels any background load.
		android.support.v4.content.Loader loader = mLoaderManager.getLoader(CONTACTS_LOADER_ID);
		if (loader != null) {
			loader.stopLoading();
		}

		mLoaderManager.destroyLoader(CONTACTS_LOADER_ID);

		super.onDestroy();
	}
}
