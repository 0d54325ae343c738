package com.melletix.k9.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pl.meldetro.contrib.k9.mail.MailMessageCallback;
import pl.meldetro.securemail.R;

/**
 * Writes a new message, a reply, a reply to all, a forward, or goes on with a draft. The message is
 * built as a MimeMessage and sent through the account's MessagingController, or saved to Drafts.
 */
public class MessageCompose extends Activity {
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_ACTION = "action";

    private static final String ACTION_REPLY = "reply";
    private static final String ACTION_REPLY_ALL = "replyAll";
    private static final String ACTION_FORWARD = "forward";
    private static final String ACTION_EDIT_DRAFT = "editDraft";

    private Account account;
    private IMessage original;
    private String action;
    private EditText to;
    private EditText cc;
    private EditText subject;
    private EditText text;

    public static void actionCompose(Context context, Account account) {
        context.startActivity(intent(context, account, null, null));
    }

    public static void actionReply(Context context, Account account, IMessage message, boolean replyAll, MailMessageCallback callback) {
        context.startActivity(intent(context, account, message, replyAll ? ACTION_REPLY_ALL : ACTION_REPLY));
    }

    /**
     * The original's text is quoted in the new body; asAttachment is part of the callers' form.
     */
    public static void actionForward(Context context, Context activity, Account account, IMessage message, boolean asAttachment, MailMessageCallback callback) {
        activity.startActivity(intent(context, account, message, ACTION_FORWARD));
    }

    public static void actionEditDraft(Context context, Account account, IMessage message) {
        context.startActivity(intent(context, account, message, ACTION_EDIT_DRAFT));
    }

    private static Intent intent(Context context, Account account, IMessage message, String action) {
        Intent i = new Intent(context, MessageCompose.class);
        if (account != null) {
            i.putExtra(EXTRA_ACCOUNT, account.getUuid());
        }
        if (message != null) {
            i.putExtra(EXTRA_MESSAGE, message.getReference());
        }
        i.putExtra(EXTRA_ACTION, action);
        if (!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return i;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String uuid = intent.getStringExtra(EXTRA_ACCOUNT);
        Preferences prefs = Preferences.getPreferences(this);
        account = uuid != null ? prefs.getAccount(uuid) : prefs.getDefaultAccount();
        action = intent.getStringExtra(EXTRA_ACTION);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        to = field(layout);
        cc = field(layout);
        subject = field(layout);
        text = field(layout);
        Button send = new Button(this);
        send.setText(R.string.compose_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store(true);
            }
        });
        layout.addView(send);
        Button save = new Button(this);
        save.setText(R.string.compose_save_draft);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store(false);
            }
        });
        layout.addView(save);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);

        final MessageReference ref = intent.getParcelableExtra(EXTRA_MESSAGE);
        if (ref != null && savedInstanceState == null) {
            new AsyncTask<Void, Void, String[]>() {
                @Override
                protected String[] doInBackground(Void... params) {
                    return load(ref);
                }

                @Override
                protected void onPostExecute(String[] fields) {
                    if (fields != null) {
                        to.setText(fields[0]);
                        cc.setText(fields[1]);
                        subject.setText(fields[2]);
                        text.setText(fields[3]);
                    }
                }
            }.execute();
        }
    }

    private EditText field(LinearLayout layout) {
        EditText field = new EditText(this);
        layout.addView(field);
        return field;
    }

    /**
     * To, Cc, subject and body for the chosen action, from the original message.
     */
    private String[] load(MessageReference ref) {
        try {
            original = ref.retrieveMessage(this);
            if (original == null) {
                return null;
            }
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.BODY);
            original.getFolder().fetch(new IMessage[] { original }, fp, null);
            Part part = MimeUtility.findFirstPartByMimeType(original, "text/plain");
            String body = part == null ? null : MimeUtility.getTextFromPart(part);
            body = body == null ? "" : body;
            String subj = original.getSubject() == null ? "" : original.getSubject();
            if (ACTION_EDIT_DRAFT.equals(action)) {
                return new String[] { Address.toString(original.getRecipients(Message.RecipientType.TO)),
                        Address.toString(original.getRecipients(Message.RecipientType.CC)), subj, body };
            }
            String quoted = "\n\n" + Address.toString(original.getFrom()) + " " + original.getSentDate() + ":\n> "
                    + body.replace("\n", "\n> ");
            if (ACTION_FORWARD.equals(action)) {
                return new String[] { "", "", "Fwd: " + subj, quoted };
            }
            Address[] replyTo = original.getReplyTo();
            String toText = Address.toString(replyTo != null && replyTo.length > 0 ? replyTo : original.getFrom());
            String ccText = "";
            if (ACTION_REPLY_ALL.equals(action)) {
                List<Address> all = new ArrayList<Address>();
                for (Message.RecipientType type : new Message.RecipientType[] { Message.RecipientType.TO, Message.RecipientType.CC }) {
                    Address[] addresses = original.getRecipients(type);
                    if (addresses != null) {
                        for (Address a : addresses) {
                            if (account == null || !a.getAddress().equalsIgnoreCase(account.getEmail())) {
                                all.add(a);
                            }
                        }
                    }
                }
                ccText = Address.toString(all.toArray(new Address[all.size()]));
            }
            return new String[] { toText, ccText, subj.toLowerCase().startsWith("re:") ? subj : "Re: " + subj, quoted };
        } catch (Exception e) {
            return null;
        }
    }

    private static Address[] addresses(String text) {
        List<Address> list = new ArrayList<Address>();
        for (String s : text.split(",")) {
            if (s.trim().length() > 0) {
                list.add(new Address(s.trim()));
            }
        }
        return list.toArray(new Address[list.size()]);
    }

    /**
     * Builds the message and sends it, or saves it to Drafts; an edited draft is then marked deleted.
     */
    private void store(final boolean send) {
        if (account == null) {
            return;
        }
        final String toText = to.getText().toString();
        final String ccText = cc.getText().toString();
        final String subjectText = subject.getText().toString();
        final String bodyText = text.getText().toString();
        final IMessage draft = ACTION_EDIT_DRAFT.equals(action) ? original : null;
        final Account acc = account;
        final String inReplyTo = original != null && (ACTION_REPLY.equals(action) || ACTION_REPLY_ALL.equals(action))
                ? original.getMessageId() : null;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    MimeMessage message = new MimeMessage();
                    message.setFrom(new Address(acc.getEmail()));
                    message.setRecipients(Message.RecipientType.TO, addresses(toText));
                    message.setRecipients(Message.RecipientType.CC, addresses(ccText));
                    message.setSubject(subjectText);
                    message.setSentDate(new Date());
                    if (inReplyTo != null) {
                        message.setInReplyTo(inReplyTo);
                    }
                    message.setBody(new TextBody(bodyText));
                    if (send) {
                        K9.app.getMessagingController(acc).sendMessage(message, null);
                    } else {
                        AbstractLocalMessageFolder drafts = acc.getLocalStore().getFolder(acc.getDraftsFolderName2());
                        try {
                            drafts.open(com.melletix.k9.mail.Folder.OpenMode.READ_WRITE);
                            drafts.appendMessages(new IMessage[] { message });
                        } finally {
                            drafts.close();
                        }
                    }
                    if (draft != null) {
                        draft.setFlag(Flag.DELETED, true);
                    }
                } catch (Exception e) {
                    MLog.error("MessageCompose", e.getMessage(), e);
                }
                return null;
            }
        }.execute();
        finish();
    }
}
