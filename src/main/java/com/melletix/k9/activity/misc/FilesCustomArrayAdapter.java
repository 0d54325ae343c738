/*
 * Adapter that shows FileExplorer entries as rows and turns taps into navigation or a file choice.
 * Each bound row gets a SetClickListener holding its position. A tap highlights that row, then
 * either reports a directory to the IPathCallback and, if readable, swaps in its listing from the
 * shared FileExplorer, or passes a file's root-relative path to the OnFileChosenListener. The
 * selections vector runs parallel to files and is rebuilt with clearSelections whenever files is
 * replaced.
 */
package com.melletix.k9.activity.misc;

import android.app.Activity;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Vector;

import pl.meldetro.securemail.R;

public class FilesCustomArrayAdapter extends ArrayAdapter
{

    /**
     * Replaced on each readable directory tap, which is why getCount, getItem and getFile read
     * this field rather than the list given to the superclass.
     */
    List<FileExplorer.AvailableFile> files           ;
    Activity                         activity        ;
    // selections.get(0) = false  means, that 0 element is not selected
    Vector<Boolean>                  selections      ;
    FileExplorer                     fileExplorer    ;
    /**
     * Root-relative path of the last chosen file; null before any choice and after any directory
     * tap.
     */
    String                           selectedPath    ;
    /**
     * Position of the last chosen file, -1 until one is chosen; a directory tap does not reset it.
     */
    int                              selectedPosition ;
    OnFileChosenListener             fileChosenListener ;
    final IPathCallback              pathCallback   ;
    FileExplorer.SUPPORTED_FILE_TYPES fileTypes       ;


    public static interface  OnFileChosenListener  {

        public void onFileChosen( String path ) ;
    }


    @Override
    public Object getItem(int position)
    {
        return getFile(position);
    }

    /**
     * Must be called before a file row is tapped, since onClick invokes the listener without a
     * null check.
     */
    public void setOnFileChosenListener( OnFileChosenListener onFileChosenListener )
    {


        this.fileChosenListener = onFileChosenListener ;
    }




    public FilesCustomArrayAdapter(Activity activity, List<FileExplorer.AvailableFile> availableFiles, IPathCallback callback, FileExplorer.SUPPORTED_FILE_TYPES fileType)
    {
        super(activity, R.layout.file_explorer_row, availableFiles);
        this.files = availableFiles;
        this.activity = activity;
        this.selections = new Vector<Boolean>();
        // Must follow the assignment of files, because clearSelections sizes selections from it.
        this.clearSelections();
        // Shares the single FileExplorer, so external storage becomes the root only if no instance
        // existed yet, and browsing resumes wherever an earlier adapter left it.
        this.fileExplorer = FileExplorer.getInstance( Environment.getExternalStorageDirectory() ) ;
        this.selectedPath = null ;
        this.selectedPosition = -1 ;
        this.pathCallback = callback ;
        this.fileTypes = fileType ;
    }

    
    
    /**
     * Removes all selections. Sets all available files selections to false.
     */
    protected void clearSelections()
    {
        this.selections.clear();
        // One FALSE per file keeps selections the same length as files, so one position indexes
        // both.
        for (int i = 0; i < this.files.size(); i++)
        {
            this.selections.add(Boolean.FALSE);
        }
    }

    @Override
    public int getCount()
    {
        return files.size();
    }

    public FileExplorer.AvailableFile getFile(int position)
    {
        return files.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Sets the file name text and a click listener on it, and highlights the
     * row if it is the selected one.
     */
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        if (convertView == null)
        {
            LayoutInflater inflater = activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.file_explorer_row, null);
            viewHolder = new ViewHolder();
            viewHolder.fileName = (TextView) convertView
                    .findViewById(R.id.file_name);
            viewHolder.fileNameLayout = (LinearLayout) convertView
                    .findViewById(R.id.file_name_layout);
            convertView.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        viewHolder.fileName.setText(this.files.get(position).getName());
        // A fresh listener per bind captures this row's current position, replacing any left on a
        // recycled row.
        viewHolder.fileName.setOnClickListener(new SetClickListener(this,
                position));

        if (this.selections.get(position))
            viewHolder.fileNameLayout
                    .setBackgroundResource(R.drawable.dropdown_select);
        else
            viewHolder.fileNameLayout
                    .setBackgroundResource(android.R.color.transparent);
        return convertView;
    }

    class SetClickListener implements OnClickListener
    {

        final FilesCustomArrayAdapter fca;
        private int                   position;

        public SetClickListener(FilesCustomArrayAdapter filesCustomArrayAdapter, int position)
        {
            super();
            this.fca = filesCustomArrayAdapter;
            this.position = position;
        }

        @Override
        public void onClick(View v)
        {
            // Ignores a position beyond the current list.
            if ( this.position < this.fca.files.size() )
            {
                // Only the tapped row stays highlighted; for a readable directory this highlight
                // is discarded once the new list loads.
                this.fca.clearSelections();
                this.fca.selections.set(this.position, true);
                this.fca.notifyDataSetChanged();

                /*
                 * Load view when directory too
                 */
                File selectedFile = new File( this.fca.files.get( this.position ).getPath() ) ;
                if ( selectedFile.isDirectory() )
                {
                    // The callback gets the path even when the directory cannot be read and no
                    // navigation follows.
                    this.fca.pathCallback.onPathChanged( selectedFile.getAbsolutePath() ) ;
                    this.fca.selectedPath = null ;
                    if ( selectedFile.canRead() ){
                        // changeDirectory moves the shared explorer and returns the new listing;
                        // selections are rebuilt next to match its size.
                        this.fca.files = this.fca.fileExplorer.changeDirectory( selectedFile , this.fca.fileTypes ) ;
                        this.fca.clearSelections();
                        fca.notifyDataSetChanged();
                    } else {
                        this.fca.makeToast(  selectedFile.getName()+ this.fca.activity.getResources().getString( R.string.select_file_folder_acess_danied  ), Toast.LENGTH_SHORT ).show() ;
                    }
                }
                else
                {  //in other cases (not directory) we want to set selectedPath to the new value and notify listeners about that value to allow them to make some action with that value
                    // Strips the root path plus '/' from the front, e.g. root /sdcard and path
                    // /sdcard/certs/a.pfx give certs/a.pfx; replaceFirst reads that prefix as a
                    // regular expression.
                    this.fca.selectedPath = this.fca.files.get(this.position).getPath().replaceFirst( this.fca.fileExplorer.rootDirectory+"/" , "" ) ;
                    this.fca.selectedPosition = this.position ;
                    this.fca.fileChosenListener.onFileChosen( this.fca.selectedPath ) ;
                }
            }
        }

    }

    /**
     * Caches the row's views so findViewById is not called for every row.
     *
     */
    static class ViewHolder
    {
        TextView     fileName;
        LinearLayout fileNameLayout ;
    }

    /**
     * Builds a toast on the adapter's context without showing it, so callers must call show().
     */
    final Toast makeToast( String message, int toastTime )
    {
        return Toast.makeText( getContext(), message, toastTime );
    }
}
