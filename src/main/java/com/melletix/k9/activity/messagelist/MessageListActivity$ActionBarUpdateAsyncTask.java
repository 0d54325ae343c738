package com.melletix.k9.activity.messagelist;

import android.os.AsyncTask;

import com.actionbarsherlock.app.ActionBar;
import com.melletix.k9.MLog;
import com.melletix.k9.activity.dashboard.DashboardFragment;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.search.ConditionsTreeNode;
import com.melletix.k9.search.SearchSpecification;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.Searchfield;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

import pl.meldetro.securemail.R;

/**
 * Builds the action bar title off the main thread. Here applyResult set to true means the result may
 * be applied; cancel() and any failure set it to false.
 */
class MessageListActivity$ActionBarUpdateAsyncTask extends AsyncTask<Void, Void, MessageListActivity$Title> {
    final MessageListActivity activity;
    private AtomicBoolean applyResult = new AtomicBoolean(false);

    MessageListActivity$ActionBarUpdateAsyncTask(MessageListActivity messageListActivity) {
        this.activity = messageListActivity;
    }

    @Override
    protected MessageListActivity$Title doInBackground(Void... voids) {
        this.applyResult.set(true);
        try {
            StringBuilder titleBuilder = new StringBuilder();
            StringBuilder subtitleBuilder = new StringBuilder();
            switch (this.activity.mainState.getMode()) {
                case ACCOUNT_FLAGGED:
                    titleBuilder.append(this.activity.getString(R.string.flagged_modifier));
                    subtitleBuilder.append(this.activity.mainState.getAccount() != null ? this.activity.mainState.getAccount().getEmail() : "");
                    break;
                case ACCOUNT_UNREAD:
                    titleBuilder.append(this.activity.getString(R.string.unread_modifier));
                    subtitleBuilder.append(this.activity.mainState.getAccount() != null ? this.activity.mainState.getAccount().getEmail() : "");
                    break;
                case UNIFIED_INBOX: {
                    boolean unreadOnly = false;
                    boolean flaggedOnly = false;
                    Iterator<ConditionsTreeNode> it = this.activity.mainState.getSearch().getConditionNodes().iterator();
                    while (it.hasNext()) {
                        ConditionsTreeNode conditionsTreeNode = it.next();
                        // Unread-only and flagged-only are detected from the search conditions.
                        // The unread count is appended only for the plain unified inbox.
                        if (conditionsTreeNode.condition.field == SearchSpecification.Searchfield.READ && conditionsTreeNode.condition.attribute == SearchSpecification.Attribute.NOT_CONTAINS && conditionsTreeNode.condition.value.equals("SEEN")) {
                            unreadOnly = true;
                        }
                        if (conditionsTreeNode.condition.field == SearchSpecification.Searchfield.FLAGGED && conditionsTreeNode.condition.attribute == SearchSpecification.Attribute.CONTAINS && conditionsTreeNode.condition.value.equals("FLAGGED")) {
                            flaggedOnly = true;
                        }
                    }
                    if (unreadOnly) {
                        titleBuilder.append(this.activity.getString(R.string.unread_modifier) + ": ");
                    }
                    if (flaggedOnly) {
                        titleBuilder.append(this.activity.getString(R.string.flagged_modifier) + ": ");
                    }
                    titleBuilder.append(this.activity.getString(R.string.integrated_inbox_title));
                    DashboardFragment dashboardFragment = (DashboardFragment) this.activity.getSupportFragmentManager().findFragmentById(R.id.message_list_dashboard_fragment);
                    if (dashboardFragment != null && !unreadOnly && !flaggedOnly) {
                        titleBuilder.append(" [" + dashboardFragment.getUnreadCount() + "] ");
                    }
                    break;
                }
                case FOLDER: {
                    String unreadCount;
                    try {
                        // Negative counts show as 0. A failed lookup leaves the count out.
                        unreadCount = " [" + Math.max(0, this.activity.mainState.getAccount().getLocalStore().getFolder(this.activity.mainState.getLocalFolder().getName()).getUnreadMessageCount()) + "]";
                    } catch (MessagingException e) {
                        MLog.error(MLog.getTag(this), "Couldn't get unread count: " + e.getMessage());
                        e.printStackTrace();
                        unreadCount = "";
                    }
                    titleBuilder.append(this.activity.mainState.getLocalFolder() != null ? this.activity.mainState.getLocalFolder().getName() + unreadCount : "Folder" + unreadCount);
                    subtitleBuilder.append(this.activity.mainState.getAccount() != null ? this.activity.mainState.getAccount().getEmail() : "");
                    break;
                }
                case FOLDER_UNREAD:
                    titleBuilder.append(this.activity.getString(R.string.unread_modifier) + (this.activity.mainState.getLocalFolder() != null ? ": " + this.activity.mainState.getLocalFolder().getName() : ""));
                    subtitleBuilder.append(this.activity.mainState.getAccount() != null ? this.activity.mainState.getAccount().getEmail() : "");
                    break;
                case FOLDER_FLAGGED:
                    titleBuilder.append(this.activity.getString(R.string.flagged_modifier) + (this.activity.mainState.getLocalFolder() != null ? ": " + this.activity.mainState.getLocalFolder().getName() : ""));
                    subtitleBuilder.append(this.activity.mainState.getAccount() != null ? this.activity.mainState.getAccount().getEmail() : "");
                    break;
                case SEARCH:
                    titleBuilder.append(this.activity.getString(R.string.search_results_label));
                    subtitleBuilder.append(this.activity.mainState.getSearch().getSenderFilter());
                    break;
                case ALL_MESSAGES:
                    titleBuilder.append(this.activity.getString(R.string.search_all_messages_title));
                    break;
                case TASKS:
                    titleBuilder.append(this.activity.getString(R.string.tile_name_tasks));
                    subtitleBuilder.append(this.activity.mainState.getAccount() != null ? this.activity.mainState.getAccount().getEmail() : "");
                    break;
                case NOTES:
                    titleBuilder.append(this.activity.getString(R.string.tile_name_notes));
                    subtitleBuilder.append(this.activity.mainState.getAccount() != null ? this.activity.mainState.getAccount().getEmail() : "");
                    break;
                case CONTACTS:
                    titleBuilder.append(this.activity.getString(R.string.contacts_picker_exchange_contacts));
                    subtitleBuilder.append(this.activity.mainState.getAccount() != null ? this.activity.mainState.getAccount().getEmail() : "");
                    break;
                case CALENDAR:
                    titleBuilder.append(this.activity.getString(R.string.tile_name_calendar));
                    subtitleBuilder.append(this.activity.mainState.getAccount() != null ? this.activity.mainState.getAccount().getEmail() : "");
                    break;
                default:
                    break;
            }
            MessageListActivity$Title title = new MessageListActivity$Title(this.activity);
            title.title = titleBuilder.toString();
            title.subtitle = subtitleBuilder.toString();
            return title;
        } catch (Exception e) {
            this.applyResult.set(false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(MessageListActivity$Title title) {
        super.onPostExecute(title);
        if (this.applyResult.get() && title != null) {
            ActionBar supportActionBar = this.activity.getSupportActionBar();
            supportActionBar.setTitle(title.title);
            // An empty subtitle keeps whatever subtitle is already shown.
            if (title.subtitle.length() > 0) {
                supportActionBar.setSubtitle(title.subtitle);
            }
        }
    }

    protected void cancel() {
        this.applyResult.set(false);
    }
}
