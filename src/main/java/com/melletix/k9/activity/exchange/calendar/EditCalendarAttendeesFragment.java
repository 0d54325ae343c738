/*
 * Fragment that builds the attendee form of a calendar item once and then attaches it. Contacts
 * are read from the account database, and each non-empty e-mail address becomes one suggestion
 * holder. A holder gets the contact's display name, or the address when the contact has no name.
 * The holders, the item's attendees and the attendee type labels are passed to FormBuilder.
 */
package com.melletix.k9.activity.exchange.calendar;

import android.widget.ScrollView;

import com.melletix.k9.activity.exchange.form.FormBuilder;
import com.melletix.k9.mail.store.exchange.data.Contact;
import com.melletix.k9.mail.store.exchange.database.ContactsDbManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pl.meldetro.securemail.R;

public class EditCalendarAttendeesFragment extends EditCalendarFragment
{
  @Override
  protected void buildForm(ScrollView scrollView)
  {
    // The form is built only on the first call; later calls reattach the cached formView.
    if (this.formView == null)
    {
      FormBuilder builder = new FormBuilder();
      ArrayList<AttendeeAutoCompleteTextViewAdapter.AttendeeHolder> holders = new ArrayList<>();
      loadContacts(holders);
      ArrayList attendeeTypes = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.exchange_calendar_attendee_type)));
      builder.addAttendees(8, holders, this.calendarItem.getCalendarAttendees(), attendeeTypes, 0);
      this.formView = builder.buildCalendarForm(this.calendarItem, this.activity.getAccount().getUuid(), this.activity.isUpdateAll());
    }
    attachForm(scrollView);
  }

  // Takes the address out of "Name <address>", otherwise returns the input unchanged
  private String extractEmailAddress(String address)
  {
    try
    {
      Matcher matcher = Pattern.compile("<.*@.*>").matcher(address);
      // With no match, group() throws and the catch returns the address unchanged.
      matcher.find();
      String bracketed = matcher.group();
      if (bracketed.length() > 0)
        address = bracketed.substring(1, -1 + bracketed.length());
      return address;
    }
    catch (Exception e)
    {
    }
    return address;
  }

  /**
   * Returns first and last name joined by a space, whichever one is present on its own, or null
   * when both are null or empty.
   */
  private String getDisplayName(Contact contact)
  {
    String firstName = contact.getFirstName();
    String lastName = contact.getLastName();
    if ((firstName != null) && (firstName.length() > 0) && ((lastName == null) || (lastName.length() < 1)))
      return firstName;
    if ((lastName != null) && (lastName.length() > 0) && ((firstName == null) || (firstName.length() < 1)))
      return lastName;
    if ((firstName != null) && (firstName.length() > 0) && (lastName != null) && (lastName.length() > 0))
      return firstName + " " + lastName;
    return null;
  }

  private void loadContacts(ArrayList<AttendeeAutoCompleteTextViewAdapter.AttendeeHolder> holders)
  {
    // Any failure while reading ends the loop silently, keeping the holders gathered so far.
    try
    {
      for (Contact contact : ContactsDbManager.getContacts(this.activity.getDatabase(), (String) null))
      {
        // Contacts with no address are skipped before their name is worked out.
        if (contact.hasAnyEmailAddress())
        {
          String displayName = getDisplayName(contact);
          // Each of the three address slots adds its own holder, so one contact can give up to
          // three entries, and equal addresses are not merged.
          if ((contact.getEmail1Address() != null) && (contact.getEmail1Address().length() > 0))
          {
            AttendeeAutoCompleteTextViewAdapter.AttendeeHolder holder = new AttendeeAutoCompleteTextViewAdapter.AttendeeHolder();
            holder.email = extractEmailAddress(contact.getEmail1Address());
            holder.name = displayName == null ? holder.email : displayName;
            holders.add(holder);
          }
          if ((contact.getEmail2Address() != null) && (contact.getEmail2Address().length() > 0))
          {
            AttendeeAutoCompleteTextViewAdapter.AttendeeHolder holder = new AttendeeAutoCompleteTextViewAdapter.AttendeeHolder();
            holder.email = extractEmailAddress(contact.getEmail2Address());
            holder.name = displayName == null ? holder.email : displayName;
            holders.add(holder);
          }
          if ((contact.getEmail3Address() != null) && (contact.getEmail3Address().length() > 0))
          {
            AttendeeAutoCompleteTextViewAdapter.AttendeeHolder holder = new AttendeeAutoCompleteTextViewAdapter.AttendeeHolder();
            holder.email = extractEmailAddress(contact.getEmail3Address());
            holder.name = displayName == null ? holder.email : displayName;
            holders.add(holder);
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }
}
