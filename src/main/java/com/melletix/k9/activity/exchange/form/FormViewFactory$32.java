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
    final Account account;
    final Calendar calendar;
    final Fragment fragment;
    final MeetingRequest request;
    
    FormViewFactory$32(final MeetingRequest request, final Account account, final Calendar calendar, final Fragment fragment) {
        this.request = request;
        this.account = account;
        this.calendar = calendar;
        this.fragment = fragment;
    }
    
    @Override
    public void onClick(final View view) {
        MeetingRequestController.sendResponseForCalendar(this.request, MeetingRequestController.Response.DECLINED, this.account, this.calendar, "");
        // Result code 100001 tells the calling activity that the request was declined.
        this.fragment.getActivity().setResult(100001);
        this.fragment.getActivity().finish();
    }
}
