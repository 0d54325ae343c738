/*
 * Lets the user pick which namespaces of a single account a search covers, using a checkable list
 * with a select-all toggle placed above it. mCheckedFolders is the one record of the choices. It
 * is filled from the search's folder list at creation, pushed into the list view when the dialog
 * shows, and updated by taps on items and on the toggle. The OK handler reads it, writes the
 * checked names back with setSearchableFolders and calls the confirm listener. The fragment is
 * retained across configuration changes, and OK with nothing checked only shows a toast.
 */
package com.melletix.k9.search;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.ListView;

import pl.meldetro.securemail.R;

public class MultipleFolderChoiceDialogFragment extends SherlockDialogFragment {

    LocalSearch mSearch;
    DialogInterface.OnClickListener mConfirmListener;
    /**
     * List of namespaces offered as choices.
     */
    private List<String> mNamespaces;
    /**
     * One entry per namespace, in the order of mNamespaces; true means that folder is chosen.
     */
    boolean[] mCheckedFolders;
    /**
     * Captured at creation so the show listener can apply the initial checks.
     */
    ListView mDialogListView;

    public static SherlockDialogFragment newInstance(LocalSearch search, ArrayList<String> namespaces) {
        MultipleFolderChoiceDialogFragment f = new MultipleFolderChoiceDialogFragment();

        Bundle args = new Bundle();
        args.putParcelable("MSEARCH", search);
        args.putStringArrayList("MNAMESPACES", namespaces);
        f.setArguments(args);
        // Retaining the instance keeps mCheckedFolders and the listener across a configuration
        // change; onDestroyView checks this flag.
        f.setRetainInstance(true);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args == null || !args.containsKey("MSEARCH") || !args.containsKey("MNAMESPACES") ||
                args.get("MSEARCH") == null) {
            throw new IllegalStateException("No arguments for the folder picker dialog");
        }
        mSearch = (LocalSearch) args.get("MSEARCH");
        mNamespaces = args.getStringArrayList("MNAMESPACES");

        // An empty account set also passes, because getAccountUuids reports it as the single entry
        // "allAccounts".
        if (mSearch.getAccountUuids().length != 1) {
            throw new IllegalStateException("Invalid account count, dialog can be shown only for one account");
        }

        // The search's own folder list; it is only read here, and the OK handler replaces its
        // contents.
        List<String> checkedFolders = mSearch.getFolderNames();
        final String[] folderNames = new String[mNamespaces.size()];
        mNamespaces.toArray(folderNames);
        mCheckedFolders = new boolean[mNamespaces.size()];
        boolean anyFolderChecked = false;
        for (int i =0; i < folderNames.length; i++) {
            boolean checked = checkedFolders.contains(folderNames[i]);
            mCheckedFolders[i] = checked;
            if (checked) {
                anyFolderChecked = true;
            }
        }
        // none of the folders is checked => check all of them
        if (!anyFolderChecked) {
            for (int i =0; i < folderNames.length; i++) {
                mCheckedFolders[i] = true;
            }
        }

        // "Select all" toggle shown above the folder list
        final CheckedTextView selectAllTextView =
            (CheckedTextView)LayoutInflater.from(getActivity()).inflate(
                    R.layout.select_dialog_multichoice_holo, null);
        selectAllTextView.setText(R.string.advanced_search_select_all);
        // Starts checked only when every folder is already checked; an empty namespace list also
        // counts as all checked.
        selectAllTextView.setChecked(isAllChecked());
        selectAllTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // CheckedTextView does not toggle itself on click, so the new state is computed
                // from the current one and applied to the toggle and to every folder.
                boolean checked = !((CheckedTextView) v).isChecked();
                selectAllTextView.setChecked(checked);
                setAllChecked(checked);
            }
        });

        // AlertDialog
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
        .setTitle(R.string.advanced_search_activity_search_in)
        .setPositiveButton(R.string.ok_action, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (hasCheckedFolders()) {
                    // With every folder checked, the full namespace array is stored; both branches
                    // store names in namespace order.
                    if (isAllChecked()) {
                        mSearch.setSearchableFolders(new ArrayList<String>(Arrays.asList(folderNames)));
                    } else {
                        List<String> checkedFolders = new ArrayList<String>();
                        for (int i = 0; i < mCheckedFolders.length; i++) {
                            if (mCheckedFolders[i]) {
                                checkedFolders.add(folderNames[i]);
                            }
                        }
                        mSearch.setSearchableFolders(checkedFolders);
                    }

                    mConfirmListener.onClick(dialog, which);
                } else {
                    Toast.makeText(getActivity(), R.string.advanced_search_activity_at_least_one_folder,
                            Toast.LENGTH_LONG).show();
                }

            }
        })
        .setView(selectAllTextView)
        .setMultiChoiceItems(folderNames, null, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog,
                    int clickedIndex, boolean isChecked) {
                mCheckedFolders[clickedIndex] = isChecked;

                if (!isChecked) {
                    //when item unchecked, disable select all
                    selectAllTextView.setChecked(false);
                } else {
                    //when items is checked and all others were already checked, enable select all
                    if (isAllChecked()) {
                        selectAllTextView.setChecked(true);
                    }
                }
            }
        }).create();

        // PRESTATE OF LIST ITEMS
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Applies the stored choices each time the dialog is shown.
                for (int i = 0; i < mCheckedFolders.length; i++) {
                    mDialogListView.setItemChecked(i, mCheckedFolders[i]);
                }
            }
        });

        // Necessary to show prestate of list items
        mDialogListView = dialog.getListView();

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // the retained picker stays over a configuration change: its old dialog must not dismiss it
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    /**
     * Pass listener to be notified when checked folders for search are confirmed.
     */
    public void setConfirmListener(DialogInterface.OnClickListener confirmListener) {
        this.mConfirmListener = confirmListener;
    }

    /**
     * Apply checked state to all items in dialog.
     */
    void setAllChecked(boolean checked){
        // Works on the dialog's list view, whose item count matches mCheckedFolders because both
        // come from the same namespace list; the array and the visible checks are updated
        // together.
        ListView folderList = ((AlertDialog)getDialog()).getListView();
        int folderCount = folderList.getAdapter().getCount();
        for (int i = 0; i < folderCount; i++) {
            mCheckedFolders[i] = checked;
            folderList.setItemChecked(i, checked);
        }
    }

    /**
     * Calculate if any folder is selected.
     */
    final boolean hasCheckedFolders() {
        // Gives false for an empty list, so OK with no namespaces only shows the toast.
        boolean anyFolderChecked = false;
        for (int i = 0; i < mCheckedFolders.length; i++) {
            if (mCheckedFolders[i]) {
                anyFolderChecked = true;
                break;
            }
        }
        return anyFolderChecked;
    }
    
	/**
	 * Check if all folders are already checked.
	 */
	final boolean isAllChecked() {
		// Stops at the first unchecked entry; an empty array counts as all checked.
		boolean allFoldersChecked = true;
	    for (int i =0; i < mCheckedFolders.length; i++) {
	        if (!mCheckedFolders[i]) {
	        	allFoldersChecked = false;
	        	break;
	        }
	    }
	    return allFoldersChecked;
	}
	
}
