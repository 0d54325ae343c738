/*
 * Starts the compose screen from static helpers that put the account uuid, a message reference and
 * an action into an Intent. onCreate reads them back, builds the form in code and, when a
 * reference came along, loads the original on a background thread to fill the form. The form
 * travels as a String array of To, Cc, subject and body, in the order that load, fill and
 * onSaveInstanceState share. store reads the form on the main thread, then builds the message and
 * sends or saves it in an AsyncTask, closing the screen only on success. store also reads the
 * original that load sets, so what it takes from the original depends on load having finished.
 */
package com.melletix.k9.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Rfc822Tokenizer;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Toast;

import com.melletix.k9.Account;
import com.melletix.k9.EmailAddressAdapter;
import com.melletix.k9.K9;
import com.melletix.k9.MLog;
import com.melletix.k9.Preferences;
import com.melletix.k9.helper.ContactItem;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.meldetro.contrib.k9.mail.MailMessageCallback;
import pl.meldetro.securemail.R;
import pl.meldetro.securemail.crypto.CancelChecker;
import pl.meldetro.securemail.crypto.SignAndEncryptHelper;
import pl.meldetro.smimelib.smime.CertificateCache;
import pl.meldetro.smimelib.smime.SMIMEConfig;
import pl.meldetro.smimelib.smime.SecurityPolicy;

/**
 * Writes a new message, a reply, a reply to all, a forward, or goes on with a draft. The message is
 * built as a MimeMessage and sent through the account's MessagingController, or saved to Drafts.
 * Before sending, a security mode above 0 (1 sign, 2 sign and encrypt, 3 sign, encrypt and sign
 * again) signs or encrypts it through SignAndEncryptHelper; when that fails, nothing is sent.
 */
public class MessageCompose extends Activity {
    /**
     * Intent extra keys: the account's uuid, the parcelled MessageReference of the original, and
     * one of the action strings below.
     */
    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_ACTION = "action";

    /**
     * With none of these actions, as with actionCompose's null, load is never called because no
     * reference is passed.
     */
    private static final String ACTION_REPLY = "reply";
    private static final String ACTION_REPLY_ALL = "replyAll";
    private static final String ACTION_FORWARD = "forward";
    private static final String ACTION_EDIT_DRAFT = "editDraft";

    /**
     * Request code that onActivityResult checks, so results of other requests are ignored.
     */
    private static final int REQUEST_PICK_CONTACTS = 1;

    /**
     * Bundle keys for the four form texts and the spinner position across a recreation.
     */
    private static final String STATE_FIELDS = "fields";
    private static final String STATE_MODE = "mode";

    /**
     * From the intent's uuid or the default account; when it is null, no address completion is
     * attached and store returns at once.
     */
    private Account account;
    /**
     * Set on the background thread in load and read later on the main thread by store; it stays
     * null for a new message.
     */
    private IMessage original;
    private String action;
    private EditText to;
    private EditText cc;
    private EditText subject;
    private EditText text;
    /**
     * Its position is used directly as the security mode, 0 to 3.
     */
    private Spinner mode;
    private SecurityPolicy policy;
    /**
     * Adapters that the address fields complete from, kept so that onDestroy can close them.
     */
    private final List<EmailAddressAdapter> adapters = new ArrayList<EmailAddressAdapter>();

    /**
     * Passes no message and no action, so the form opens empty.
     */
    public static void actionCompose(Context context, Account account) {
        context.startActivity(intent(context, account, null, null));
    }

    /**
     * Only the action tells a reply from a reply to all.
     */
    public static void actionReply(Context context, Account account, IMessage message, boolean replyAll, MailMessageCallback callback) {
        context.startActivity(intent(context, account, message, replyAll ? ACTION_REPLY_ALL : ACTION_REPLY));
    }

    /**
     * The original's text is quoted in the new body, and its attachments go along; asAttachment is
     * part of the callers' form.
     */
    public static void actionForward(Context context, Context activity, Account account, IMessage message, boolean asAttachment, MailMessageCallback callback) {
        // The new-task flag is decided from context, but activity is the one that starts the
        // intent.
        activity.startActivity(intent(context, account, message, ACTION_FORWARD));
    }

    public static void actionEditDraft(Context context, Account account, IMessage message) {
        context.startActivity(intent(context, account, message, ACTION_EDIT_DRAFT));
    }

