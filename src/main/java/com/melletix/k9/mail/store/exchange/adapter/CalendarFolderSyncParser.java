/*
 * Binds the shared folder-sync parsing to the calendar store. The sync key is read from and
 * written to that store, and each folder the base parser creates is an EasCalendarFolder tied to
 * the same store. The constructor assigns folderTypes only after super(in, folders) returns.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.store.exchange.EasCalendarStore;
import com.melletix.k9.mail.store.exchange.EasCalendarStore.EasCalendarFolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class CalendarFolderSyncParser extends FolderSyncParser {

    private EasCalendarStore calendarStore;

    public CalendarFolderSyncParser(InputStream in, EasCalendarStore calendarStore, List<Folder> folders) throws IOException {
        super(in, folders);
        this.calendarStore = calendarStore;
        // folder types handled by the calendar store
        folderTypes = Arrays.asList(8, 13);
    }

    @Override
    protected String getStoreSyncKey() {
        return calendarStore.getStoreSyncKey();
    }

    @Override
    protected void setStoreSyncKey(String key) {
        calendarStore.setStoreSyncKey(key);
    }

    @Override
    protected EasAbstractFolder createFolder(String serverId, String name, int folderType) {
        // requireNonNull makes a null store fail here with NullPointerException, rather than
        // producing a folder with no store behind it.
        return new EasCalendarStore.EasCalendarFolder(Objects.requireNonNull(calendarStore), serverId, name, folderType);
    }
}
