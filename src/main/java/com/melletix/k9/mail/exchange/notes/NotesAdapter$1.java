package com.melletix.k9.mail.exchange.notes;

import android.widget.Filter;

import com.melletix.k9.mail.store.exchange.data.Note;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter over adapter.allNotes that replaces only the displayed rows. allNotes itself is left
 * unchanged.
 */
class NotesAdapter$1 extends Filter
   {
       final NotesAdapter adapter;
       
       NotesAdapter$1(NotesAdapter adapter)
       {
           this.adapter = adapter;
       }

       @Override
       protected void publishResults(CharSequence constraint, android.widget.Filter.FilterResults results)
       {
           // Nothing is rebuilt when values is null.
           List aResults[] = (List[])results.values;
           if(aResults != null)
           {
               adapter.buildElements(aResults[0]);
               adapter.notifyDataSetChanged();
           }
       }

       /**
        * Runs on the Filter worker thread, and publishResults applies the result on the UI thread.
        */
       @Override
       protected Filter.FilterResults performFiltering(CharSequence constraint)
       {
           android.widget.Filter.FilterResults fr = new android.widget.Filter.FilterResults();
           List resultNotes[] = new List[adapter.allNotes.length];
           // A case-insensitive substring match on subject or body. An empty constraint matches
           // every note, and "shop" matches a subject of "Shopping list".
           CharSequence ch = constraint.toString().toLowerCase();
           for(int i = 0; i < adapter.allNotes.length; i++)
           {
               List notes = new ArrayList();
               for(int j = 0; j < adapter.allNotes[i].size(); j++)
               {
                   boolean matchesSubject = adapter.allNotes[i].get(j).getSubject().toLowerCase().contains(ch.toString());
                   boolean matchesContent = adapter.allNotes[i].get(j).getBody().toLowerCase().contains(ch.toString());
                   if(matchesSubject || matchesContent)
                       notes.add(adapter.allNotes[i].get(j));
               }

               resultNotes[i] = notes;
           }

           // Here count is the number of lists, one per allNotes slot.
           fr.count = resultNotes.length;
           fr.values = resultNotes;
           return fr;
       }
   }
