package com.melletix.k9.activity;

import android.content.Context;

import com.melletix.k9.Account;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.store.AbstractLocalFolder;

/**
 * The folder a message list shows: its name, the name shown for it and whether loading it failed.
 */
public class FolderInfoHolder {

    public Folder folder;
    public String name;
    public String displayName;
    public boolean loadingFailed;

    public FolderInfoHolder() {
    }

    public FolderInfoHolder(Context context, Folder folder, Account account) {
        this.folder = folder;
        this.name = folder.getName();
        this.displayName = folder.getRemoteName() != null ? folder.getRemoteName() : name;
    }

    public static FolderInfoHolder fromLocalFolder(AbstractLocalFolder localFolder) {
        return new FolderInfoHolder(null, localFolder, localFolder.getAccount());
    }
}
