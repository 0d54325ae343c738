package com.melletix.k9.activity.exchange.calendar;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.activity.exchange.form.Form;
import com.melletix.k9.activity.exchange.form.FormFieldType;
import com.melletix.k9.activity.exchange.form.FormViewFactory;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.exchange.calendar.Event;
import com.melletix.k9.mail.store.LockableDatabase;
import com.melletix.k9.mail.store.exchange.data.Calendar;

/**
 * Base for the calendar edit tabs. It takes the edited calendar, its event and the account's
 * database from EditCalendarActivity, lets each subclass build its form in buildForm, and writes
 * the form back into the calendar on refresh.
 */
public abstract class EditCalendarFragment extends SherlockFragment
{
  protected EditCalendarActivity activity;
  protected Calendar calendarItem;
  protected Event formData;
  protected LockableDatabase lockableDatabase;
  protected boolean isInvitation;
  protected boolean readOnly;
  protected Form formView;
  private ScrollView scrollView;

  protected abstract void buildForm(ScrollView scrollView);

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    activity = (EditCalendarActivity) getActivity();
    calendarItem = activity.getCalendar();
    formData = activity.getEvent();
    // An invitation is shown read-only.
    isInvitation = activity.isMeeting();
    readOnly = isInvitation;
    try
    {
      lockableDatabase = activity.getDatabase2();
    }
    catch (MessagingException e)
    {
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    scrollView = new ScrollView(getActivity());
    return scrollView;
  }

  @Override
  public void onResume()
  {
    super.onResume();
    buildForm(scrollView);
  }

  protected void attachForm(ScrollView scrollView)
  {
    View view = FormViewFactory.buildFormView(formView, this, readOnly, getSherlockActivity().getSupportFragmentManager());
    scrollView.removeAllViews();
    scrollView.addView(view);
  }

  /** Opens a date picker on the event's start; the chosen date becomes the start date. */
  public void openDateTimePicker(FormFieldType type)
  {
    final Time time = new Time();
    time.set(formData.startMillis);
    new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
    {
      @Override
      public void onDateSet(DatePicker view, int year, int month, int monthDay)
      {
        time.set(monthDay, month, year);
        formData.startMillis = time.toMillis(true);
      }
    }, time.year, time.month, time.monthDay).show();
  }

  /** Writes the form's fields into the edited calendar. */
  public void refresh()
  {
    if (formView != null)
      formView.save();
  }
}
