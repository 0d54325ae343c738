/*
 * Shows one contact from an Exchange account as a list row that expands on tap. getView binds the
 * name, the joined non-empty addresses and the expanded state. It also wires the row to toggle,
 * the edit button to open the editor with the stored contact, and the delete button to delete.
 * Both buttons look up the account by uuid and load the stored contact from its local contacts
 * database. Delete then removes the contact there, queues the server delete and reloads the
 * fragment.
 */
package com.melletix.k9.mail.exchange.contacts.row;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.exchange.contacts.ContactsFragment;
import com.melletix.k9.activity.exchange.contacts.EditContactActivity;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.contacts.Contact;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import pl.meldetro.securemail.R;

/**
 * A row for a single contact: its name and address, and when expanded (a tap toggles it) its
 * other addresses and the buttons that edit or delete it. The listener learns each change so the
 * state survives reloads.
 */
public class ExchangeContactElement extends AbstractContactListElement implements IContactListElement {

  /**
   * Called after each tap with the new expanded state of the contact.
   */
  public interface IOnExpandChangeListener {
    void onContactCheckChanged(Contact item, boolean isChecked);
  }

  private final int viewWidth;
  private final ContactsFragment fragment;
  /**
   * Whether the details show; it starts false, is set from outside through setExpanded and is
   * flipped by a tap.
   */
  private boolean expanded;
  private IOnExpandChangeListener listener;

  public ExchangeContactElement(LayoutInflater inflater, Contact contact, int viewWidth, ContactsFragment fragment) {
    super(inflater, contact);
    this.viewWidth = viewWidth;
    this.fragment = fragment;
  }

  public void setExpanded(boolean expanded) {
    this.expanded = expanded;
  }

  public void setOnExpandChangeListener(IOnExpandChangeListener listener) {
    this.listener = listener;
  }

  @Override
  public int getType() {
    return ContactListElementType.SECURE_MAIL_EXCHANGE_CONTACT_ROW.ordinal();
  }

  @Override
  public View getView(View convertView) {
    // A recycled row is rebound in full below, so nothing from the contact it showed before stays.
    View view = convertView != null ? convertView : inflater.inflate(R.layout.sp_list_row_contact, null);
    ((TextView) view.findViewById(R.id.contact_row_text)).setText(getContactText());
    final View details = view.findViewById(R.id.contact_row_details);
    StringBuilder text = new StringBuilder();
    // Non-empty addresses are joined by line breaks; for example, addresses "a", "" and "c" give
    // "a\nc".
    for (String address : new String[] { contact.getEmail1Address(), contact.getEmail2Address(), contact.getEmail3Address() }) {
      if (address != null && address.length() > 0)
        text.append(text.length() > 0 ? "\n" : "").append(address);
    }
    ((TextView) view.findViewById(R.id.contact_row_addresses)).setText(text);
    // An animation still running on a recycled view is stopped, so the visibility set next takes
    // hold at once.
    details.clearAnimation();
    details.setVisibility(expanded ? View.VISIBLE : View.GONE);
    view.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The field flips before the 200 ms animation starts, so a getView call during the
        // animation already binds the new state.
        expanded = !expanded;
        details.startAnimation(new ExpandCollapseAnimation(details, 200, viewWidth));
        if (listener != null)
          listener.onContactCheckChanged(contact, expanded);
      }
    });
    view.findViewById(R.id.contact_row_edit).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The stored form of the contact is loaded on each click, so the editor gets what is
        // currently in the database; if loading fails, null is passed.
        EditContactActivity.start(fragment, contact.getAccountUuid(), storedContact());
      }
    });
    view.findViewById(R.id.contact_row_delete).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        delete();
      }
    });
    return view;
  }

  private Account account() {
    // Looked up on each call from the contact's account uuid.
    return Preferences.getPreferences(inflater.getContext()).getAccount(contact.getAccountUuid());
  }

  private com.melletix.k9.mail.store.exchange.data.Contact storedContact() {
    try {
      return ContactsDbManager.loadContact(account().getLocalContactsStore().getDatabase(), contact.getId());
    } catch (MessagingException e) {
      MLog.error(MLog.getTag(this), "Cannot load contact " + contact.getId(), e);
      return null;
    }
  }

  /** Removes the contact here, queues its removal on the server and reloads the list. */
  private void delete() {
    // A contact that cannot be loaded is left alone, and nothing is queued or refreshed.
    com.melletix.k9.mail.store.exchange.data.Contact stored = storedContact();
    if (stored == null) {
      return;
    }
    Account account = account();
    try {
      LockableDatabase database = account.getLocalContactsStore().getDatabase();
      // The server delete is queued and the list refreshed only after the local delete succeeds; a
      // failure is logged and stops there.
      ContactsDbManager.deleteContact(database, stored);
    } catch (MessagingException e) {
      MLog.error(MLog.getTag(this), "Cannot delete contact " + contact.getId(), e);
      return;
    }
    K9.app.getContactsController(account).queueContactDelete(stored);
    fragment.refresh();
  }
}
