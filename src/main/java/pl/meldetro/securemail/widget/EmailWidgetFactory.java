/*
 * Supplies the rows of an email home-screen widget list. loadSettings reads the widget's account
 * key and folder. The key resolves either to a search account (all messages or unified inbox) with
 * one messaging controller per configured account, or to a single account with its own controller.
 * onDataSetChanged then fills messages, keeping at most 25. They come either from a search over
 * every controller, sorted newest first, or from the folder's unread-first query. getViewAt turns
 * each message into a row, and one footer row after the messages opens the folder.
 */
package pl.meldetro.securemail.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.melletix.k9.Account;
import com.melletix.k9.BaseAccount;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.controller.MessagingController;
import com.melletix.k9.controller.MessagingListener;
import com.melletix.k9.helper.SettingsUtils;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.Folder;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.IMimeMessage;
import com.melletix.k9.mail.store.AbstractLocalFolder;
import com.melletix.k9.mail.store.LocalStore;
import com.melletix.k9.search.LocalSearch;
import com.melletix.k9.search.SearchAccount;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.meldetro.securemail.R;

public class EmailWidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private static int sendersFontSize;
    private static int subjectFontSize;
    private static int dateFontSize;
    private static int defaultTextColor;
    private static int lightTextColor;
    private static String snippetDivider;

    private final Context context;
    private final int widgetId;

    /**
     * Holds either a real account id or one of the special keys all_messages and unified_inbox,
     * which select a search account instead.
     */
    private String accountKey;
    private String folderName;
    private BaseAccount account;
    /**
     * References of the folder messages in display order; only loadFolderMessages sets this field.
     */
    private ArrayList<MessageReference> messageRefs;
    /**
     * The number of message rows; the footer sits at this position.
     */
    private int messageCount;
    /**
     * Starts empty, so before the first load getCount is 1 and only the footer shows.
     */
    private IMessage[] messages = new IMessage[0];
    /**
     * True for the two special keys. It chooses between search and folder loading and is passed on
     * to the message intent.
     */
    private boolean allAccounts = false;
    /**
     * Holds one controller per configured account for the special keys, otherwise one for the
     * chosen account; loadSearchMessages searches them in turn.
     */
    private MessagingController[] controllers;

    public EmailWidgetFactory(Context context, int widgetId) {
        MLog.debug(MLog.getTag(this), "Creating EmailWidget with id = " + widgetId);

        this.context = context.getApplicationContext();
        this.widgetId = widgetId;

        // Resources are read only while snippetDivider is still null, so all instances share the
        // first load.
        if (snippetDivider == null) {
            Resources resources = this.context.getResources();
            snippetDivider = resources.getString(R.string.message_list_subject_snippet_divider);
            sendersFontSize = resources.getDimensionPixelSize(R.dimen.widget_senders_font_size);
            subjectFontSize = resources.getDimensionPixelSize(R.dimen.widget_subject_font_size);
            dateFontSize = resources.getDimensionPixelSize(R.dimen.widget_date_font_size);
            defaultTextColor = resources.getColor(R.color.widget_default_text_color);
            defaultTextColor = resources.getColor(R.color.widget_default_text_color);
            lightTextColor = resources.getColor(R.color.widget_light_text_color);
        }
    }

    @Override
    public int getCount() {
        // Adds one row for the footer: with 25 messages, rows 0 to 24 are messages and row 25 is
        // the footer.
        return messageCount + 1; // + 1 for footer
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews view = null;
        if (position == messageCount) {
            //footer
            view = new RemoteViews(context.getPackageName(), R.layout.widget_list_footer);
            // The show-more tap is set up only when an account was resolved; it opens folderName
            // of accountKey.
            if (account != null) {
                view.setOnClickFillInIntent(R.id.widget_show_more_messages, WidgetBroadcastReceiver
                        .createFolderIntent(context, accountKey, folderName));
            }
        } else {
            view = buildMessageView(position);
        }
        return view;
    }

    private RemoteViews buildMessageView(int position) {
        RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.widget_list_item);
        // A position beyond the loaded array returns the bare item layout with no content.
        if (position <= messages.length - 1) {
            IMessage imessage = messages[position];
            Preferences prefs = Preferences.getPreferences(context);
            // The chip color comes from the account that owns this message, so rows in the
            // combined views are colored per account; a missing account leaves the layout's
            // default.
            Account account = prefs.getAccount(imessage.getReference().accountUuid);
            if (account != null) {
                view.setInt(R.id.widget_chip, "setBackgroundColor", account.getChipColor());
            }

            boolean encrypted = false;
            boolean signed = false;
            // Every loaded message must be an IMimeMessage, and for the preview below also a
            // LocalStore.LocalMessage, or the casts throw ClassCastException.
            IMimeMessage imm = (IMimeMessage) imessage;
            // Here signed is set by either of the two encrypted flags, and it hides the attachment
            // icon below.
            if (imessage.isFlagSet(Flag.S_ENCRYPTED_SIGNED) || imessage.isFlagSet(Flag.S_SIGNED_ENCRYPTED_SIGNED)) {
                signed = true;
            }
            boolean read = imessage.isFlagSet(Flag.SEEN);

            boolean hasAttachment = imm.hasAttachments() && !signed;


            // sender name
            view.setTextViewText(R.id.widget_from,
                    styleText(getSenderName(imessage), sendersFontSize, defaultTextColor));
            // received date
            view.setTextViewText(R.id.widget_date, styleText(DateUtils.getRelativeTimeSpanString(context, imessage.getReceivedDate().getTime()).toString(),
                    dateFontSize, defaultTextColor));
            // read/unread background
            view.setInt(R.id.widget_message, "setBackgroundResource", read
                    ? R.drawable.conversation_read_selector
                    : R.drawable.conversation_unread_selector);
            // has attachment
            view.setViewVisibility(R.id.widget_attachment, hasAttachment ? View.VISIBLE : View.GONE);
            // is message encrypted or Signed
            int encOrSignedIconRes = -1;
            // The checks run from the first flag down, so a message with several flags gets only
            // the first match's icon, and -1 means no icon and hides the view. Both encrypted
            // variants set encrypted, which replaces the preview with a fixed string.
            if (imessage.isFlagSet(Flag.S_SIGNED_ENCRYPTED_SIGNED)) {
                encOrSignedIconRes = R.drawable.ico_message_sign_encr;
                encrypted = true;
            } else if (imessage.isFlagSet(Flag.S_ENCRYPTED_SIGNED)) {
                encOrSignedIconRes = R.drawable.ico_message_encrypted;
                encrypted = true;
            }else if (imessage.isFlagSet(Flag.S_SIGNED)){
                encOrSignedIconRes = R.drawable.ico_message_signed;
            }

            view.setViewVisibility(R.id.widget_signed_or_encrypted,
                    encOrSignedIconRes == -1 ? View.GONE : View.VISIBLE);
            if (encOrSignedIconRes != -1) {
                view.setInt(R.id.widget_signed_or_encrypted, "setImageResource", encOrSignedIconRes);
            }

            // subject
            view.setTextViewText(R.id.widget_subject, buildSubjectText(imessage.getSubject(),
                    encrypted ? context.getString(R.string.general_preview_encrypted) : ((LocalStore.LocalMessage) imessage).getPreview(),
                    read));

            setMessageClickIntent(view, R.id.widget_message, imessage.getReference(), messageRefs);
        }
        return view;
    }

    /**
     * The reference list handed to the message intent is rebuilt from messages in display order,
     * so it matches the rows shown. Any exception is logged, and the row gets no click intent.
     */
    private void setMessageClickIntent(RemoteViews view, int buttonId, MessageReference ref, ArrayList<MessageReference> messageRefs) {
        try {
            ArrayList<MessageReference> messageRef = new ArrayList<MessageReference>();
            for (IMessage m : messages) {
                messageRef.add(m.getReference());
            }
            Intent intent = WidgetBroadcastReceiver.createMessageIntent(context, ref, messageRef, allAccounts);
            view.setOnClickFillInIntent(buttonId, intent);
        } catch (Exception e) {
            MLog.error(MLog.getTag(EmailWidgetFactory.class), "Error while filling message widget", e);
        }
    }

    /**
     * Uses the first From address: its personal name when non-empty, otherwise its address.
     * Returns an empty string when the message has no From address.
     */
    private CharSequence getSenderName(IMessage imessage) {
        String name = null;
        String address = "";
        Address[] from = imessage.getFrom();
        if (from.length > 0) {
            name = from[0].getPersonal();
            address = from[0].getAddress();
        }
        return name == null || name.length() <= 0 ? address : name;
    }

    @Override
    public RemoteViews getLoadingView() {
        RemoteViews loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
        loadingView.setTextViewText(R.id.loading_text, context.getString(R.string.widget_loading));
        return loadingView;
    }

    @Override
    public int getViewTypeCount() {
        // Reports three view types; the rows built here use the item and footer layouts.
        return 3;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onCreate() {
        loadSettings();
    }

    /**
     * Returns false only for an ordinary key with no matching account, after clearing folderName;
     * the two special keys always return true.
     */
    private boolean loadSettings() {
        boolean result = true;
        accountKey = WidgetFolderSettings.loadAccountKey(context, widgetId);
        folderName = WidgetFolderSettings.loadFolderName(context, widgetId);

        if (accountKey.equalsIgnoreCase("all_messages")) {
            allAccounts = true;
            account = Preferences.getPreferences(context).getAllMessagesAccount();
        } else if (accountKey.equalsIgnoreCase("unified_inbox")) {
            allAccounts = true;
            account = Preferences.getPreferences(context).getUnifiedInboxAccount();
        } else {
            allAccounts = false;
            account = Preferences.getPreferences(context).getAccount(accountKey);

            if (account == null) {
                MLog.warn(MLog.getTag(this), "Ooops, seems that mAccount is NULL");
                folderName = "";
                result = false;
            }
        }
        // For the special keys every configured account gets a controller, so one search can span
        // all of them.
        if (accountKey.equals("all_messages") || accountKey.equals("unified_inbox")) {
            Preferences prefs = Preferences.getPreferences(K9.app);
            Account[] accounts = prefs.getAccounts();
            controllers = new MessagingController[accounts.length];
            for (int i = 0; i < accounts.length; i++) {
                controllers[i] = K9.app.getMessagingController(accounts[i]);
            }
        } else  {
            // When the single account is missing, controllers keeps its earlier value.
            if (account != null) {
                Preferences prefs = Preferences.getPreferences(K9.app);
                Account acc = prefs.getAccount(accountKey);
                controllers = new MessagingController[1];
                controllers[0] = K9.app.getMessagingController(acc);
            }
        }
        return result;
    }

    @Override
    public void onDataSetChanged() {
        // reload widget settings
        if (loadSettings()) {
            reloadMessages();
        } else {
            // On failure, the previously loaded messages and count stay as they are.
            MLog.warn(MLog.getTag(this), "Unable to re-initialize email widget!");
        }
    }

    /**
     * Loads only when the account's type matches the mode: a SearchAccount for the combined keys,
     * an Account otherwise. Any other combination leaves the current messages in place.
     */
    private void reloadMessages(){
        if (allAccounts){
            if (account instanceof SearchAccount){
                loadSearchMessages(true);
            }
        } else {
            if (account instanceof Account){
                loadFolderMessages();
            }
        }
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Runs the same LocalSearch on each controller, merges the results, sorts them newest first
     * and keeps the first 25. Example: 10, 20 and 5 matches give 35 messages, and the 25 newest
     * are shown.
     */
    private void loadSearchMessages(boolean sortByDate) {
        LocalSearch localSearch = ((SearchAccount)account).getSearch();

        List<IMessage> messages = new ArrayList<IMessage>();
        for (MessagingController c : controllers) {
            messages.addAll(c.searchLocalMessages(localSearch, new  MessagingListener(), -1, -1, SettingsUtils.getMessageListSettings(K9.app)));
        }
        Collections.sort(messages, new MessageDateComparator());

        int mAccountsLoaded = 25;

        // max is 0 when nothing matched, which gives an empty array and leaves only the footer
        // row.
        int max = Math.min(messages.size(), mAccountsLoaded);
        if (max > 0) {
            this.messages =  (IMessage[])messages.subList(0, max).toArray(new IMessage[max]);
        } else {
            this.messages =  new IMessage[0];
        }
        messageCount = this.messages.length;
    }


    /**
     * Opens the configured folder, takes its unread-first list with the arguments 1 and 25, and
     * records each message's reference. The finally block closes the folder whenever one was
     * obtained, even after a MessagingException. Such an exception is only printed and leaves the
     * previous messages in place.
     */
    private void loadFolderMessages() {
        AbstractLocalFolder folder = null;
        try {
            try {
                folder = ((Account)account).getLocalStore().getFolder(folderName);
                folder.open(Folder.OpenMode.READ_WRITE);

                int mAccountsLoaded = 25;

                messages = folder.getMessagesWithUnreadFirst(1, mAccountsLoaded, null, SettingsUtils.getMessageListSettings(K9.app), new WidgetMessageListener());
                messageCount = messages.length;
                messageRefs = new ArrayList<MessageReference>();
                for (IMessage m : messages) {
                    messageRefs.add(m.getReference());
                }
            } catch (MessagingException e) {
                e.printStackTrace();
            }
        } finally {
            if (folder != null) {
                folder.close();
            }
        }
    }

    /**
     * Wraps the whole text in an absolute-pixel size span and, unless color is 0, a foreground
     * color span; a color of 0 keeps the inherited or inner colors.
     */
    private CharSequence styleText(CharSequence text, int fontSize, int color) {
        SpannableStringBuilder b = new SpannableStringBuilder(text);
        b.setSpan(new AbsoluteSizeSpan(fontSize), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (color != 0) {
            b.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }

    /**
     * The subject gets the default color, in bold when unread, and snippetDivider appears only
     * when both parts are present. The snippet gets the light color. Example: unread subject Hi
     * with snippet See you gives bold Hi, the divider, then light See you. The last step applies
     * the subject font size with color 0, so the inner colors stay.
     */
    private CharSequence buildSubjectText(String subject, String snippet,
                                          boolean read) {
        // Show subject and snippet in a single line
        boolean replaceSubject = false;
        SpannableStringBuilder sb = new SpannableStringBuilder();

        if (!TextUtils.isEmpty(subject)) {
            SpannableString ss = new SpannableString(subject);
            int color = defaultTextColor;
            int typeface = Typeface.NORMAL;

            if (!read) {
                // Show subject in bold to indicate unread
                typeface = Typeface.BOLD;
            }
            ss.setSpan(new StyleSpan(typeface), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new ForegroundColorSpan(color), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(ss);
            replaceSubject = true;
        }

        if (!TextUtils.isEmpty(snippet)) {
            if (replaceSubject) {
                sb.append(snippetDivider);
            }
            SpannableString ss = new SpannableString(snippet);
            ss.setSpan(new ForegroundColorSpan(lightTextColor), 0, snippet.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(ss);
        }
        return styleText(sb, subjectFontSize, 0);
    }

}
