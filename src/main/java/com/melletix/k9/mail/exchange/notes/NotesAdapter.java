/*
 * Backs a list view with one row element per note and filters those rows by search text. setNotes
 * copies the notes into a new list, stores it in allNotes and builds the rows. The filter reads
 * allNotes and writes its result back through buildElements. Counts, lookups and view types all
 * read the single slot of elements, so each refresh replaces the whole row list.
 */
package com.melletix.k9.mail.exchange.notes;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;

import com.melletix.k9.Account;
import com.melletix.k9.activity.exchange.notes.NotesFragment;
import com.melletix.k9.mail.exchange.notes.row.ExchangeNoteElement;
import com.melletix.k9.mail.exchange.notes.row.ExchangeNoteElement$IOnExpandChangeListener;
import com.melletix.k9.mail.exchange.notes.row.INoteListElement;
import com.melletix.k9.mail.exchange.notes.row.NoteListElementType;
import com.melletix.k9.mail.store.exchange.data.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class NotesAdapter extends ArrayAdapter implements ExchangeNoteElement$IOnExpandChangeListener, Filterable {
    private List<INoteListElement>  elements[];
    private Activity activity;
    private Account account;
    private int folderId;
    private EditText searchField;
    private NotesFragment fragment;

    /**
     * The unfiltered notes that the filter searches; the slot stays null until setNotes runs.
     */
    final List<Note>    allNotes[] = new List[1];
    private Set<Long> noteIds = new TreeSet<Long>();

    @Override
    public Object getItem(int i) {
        return getElement(i);
    }

    public NotesAdapter(Activity activity, int folderId, EditText searchField, Account account, NotesFragment fragment) {
        // The -1 resource id is not used for rows, since getView builds each row through its
        // element's createView.
        super(activity, -1);
        this.activity = activity;
        this.account = account;
        this.folderId = folderId;
        this.searchField = searchField;
        elements = new List[1];
        for(int i=0;i<elements.length;i++){
            elements[i] = new ArrayList<INoteListElement>();
        }
        this.fragment = fragment;
    }

    /**
     * Passes folderId as each element's list index and swaps the new list in as a whole; callers
     * must call notifyDataSetChanged afterward.
     */
    final void buildElements(List<Note> notes){
        List<INoteListElement> tmpElements = new ArrayList<INoteListElement>(notes.size());
        for (Note note : notes) {
            tmpElements.add(new ExchangeNoteElement(LayoutInflater.from(activity),note, folderId, fragment));
        }
        elements[0] = tmpElements;
    }


    public INoteListElement getElement(int position) {
        return elements[0].get(position);
    }

    @Override
    public int getViewTypeCount() {
        // There is one view type per enum constant, so a recycled view handed to createView comes
        // from a row of the same kind.
        return NoteListElementType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return getElement(position).getViewType();
    }

    @Override
    public int getCount() {
        return elements[0].size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        INoteListElement element = getElement(position);
        View view = element.createView(convertView);
        return view;
    }

    @Override
    public Filter getFilter() {
        return new NotesAdapter$1(this);
    }


    public void setNotes(List<Note> n) {

        // Copying means later changes to the caller's list do not alter allNotes.
        List<Note> lNew = new ArrayList<Note>();

        for (Note note : n)
        {
            lNew.add(note);
        }

        updateNotes(lNew);
    }

    /**
     * updates adapter data
     *
     * @param  lNewValues list of notes
     */
    private void updateNotes(List<Note> lNewValues){

        allNotes[0] = lNewValues;
        buildElements(lNewValues);

        notifyDataSetChanged();
    }
}
