/*
 * Shows the meeting responses as a list dialog. A tap turns the tapped position into a Response
 * and sends it for the request's calendar with an empty message. After a decline, the host
 * activity is closed.
 */
package com.melletix.k9.activity.exchange.form;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.melletix.k9.Account;
import com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController;
import com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController.Response;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;

import pl.meldetro.securemail.R;

/**
 * Lets the user answer a meeting request: accept, tentative or decline, in the order of
 * Response. A decline closes the calling activity with result 100001.
 */
public class MeetingActionDialog extends DialogFragment implements DialogInterface.OnClickListener {
    /**
     * These three fields are package-private and never assigned in this class. The code that shows
     * the dialog must fill them before a tap, because onClick passes them on unchanged.
     */
    MeetingRequest meetingRequest;
    Account account;
    Calendar calendar;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.exchange_calendar_meeting_request_title)
                .setItems(R.array.exchange_calendar_meeting_responses, this)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The tapped position picks the constant, so the array resource and Response must list the
        // same entries in the same order; for example, position 2 gives the third constant,
        // DECLINED.
        Response response = Response.values()[which];
        MeetingRequestController.sendResponseForCalendar(meetingRequest, response, account, calendar, "");
        // Accept and tentative leave the activity open.
        if (response == Response.DECLINED) {
            getActivity().setResult(100001);
            getActivity().finish();
        }
    }
}
