/*
 * Loads a FolderInfoHolder for the state's local folder on a background thread through the support
 * AsyncTaskLoader, and caches the last result. onStartLoading first redelivers any cached value,
 * then forces a load if content changed or nothing is cached. loadInBackground calls
 * loadFolderInfo. deliverResult routes through setFolderInfo, which stores the value and passes it
 * on only while the loader is started.
 */
package com.melletix.k9.activity.messagelist;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.melletix.k9.Account;
import com.melletix.k9.activity.FolderInfoHolder;
import com.melletix.k9.mail.store.AbstractLocalFolder;

public class MessageListFragment$FolderInfoHolderLoader extends AsyncTaskLoader
{
    private final MainActivityState state;
    private FolderInfoHolder folderInfo;
    
    public MessageListFragment$FolderInfoHolderLoader(final Context context, final MainActivityState state) {
        super(context);
        this.state = state;
    }
    
    /**
     * Returns null when the state has no account or no local folder, and callers receive that null
     * as the loaded result.
     */
    public FolderInfoHolder loadFolderInfo() {
        FolderInfoHolder holder = null;
        final Account account = this.state.getAccount();
        if (account != null) {
            final AbstractLocalFolder localFolder = this.state.getLocalFolder();
            if (localFolder != null) {
                holder = FolderInfoHolder.fromLocalFolder(localFolder);
            }
        }
        return holder;
    }
    
    public void setFolderInfo(final FolderInfoHolder folderInfo) {
        this.folderInfo = folderInfo;
        // A result that arrives while the loader is stopped is kept in folderInfo without being
        // delivered. The next onStartLoading delivers it.
        if (this.isStarted()) {
            super.deliverResult(folderInfo);
        }
    }
    
    @Override
    protected void onStartLoading() {
        if (this.folderInfo != null) {
            this.setFolderInfo(this.folderInfo);
        }
        // takeContentChanged also clears the changed flag, so one change triggers one reload. A
        // null cache forces a load, including after loadFolderInfo returned null, so every start
        // retries in that case.
        if (this.takeContentChanged() || this.folderInfo == null) {
            this.forceLoad();
        }
    }
    
    @Override
    protected void onStopLoading() {
        this.cancelLoad();
    }
    
    @Override
    protected void onReset() {
        super.onReset();
        // Any load in flight is cancelled before the cache is dropped, so after a reset the loader
        // starts with nothing cached.
        this.onStopLoading();
        if (this.folderInfo != null) {
            this.folderInfo = null;
        }
    }
    
    @Override
    public Object loadInBackground() {
        return this.loadFolderInfo();
    }
    
    @Override
    public void deliverResult(final Object o) {
        this.setFolderInfo((FolderInfoHolder)o);
    }
}
