/*
 * Filters the adapter's notes by search text, keeping those whose subject or body contains it,
 * ignoring case. performFiltering builds one filtered list for each slot of allNotes.
 * publishResults then rebuilds the rows from the first list and refreshes the view.
 */
package com.melletix.k9.mail.exchange.notes;

import android.widget.Filter;

import com.melletix.k9.mail.store.exchange.data.Note;

import java.util.ArrayList;
import java.util.List;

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
           List filtered[] = (List[])results.values;
           // Null results leave the current rows as they are.
           if(filtered != null)
           {
               adapter.buildElements(filtered[0]);
               adapter.notifyDataSetChanged();
           }
       }

       @Override
       protected Filter.FilterResults performFiltering(CharSequence constraint)
       {
           android.widget.Filter.FilterResults filterResults = new android.widget.Filter.FilterResults();
           List resultNotes[] = new List[adapter.allNotes.length];
           // The query is lowercased once here, while each note's subject and body are lowercased
           // per comparison, so "Plan" matches a body "weekly planning".
           CharSequence query = constraint.toString().toLowerCase();
           for(int i = 0; i < adapter.allNotes.length; i++)
           {
               List notes = new ArrayList();
               for(int j = 0; j < adapter.allNotes[i].size(); j++)
               {
                   boolean matchesSubject = adapter.allNotes[i].get(j).getSubject().toLowerCase().contains(query.toString());
                   boolean matchesContent = adapter.allNotes[i].get(j).getBody().toLowerCase().contains(query.toString());
                   if(matchesSubject || matchesContent)
                       notes.add(adapter.allNotes[i].get(j));
               }

               resultNotes[i] = notes;
           }

           // count is the number of slots, not of matches, so it is 1 even when no note matches.
           filterResults.count = resultNotes.length;
           filterResults.values = resultNotes;
           return filterResults;
       }
   }
