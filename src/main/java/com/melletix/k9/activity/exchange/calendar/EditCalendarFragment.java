package com.melletix.k9.activity.exchange.calendar;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ScrollView;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.activity.exchange.form.Form;
import com.melletix.k9.activity.exchange.form.FormField;
import com.melletix.k9.activity.exchange.form.FormFieldMultichoice;
import com.melletix.k9.activity.exchange.form.FormFieldRecurrence;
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
      lockableDatabase = activity.getDatabase();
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
        time.set(time.second, time.minute, time.hour, monthDay, month, year);
        formData.startMillis = time.toMillis(true);
      }
    }, time.year, time.month, time.monthDay).show();
  }

  /**
   * Request 1001: the multichoice dialog hands back the edited field. Its choice goes to the form's
   * field with the same mapping; the days chosen for a recurrence become its day mask.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 1001 && resultCode == Activity.RESULT_OK && data != null)
    {
      FormFieldMultichoice result = (FormFieldMultichoice) data.getSerializableExtra("formfield");
      boolean[] chosen = new boolean[result.getAnswers().size()];
      for (int i : result.getSelectedAnswers())
        chosen[i] = true;
      for (FormField field : formView.getFields())
      {
        if (field.getMapping() != result.getMapping())
          continue;
        ((FormFieldMultichoice) field).setSelectedAnswers(chosen);
        if (field instanceof FormFieldRecurrence)
        {
          int days = 0;
          for (int i = 0; i < chosen.length; i++)
            if (chosen[i])
              days |= (int) result.getAnswers().get(i).getId();
          ((FormFieldRecurrence) field).getRecurrence().setDayOfWeek(days);
        }
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /** Writes the form's fields into the edited calendar. */
  public void refresh()
  {
    if (formView != null)
      formView.save();
  }
}
