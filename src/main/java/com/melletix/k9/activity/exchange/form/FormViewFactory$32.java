package com.melletix.k9.activity.exchange.form;

import android.support.v4.app.Fragment;
import android.view.View;

import com.melletix.k9.Account;
import com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController;
import com.melletix.k9.mail.exchange.calendar.meetings.MeetingRequestController.Response;
import com.melletix.k9.mail.store.exchange.data.Calendar;
import com.melletix.k9.mail.store.exchange.data.MeetingRequest;

final class FormViewFactory$32 implements View.OnClickListener
{
    final Account val$account;
    final Calendar val$calendar;
    final Fragment val$fragment;
    final MeetingRequest val$request;
    
    FormViewFactory$32(final MeetingRequest val$request, final Account val$account, final Calendar val$calendar, final Fragment val$fragment) {
        this.val$request = val$request;
        this.val$account = val$account;
        this.val$calendar = val$calendar;
        this.val$fragment = val$fragment;
    }
    
    @Override
    public void onClick(final View view) {
        MeetingRequestController.sendResponseForCalendar(this.val$request, MeetingRequestController.Response.DECLINED, this.val$account, this.val$calendar, "");
        // Result code 100001 tells the calling activity that the request was declined.
        this.val$fragment.getActivity().setResult(100001);
        this.val$fragment.getActivity().finish();
    }
}
