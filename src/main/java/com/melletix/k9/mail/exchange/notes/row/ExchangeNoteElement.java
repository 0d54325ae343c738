/*
 * Shows one note as a list row and lets callers save it or open it for editing. createView
 * inflates the note row layout only for a fresh view and keeps its text views in a holder in the
 * view tag. Every call then refills subject, date and body through the inherited text helpers, so
 * a recycled row shows the current note.
 */
package com.melletix.k9.mail.exchange.notes.row;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.activity.exchange.notes.EditNoteActivity;
import com.melletix.k9.activity.exchange.notes.NotesFragment;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.store.exchange.data.Note;
import com.melletix.k9.mail.store.exchange.database.NotesDbManager;

import pl.meldetro.securemail.R;

public class ExchangeNoteElement extends AbstractNoteListElement implements INoteListElement {

	private final int listIndex;
    private NotesFragment fragment;

	public ExchangeNoteElement(LayoutInflater inflater, Note note, int listIndex, NotesFragment fragment) {
        super(inflater, note);
        this.listIndex = listIndex;
        this.fragment = fragment;
    }


    @Override
	public View createView(View convertView) {

		ExchangeNoteElement$ViewHolder holder;

		if (convertView == null) {

            convertView = inflater.inflate(R.layout.sp_list_row_note, null);

			holder = new ExchangeNoteElement$ViewHolder(
                    (TextView) convertView.findViewById(R.id.note_row_subject),
                    (TextView) convertView.findViewById(R.id.note_row_date),
                    (TextView) convertView.findViewById(R.id.note_row_body),
                    (LinearLayout) convertView.findViewById(R.id.note_row_top));

			convertView.setTag(holder);
		}

		// Reading the holder from the tag covers fresh and recycled rows alike; recycled rows come
		// from this layout because getViewType marks the row kind.
		holder = (ExchangeNoteElement$ViewHolder) convertView.getTag();

        CharSequence subjectText  = getSubjectText();
        CharSequence dateText  = getDateText();
        CharSequence bodyText  = getBodyText();

        holder.subjectText.setText(subjectText);
        holder.dateText.setText(dateText);
        holder.bodyText.setText(bodyText);

		return convertView;
	}


    @Override
    public int getViewType() {
        return NoteListElementType.SECURE_MAIL_EXCHANGE_NOTE_ROW.ordinal();
    }


    /**
     * Deletes the local copy first, then passes the same Note to the account's notes controller
     * through editNote.
     */
    public void saveNote(Context mContext, Account account) throws MessagingException {
        // If looking up the database throws, nothing is deleted and editNote is not reached.
        NotesDbManager.deleteNote(account.getLocalStore().getDatabase(), this.note, true);
        K9.app.getNotesController(account).editNote(this.note);
    }

    public void openEditor(Fragment fragment, String folder){
        // Uses the fragment passed in, not the one stored by the constructor.
        EditNoteActivity.start(fragment, folder,this.note);
    }
}
