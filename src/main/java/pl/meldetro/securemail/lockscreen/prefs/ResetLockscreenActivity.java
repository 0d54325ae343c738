/*
 * Screen for resetting the lock code by email. It shows one radio button per mail account and two
 * panels that swap with a fade: the send panel, shown first, and the reset panel. onCreate wires
 * the send button, the text field and the links to listener classes that receive this activity,
 * and setSendMode switches the panels and the button label. buildResetMessage builds the HTML
 * mail, from and to the chosen account, with the given hash put into the template and four inline
 * PNG images attached.
 */
package pl.meldetro.securemail.lockscreen.prefs;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nineoldandroids.view.ViewPropertyAnimator;
import com.melletix.k9.Account;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.Message.RecipientType;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.internet.IMimeMessage;
import com.melletix.k9.mail.internet.MimeBodyPart;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeMultipart;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.MELocalStore$LocalBinaryBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.activity.base.MEActivity;

public class ResetLockscreenActivity extends MEActivity {

    private View resetContainer;
    private View sendEmailContainer;
    /**
     * Starts true; setSendMode keeps it in step with the visible panel.
     */
    boolean sendMode = true;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pin_access_reset);
        resetContainer = findViewById(R.id.resetPassContainter);
        sendEmailContainer = findViewById(R.id.sendResetEmailContainer);

        RadioGroup list = (RadioGroup) findViewById(R.id.list);
        populateAccounts(list, Preferences.getPreferences(this).getAccounts());

        findViewById(R.id.resetSummary).setOnClickListener(new ResetSummaryClickListener(this));
        
        final EditText resetEditText = (EditText) findViewById(R.id.resetEditText);
        final Button send = (Button) findViewById(R.id.send);
        // Must be assigned before setSendMode below, which relabels this button.
        this.sendButton = send;
        // The listener receives the account group and the code field.
        send.setOnClickListener(new SendClickListener(this, list, resetEditText));
        
        resetEditText.addTextChangedListener(new ResetCodeTextWatcher(this));
        
        findViewById(R.id.alreadyHaveCode).setOnClickListener(new HaveCodeClickListener(this));
        // Both links use the same listener class, each with its own instance.
        findViewById(R.id.dontHaveCode).setOnClickListener(new HaveCodeClickListener(this));

        // A 1 ms fade to zero makes the reset panel transparent from the start, before setSendMode
        // fades it again over 500 ms.
        ViewPropertyAnimator.animate(resetContainer).setDuration(1L).alpha(0.0f);
        setSendMode(true);
    }

    void showMessage(final int message) {
        // Posting through runOnUiThread lets callers on any thread show a message.
        runOnUiThread(new ShowMessageRunnable(this, message));
    }

    private void populateAccounts(RadioGroup list, Account[] accounts) {
        // Ids start at 1, so check(1) selects the first account: two accounts get ids 1 and 2, and
        // 1 is checked. Each button's tag holds its Account.
        int id = 1;
        for (Account acct : accounts) {
            RadioButton button = new RadioButton(this);
            button.setText(acct.getEmail());
            button.setTag(acct);
            button.setId(id++);
            list.addView(button);
        }
        list.check(1);
    }

    Button sendButton;
    /**
     * Fades the two containers in opposite directions over 500 ms, hides the one faded out, and
     * relabels the send button to match.
     */
    void setSendMode(boolean sendMode) {
        this.sendMode = sendMode;
        ViewPropertyAnimator.animate(resetContainer).setDuration(500).alpha(sendMode ? 0f : 1f);
        ViewPropertyAnimator.animate(sendEmailContainer).setDuration(500).alpha(!sendMode ? 0f : 1f);
        // the faded-out panel is hidden too, as it would still take the touches of the other
        resetContainer.setVisibility(sendMode ? View.INVISIBLE : View.VISIBLE);
        sendEmailContainer.setVisibility(sendMode ? View.VISIBLE : View.INVISIBLE);
        sendButton.setText(this.sendMode ? R.string.lock_screen_send : R.string.lock_screen_reset);
    }

    static IMimeMessage buildResetMessage(Context context, Account account, String hash) throws MessagingException, IOException {
        IMimeMessage message = new MimeMessage();
        message.setSentDate(new Date());
        Address from = new Address(account.getEmail(), null);
        message.setFrom(from);
        // From and To hold the same address, so the mail goes to the chosen account itself.
        message.setRecipients(RecipientType.TO, new Address[] {from});
        message.setSubject(context.getString(R.string.lock_screen_reset_message_title));
        message.setHeader("User-Agent", context.getString(R.string.message_header_mua));

        message.setHeader("Content-Type", "text/html");

        // The HTML template is read fully into memory; the finally block closes the stream even if
        // the copy fails.
        ByteArrayOutputStream fis = new ByteArrayOutputStream();
        InputStream in = context.getResources().openRawResource(R.raw.reset_lockscreen_message);
        try {
            org.apache.commons.io.IOUtils.copy(in, fis);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(in);
        }
        String messageBody = new String(fis.toByteArray());
        // String.replace substitutes every occurrence of the placeholder with the hash.
        messageBody = messageBody.replace("<key_goes_here>", hash);
        TextBody body = new TextBody(messageBody);
        // Length and offset cover the whole body string.
        body.setComposedMessageLength(messageBody.length());
        body.setComposedMessageOffset(0);
        
        MimeMultipart multipart = new MimeMultipart();
        
        // The HTML part comes first, followed by the four inline images in this order.
        MimeBodyPart mimeBodyPart = new MimeBodyPart(body, "text/html");
        multipart.addBodyPart(mimeBodyPart);
        
        multipart.addBodyPart(buildInlineImagePart(context, R.raw.welcome_logo, "welcome_logo.png"));
        multipart.addBodyPart(buildInlineImagePart(context, R.raw.welcome_top, "welcome_top.png"));
        multipart.addBodyPart(buildInlineImagePart(context, R.raw.welcome_divider, "welcome_divider.png"));
        multipart.addBodyPart(buildInlineImagePart(context, R.raw.welcome_bottom, "welcome_bottom.png"));

        message.setBody(multipart);
        return message;
    }

    /**
     * Reads one raw PNG resource into memory and wraps it as an inline MIME part; the filename is
     * reused in the type, description, ID and disposition headers.
     */
    private static MimeBodyPart buildInlineImagePart(Context context, int id, String filename) throws Resources.NotFoundException, IOException, MessagingException {
        ByteArrayOutputStream fis = new ByteArrayOutputStream();
        InputStream in = context.getResources().openRawResource(id);
        try {
            org.apache.commons.io.IOUtils.copy(in, fis);
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(in);
        }
        byte[] imgBytes = fis.toByteArray();
        MELocalStore$LocalBinaryBody unsignedBody = new MELocalStore$LocalBinaryBody(imgBytes);
        MimeBodyPart p2 = new MimeBodyPart(unsignedBody);

        p2.setHeader("Content-Type", "image/png; name=\"" + filename + "\"");
        p2.setHeader("Content-Description", filename);
        // A Content-ID lets the HTML part refer to the image inline.
        p2.setHeader("Content-ID", "<<" + filename + ">>");
        p2.setHeader("Content-Transfer-Encoding", "base64");
        p2.setHeader("Content-Disposition", "inline; filename=\"" + filename + "\"");

        return p2;
    }
    
}
