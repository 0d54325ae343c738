/*
 * Walks a folder-sync response, keeping the store's sync key current and adding newly announced
 * folders to the caller's list. parse checks the status element, stores the new sync key and hands
 * the changes element to parseFolderChanges. That method in turn sends each folder addition to
 * parseFolder. Subclasses supply the key storage, the folder factory and folderTypes, which must
 * be assigned before parsing because parseFolder reads it directly.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import com.melletix.k9.MLog;
import com.melletix.k9.mail.EasAbstractFolder;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.exchange.EasUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public abstract class FolderSyncParser extends Parser {

    /**
     * Type codes whose folders are kept; folders of any other type in the response are dropped.
     */
    public List<Integer> folderTypes;
    /**
     * The caller's list, appended to in place by parseFolder.
     */
    private List<Folder> folders;

    public FolderSyncParser(InputStream in, List<Folder> folders) throws IOException {
        super(in);
        this.folders = folders;
    }

    protected abstract void setStoreSyncKey(String syncKey);
    protected abstract String getStoreSyncKey();
    protected abstract EasAbstractFolder createFolder(String serverId, String name, int type);

    @Override
    public boolean parse() throws IOException {
        boolean resync = false;
        // The response must open with tag 470; anything else fails at once.
        if (nextTag(0) != 470) {
            throw new EasParserException();
        }
        while (nextTag(0) != END) {
            if (tag == 460) {
                int status = getValueInt();
                handleStatus(status);
                // Only status 1 passes; every other value either marks a resync or throws.
                if (status != 1) {
                    MLog.error("mySecureMail", "FolderSync failed: " + status);
                    if (status == 9) {
                        // Setting the key to "0" makes the next sync start over; parsing continues
                        // and parse returns true.
                        this.setStoreSyncKey("0");
                        resync =true;
                        MLog.error("mySecureMail", "Bad sync key; RESET and delete all folders");
                    } else if (status == 6) {
                        // Status 6 keeps the current key but still asks for a resync.
                        resync = true;
                        MLog.error("mySecureMail", "Server misconfiguration, temporary system issue, or bad item. This is frequently a transient condition.");
                    } else if (EasUtils.isTooManyRequestsStatus(status)) {
                        MLog.error("mySecureMail", "Need provisioning.");
                        throw new EasNeedsProvisioningException("Need provisioning");
                    } else if (status == 177) {
                        MLog.error("mySecureMail", "Too many devices.");
                        throw new EasTooManyDevicesException("Too many devices.");
                    } else {
                        MLog.error("mySecureMail", "Throwing IOException; will retry later");
                        throw new EasParserException("Folder status error");
                    }
                }
            } else if (tag == 466) {
                this.setStoreSyncKey(getValue());
                logMessages("New Account SyncKey: ", this.getStoreSyncKey());
            } else if (tag == 462) {
                parseFolderChanges();
            } else {
                skipTag();
            }
        }
        // True only after a status of 9 or 6; false when the status was 1 or absent.
        return resync;
    }

    public void parseFolder() throws IOException {
        String name = null;
        String serverId = null;
        String parentId = null;
        // Stays 0 when the folder carries no type element, so such a folder is kept only if 0 is
        // in folderTypes.
        int type = 0;
        while (nextTag(463) != END) {
            switch (tag) {
                case 455:
                    serverId = getValue();
                    break;
                case 456:
                    name = getValue();
                    break;
                case 457:
                    parentId = getValue();
                    break;
                case 458:
                    type = getValueInt();
                    break;
                default:
                    skipTag();
            }
        }

        // if this type is part of our "accepted" list, we save it here
        if (folderTypes.contains(type)) {
            EasAbstractFolder f = this.createFolder(serverId, name, type);
            folders.add(f);
            // The parent is set after the folder is already in the list; a missing parent leaves
            // the folder as createFolder built it.
            if (parentId != null) {
                f.setParentId(parentId);
            }
        }
    }

    public void parseFolderChanges() throws IOException {
        while (nextTag(462) != END) {
            if (tag == 463) {
                parseFolder();
            } else if (tag == 464) {
                parseFolderDelete();
            } else if (tag == 465) {
                parseFolderUpdate();
            } else if (tag == 471) {
                // The value of tag 471 is read only to move past it.
                getValueInt();
            } else {
                skipTag();
            }
        }
    }


    void logMessages(String... messages ) {
        // Logs the pieces as one bracketed list, e.g. [New Account SyncKey: , 42].
        MLog.info("mySecureMail", Arrays.toString(messages));
    }

    public void parseFolderDelete() throws IOException {

    }

    public void parseFolderUpdate() throws IOException {

    }
}