    /**
     * The uuid and reference are added only when they are non-null, and onCreate copes with either
     * being missing. A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, because
     * Android refuses to start an activity outside a task.
     */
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
        // The account has to be known before addressField runs, because that method attaches an
        // adapter only when the account is non-null.
        account = uuid != null ? prefs.getAccount(uuid) : prefs.getDefaultAccount();
        action = intent.getStringExtra(EXTRA_ACTION);

        SMIMEConfig config = SMIMEConfig.load();
        // The policy starts at the configuration's minimum mode; the spinner selection below then
        // overrides it.
        policy = new SecurityPolicy(config, config.getMinimumSecurityMode());

        RelativeLayout layout = new RelativeLayout(this);
        // Each field is placed below the one before it, and To sits at the top because it is
        // placed below nothing.
        to = addressField(layout, null, R.string.compose_to_hint);
        cc = addressField(layout, to, R.string.compose_cc_hint);
        subject = field(layout, new EditText(this), cc, R.string.compose_subject_hint);
        text = field(layout, new EditText(this), subject, R.string.compose_text_hint);
        mode = new Spinner(this);
        Button send = new Button(this);
        send.setText(R.string.compose_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store(true);
            }
        });
        place(layout, send, mode);
        Button save = new Button(this);
        save.setText(R.string.compose_save_draft);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                store(false);
            }
        });
        place(layout, save, send);
        Button contacts = new Button(this);
        // The id has to exist before To's LEFT_OF rule refers to it.
        contacts.setId(View.generateViewId());
        contacts.setText(R.string.compose_pick_contacts);
        contacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MessageCompose.this, ContactsPicker.class), REQUEST_PICK_CONTACTS);
            }
        });
        RelativeLayout.LayoutParams beside = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        beside.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(contacts, beside);
        ((RelativeLayout.LayoutParams) to.getLayoutParams()).addRule(RelativeLayout.LEFT_OF, contacts.getId());
        mode.setAdapter(ArrayAdapter.createFromResource(this, R.array.compose_security_modes, android.R.layout.simple_spinner_item));
        // After a recreation the saved position wins over the policy's starting mode; the listener
        // then copies the selection into the policy.
        mode.setSelection(savedInstanceState == null ? policy.getSecurityMode() : savedInstanceState.getInt(STATE_MODE));
        mode.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position becomes the mode number, so the resource array must list
                // the modes in order 0 to 3.
                policy.setSecurityMode(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        place(layout, mode, text);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
        // Restores what the user had typed before the recreation.
        if (savedInstanceState != null) {
            fill(savedInstanceState.getStringArray(STATE_FIELDS));
        }

        // A reference is present only for reply, reply to all, forward and editing a draft.
        final MessageReference ref = intent.getParcelableExtra(EXTRA_MESSAGE);
        if (ref != null) {
            new AsyncTask<Void, Void, String[]>() {
                @Override
                protected String[] doInBackground(Void... params) {
                    return load(ref);
                }

                @Override
                protected void onPostExecute(String[] fields) {
                    // After a recreation the restored texts are kept and the loaded ones are
                    // dropped, although load has still set original.
                    if (fields != null && savedInstanceState == null) {
                        fill(fields);
                    }
                }
            }.execute();
        }
    }

    /** Puts To, Cc, subject and text, in that order, into the form. */
    private void fill(String[] fields) {
        // Expects at least four entries, in the order To, Cc, subject, body.
        to.setText(fields[0]);
        cc.setText(fields[1]);
        subject.setText(fields[2]);
        text.setText(fields[3]);
    }

    /**
     * Completes addresses from the device's contacts, the address cache and, for an Exchange
     * account, its contacts and address list search.
     */
    private EditText addressField(RelativeLayout layout, View above, int hint) {
        MultiAutoCompleteTextView field = new MultiAutoCompleteTextView(this);
        // The RFC 822 tokenizer splits the text at commas, so each address in a list completes on
        // its own.
        field.setTokenizer(new Rfc822Tokenizer());
        if (account != null) {
            EmailAddressAdapter adapter = new EmailAddressAdapter(this, account);
            // Kept so that onDestroy can close it.
            adapters.add(adapter);
            field.setAdapter(adapter);
        }
        return field(layout, field, above, hint);
    }

    private EditText field(RelativeLayout layout, EditText field, View above, int hint) {
        field.setHint(hint);
        place(layout, field, above);
        return field;
    }

    /** Adds the view at full width below the given one, or at the top. */
    private void place(RelativeLayout layout, View view, View above) {
        // A fresh id, so that later views can be placed below this one.
        view.setId(View.generateViewId());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (above != null) {
            params.addRule(RelativeLayout.BELOW, above.getId());
        }
        layout.addView(view, params);
    }

    /** The picked contacts are added to To. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, a cancelled pick and a result that carries no data.
        if (requestCode != REQUEST_PICK_CONTACTS || resultCode != RESULT_OK || data == null) {
            return;
        }
        List<ContactItem> picked = (List<ContactItem>) data.getSerializableExtra(ContactsPicker.EXTRA_SELECTED_CONTACTS);
        // Addresses already in To are kept and the picked ones are added after them; duplicates
        // are not merged.
        List<Address> addresses = new ArrayList<Address>(Arrays.asList(Address.unpack(to.getText().toString())));
        for (ContactItem contact : picked) {
            addresses.add(new Address(contact.email, contact.displayName));
        }
        to.setText(Address.toString(addresses.toArray(new Address[addresses.size()])));
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Same order as fill reads.
        outState.putStringArray(STATE_FIELDS, new String[] { to.getText().toString(), cc.getText().toString(),
                subject.getText().toString(), text.getText().toString() });
        outState.putInt(STATE_MODE, mode.getSelectedItemPosition());
    }

    @Override
    protected void onDestroy() {
        // Closes every adapter the address fields created.
        for (EmailAddressAdapter adapter : adapters) {
            adapter.close();
        }
        super.onDestroy();
    }

    /**
     * To, Cc, subject and body for the chosen action, from the original message.
     */
    private String[] load(MessageReference ref) {
        // Runs on a background thread and sets original as it goes. Any exception gives null,
        // which leaves the form as it was.
        try {
            original = ref.retrieveMessage(this);
            if (original == null) {
                return null;
            }
            FetchProfile fp = new FetchProfile();
            fp.add(FetchProfile.Item.BODY);
            // The body is fetched first, so the text part can be read below.
            original.getFolder().fetch(new IMessage[] { original }, fp, null);
            Part part = MimeUtility.findFirstPartByMimeType(original, "text/plain");
            // Only the first text/plain part is used; when there is none, the body is empty.
            String body = part == null ? null : MimeUtility.getTextFromPart(part);
            body = body == null ? "" : body;
            String subj = original.getSubject() == null ? "" : original.getSubject();
            // A draft comes back as stored, with no quoting and no prefix.
            if (ACTION_EDIT_DRAFT.equals(action)) {
                return new String[] { Address.toString(original.getRecipients(Message.RecipientType.TO)),
                        Address.toString(original.getRecipients(Message.RecipientType.CC)), subj, body };
            }
            // A line naming the sender and date, then each body line prefixed with "> "; for
            // example, "hi\nyo" becomes "> hi\n> yo".
            String quoted = "\n\n" + Address.toString(original.getFrom()) + " " + original.getSentDate() + ":\n> "
                    + body.replace("\n", "\n> ");
            if (ACTION_FORWARD.equals(action)) {
                // A forward has empty recipients, and "Fwd: " is always added to the subject.
                return new String[] { "", "", "Fwd: " + subj, quoted };
            }
            Address[] replyTo = original.getReplyTo();
            // A non-empty Reply-To takes the place of From.
            String toText = Address.toString(replyTo != null && replyTo.length > 0 ? replyTo : original.getFrom());
            String ccText = "";
            // For a reply to all, the original's To and Cc recipients, minus the account's own
            // address compared without case, go to Cc. Addresses that are also in To are not
            // removed.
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
            // "Re: " is added unless the subject already starts with "re:" in any case: "RE: plan"
            // is kept as it is, and "plan" becomes "Re: plan".
            return new String[] { toText, ccText, subj.toLowerCase().startsWith("re:") ? subj : "Re: " + subj, quoted };
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds the message and sends it, or saves it to Drafts; an edited draft is then marked deleted.
     * A message with no recipient is not sent, and the screen stays open when a step fails.
     */
    private void store(final boolean send) {
        // Without an account nothing happens, and the user is not told.
        if (account == null) {
            return;
        }
        final Address[] toAddresses = Address.unpack(to.getText().toString());
        final Address[] ccAddresses = Address.unpack(cc.getText().toString());
        // Only sending needs a recipient; a draft can be saved with none.
        if (send && toAddresses.length + ccAddresses.length == 0) {
            Toast.makeText(this, R.string.compose_no_recipients, Toast.LENGTH_LONG).show();
            return;
        }
        final String subjectText = subject.getText().toString();
        final String bodyText = text.getText().toString();
        // Every value is read on the main thread before the background task starts.
        final IMessage draft = ACTION_EDIT_DRAFT.equals(action) ? original : null;
        final Account acc = account;
        // In-Reply-To is set only for replies, and only once load has set original.
        final String inReplyTo = original != null && (ACTION_REPLY.equals(action) || ACTION_REPLY_ALL.equals(action))
                ? original.getMessageId() : null;
        final IMessage forwarded = ACTION_FORWARD.equals(action) ? original : null;
        new AsyncTask<Void, Void, Exception>() {
            @Override
            protected Exception doInBackground(Void... params) {
                try {
                    MimeMessage message = new MimeMessage();
                    // The sender is the account's bare email address.
                    message.setFrom(new Address(acc.getEmail()));
                    message.setRecipients(Message.RecipientType.TO, toAddresses);
                    message.setRecipients(Message.RecipientType.CC, ccAddresses);
                    message.setSubject(subjectText);
                    Date now = new Date();
                    message.setSentDate(now);
                    message.setInternalDate(now);
                    if (inReplyTo != null) {
                        message.setInReplyTo(inReplyTo);
                    }
                    List<Part> attachments = new ArrayList<Part>();
                    if (forwarded != null) {
                        // Only the parts gathered into the third list are used, as attachments.
                        MimeUtility.collectParts(forwarded, new ArrayList<Part>(), attachments);
                    }
                    // The multipart is always built but is used only when there are attachments.
                    MimeMultipart mixed = new MimeMultipart();
                    mixed.addBodyPart(new MimeBodyPart(new TextBody(bodyText), "text/plain"));
                    for (Part attachment : attachments) {
                        // a part of its own, so storing the forward leaves the original's in place
                        MimeBodyPart part = new MimeBodyPart(attachment.getBody(), attachment.getContentType());
                        part.setHeader("Content-Transfer-Encoding", attachment.getTransferEncoding());
                        part.setHeader("Content-Disposition", attachment.getDisposition());
                        mixed.addBodyPart(part);
                    }
                    // With no attachments the body is a plain TextBody rather than a multipart
                    // with one part.
                    message.setBody(attachments.isEmpty() ? new TextBody(bodyText) : mixed);
                    if (send) {
                        // Only a message being sent is signed or encrypted; a draft is stored as
                        // built. Mode 0 skips this step.
                        if (policy.getSecurityMode() > 0) {
                            new SignAndEncryptHelper(message, policy, new CertificateCache(), MessageCompose.this, new CancelChecker() {
                                @Override
                                public boolean isCancelled() {
                                    // Stops the signing or encryption once the screen is
                                    // finishing.
                                    return isFinishing();
                                }
                            }).signOrEncrypt();
                        }
                        K9.app.getMessagingController(acc).sendMessage(message, null);
                    } else {
                        // The drafts folder is closed in finally, even when opening it or
                        // appending fails.
                        AbstractLocalMessageFolder drafts = acc.getLocalStore().getFolder(acc.getDraftsFolderName());
                        try {
                            drafts.open(com.melletix.k9.mail.Folder.OpenMode.READ_WRITE);
                            drafts.appendMessages(new IMessage[] { message });
                        } finally {
                            drafts.close();
                        }
                    }
                    // An edited draft is marked deleted only after the new copy has been sent or
                    // saved; if an earlier step throws, the old draft stays.
                    if (draft != null) {
                        draft.setFlag(Flag.DELETED, true);
                    }
                } catch (Exception e) {
                    MLog.error("MessageCompose", e.getMessage(), e);
                    // The exception is handed to onPostExecute, which shows its message.
                    return e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Exception failure) {
                // The screen closes only on success, so a failed attempt can be retried with the
                // form still filled in.
                if (failure == null) {
                    finish();
                } else {
                    Toast.makeText(MessageCompose.this, getString(R.string.compose_failed, failure.getMessage()), Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
