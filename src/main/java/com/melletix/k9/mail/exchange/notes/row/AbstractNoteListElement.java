/*
 * Holds one note and a layout inflater for a list row and turns the note's fields into display
 * text. Subject and body are read as HTML, and a null or empty value is shown as empty text.
 */
package com.melletix.k9.mail.exchange.notes.row;

import android.text.Html;
import android.view.LayoutInflater;

import com.melletix.k9.mail.store.exchange.data.Note;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressWarnings("unchecked")
public abstract class AbstractNoteListElement
{
    protected Note  note;

    protected LayoutInflater inflater;

    public AbstractNoteListElement(LayoutInflater inflater, Note note) {
        this.note = note;
        this.inflater = inflater;
    }

    protected CharSequence getSubjectText() {

        CharSequence subjectText;

        String subject = note.getSubject();

        boolean isEmpty = (subject==null || subject.isEmpty()) ? true : false;

        if (isEmpty) {
            subjectText = "";
        } else {
            // Html.fromHtml turns markup into styled text, so <b>Plan</b> shows as bold Plan.
            subjectText = Html.fromHtml(subject);
        }

        return subjectText;
    }

    protected CharSequence getDateText() {
        CharSequence dateText;

        Date lastModifiedDate = note.getLastModifiedDate();


        String dateFormat = "dd.MM.yyyy";


        // A new formatter is made on each call, using the default locale and time zone. The
        // pattern gives a two-digit day and month and a four-digit year, joined by dots.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);

        String formattedDate = sdf.format(lastModifiedDate);

        dateText = formattedDate;


        return dateText;
    }

    protected CharSequence getBodyText() {
        CharSequence bodyText;

        String body = note.getBody();

        boolean isEmpty = body == null || body.isEmpty() ?  true : false;

        if (isEmpty) {
            bodyText = "";
        } else {
            bodyText = Html.fromHtml(body);
        }

        return bodyText;
    }

}
