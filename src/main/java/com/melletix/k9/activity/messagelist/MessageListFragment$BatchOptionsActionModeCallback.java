/*
 * Action-mode callback for batch operations on the fragment's selected messages. It inflates the
 * batch menu, and on each prepare it recomputes which items are visible from the selection. The
 * last computed states are cached in four Boolean fields, so the menu is touched only when a value
 * changes. Clicks dispatch to the matching fragment operation, the batch selection is updated
 * after every click, and ending the mode clears the fragment's reference and deselects everything.
 */
package com.melletix.k9.activity.messagelist;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.melletix.k9.activity.FolderOperation;
import com.melletix.k9.mail.Flag;

import java.util.List;

import pl.meldetro.securemail.R;

class MessageListFragment$BatchOptionsActionModeCallback implements ActionMode.Callback {
    final MessageListFragment fragment;
    /**
     * These four caches start null, which forces the first prepare to set the visibility of every
     * item.
     */
    private Boolean readState = null;
    private Boolean flaggedState = null;
    private Boolean copyAllowed = null;
    private Boolean moveAllowed = null;

    MessageListFragment$BatchOptionsActionModeCallback(MessageListFragment messageListFragment) {
        this.fragment = messageListFragment;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.message_list_batch_opts_action_mode, menu);
        // Returning true lets the action mode be created.
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        Boolean bool = true;
        boolean changed = false;
        boolean readVisible = this.fragment.hasMessageInState(false);
        // Mark-read and mark-unread are exclusive: exactly one is visible, chosen by
        // hasMessageInState(false).
        if (this.readState == null || readVisible != this.readState.booleanValue()) {
            this.readState = Boolean.valueOf(readVisible);
            menu.findItem(R.id.batch_mark_read).setVisible(readVisible);
            menu.findItem(R.id.batch_mark_unread).setVisible(!readVisible);
            changed = true;
        }
        boolean visible = this.fragment.hasMessageInState(true);
        if (this.flaggedState == null || visible != this.flaggedState.booleanValue()) {
            this.flaggedState = Boolean.valueOf(visible);
            menu.findItem(R.id.batch_flag).setVisible(visible);
            // bool is always true here, so this is simply !visible, which makes flag and unflag
            // exclusive as well.
            menu.findItem(R.id.batch_unflag).setVisible(!visible ? bool.booleanValue() : false);
            changed = true;
        }
        // One MOVE check controls three items: archive, spam and move always share one visibility.
        visible = this.fragment.canRunOperation(this.fragment.getSelectedMessages(), FolderOperation.MOVE);
        if (this.moveAllowed == null || visible != this.moveAllowed.booleanValue()) {
            this.moveAllowed = Boolean.valueOf(visible);
            menu.findItem(R.id.batch_archive_op).setVisible(visible);
            menu.findItem(R.id.batch_spam_op).setVisible(visible);
            menu.findItem(R.id.batch_move_op).setVisible(visible);
            changed = true;
        }
        // COPY is checked on its own, so copy can be visible while the move group is hidden.
        visible = this.fragment.canRunOperation(this.fragment.getSelectedMessages(), FolderOperation.COPY);
        if (this.copyAllowed == null || visible != this.copyAllowed.booleanValue()) {
            this.copyAllowed = Boolean.valueOf(visible);
            menu.findItem(R.id.batch_copy_op).setVisible(visible);
            changed = true;
        }
        // True only if some item's visibility was changed; an unchanged selection returns false.
        return changed;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        // bool starts true and becomes false only for an unknown item id, so it serves as the
        // handled result.
        Boolean bool = true;
        try {
            List selectedMessages = this.fragment.getSelectedMessages();
            switch (menuItem.getItemId()) {
                case R.id.batch_copy_op:
                    this.fragment.copyMessages(selectedMessages);
                    break;
                case R.id.batch_move_op:
                    this.fragment.moveMessages(selectedMessages, bool.booleanValue());
                    break;
                case R.id.batch_archive_op:
                    this.fragment.archiveMessages(selectedMessages);
                    break;
                case R.id.batch_spam_op:
                    this.fragment.markMessagesAsSpam(selectedMessages);
                    break;
                case R.id.batch_select_all:
                    // Passes true, so every message is selected rather than the selection being
                    // toggled.
                    this.fragment.setAllSelected(bool.booleanValue());
                    break;
                case R.id.batch_delete:
                    this.fragment.deleteMessages(selectedMessages);
                    break;
                case R.id.batch_mark_read:
                    this.fragment.setMessagesFlag(selectedMessages, Flag.SEEN, true);
                    break;
                case R.id.batch_mark_unread:
                    this.fragment.setMessagesFlag(selectedMessages, Flag.SEEN, false);
                    break;
                case R.id.batch_flag:
                    this.fragment.setMessagesFlag(selectedMessages, Flag.FLAGGED, true);
                    break;
                case R.id.batch_unflag:
                    this.fragment.setMessagesFlag(selectedMessages, Flag.FLAGGED, false);
                    break;
                default:
                    bool = Boolean.valueOf(false);
                    break;
            }
            return bool.booleanValue();
        } finally {
            // In finally, so the batch selection is updated after every click, including unknown
            // ids and operations that throw.
            this.fragment.updateBatchSelection();
        }
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        // The reference is cleared first, so batchActionMode is already null when
        // setAllSelected(false) runs.
        this.fragment.batchActionMode = null;
        this.fragment.setAllSelected(false);
    }
}
