package com.melletix.k9.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.view.AttachmentView;
import com.melletix.k9.view.SingleMessageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import pl.meldetro.securemail.R;

/**
 * A message received on the IMAP server (GreenMail on loopback), synced into the local store and
 * opened in the message view: its text shows, its attachment saves to a file.
 *
 * Kept out of src/test/java until the core it runs through (K9 and its group) compiles.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageViewFragmentTest {
    private GreenMail greenMail;
    private Account account;

    @Before
    public void setUp() {
        greenMail = new GreenMail(new ServerSetup[] {
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAP).dynamicPort(),
                new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort()});
        greenMail.start();
        greenMail.setUser("alice@example.com", "alice", "secret");
        account = Preferences.getPreferences(K9.app).newAccount("alice@example.com");
        account.setStoreUri2("imap://PLAIN:alice:secret@127.0.0.1:" + greenMail.getImap().getPort());
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    private SingleMessageView open() throws Exception {
        K9.app.getMessagingController(account).addListenerForAccount("INBOX", null);
        AbstractLocalMessageFolder inbox = account.getLocalStore().getFolder("INBOX");
        inbox.open(com.melletix.k9.mail.Folder.OpenMode.READ_WRITE);
        IMessage message = inbox.getMessages(null)[0];
        SherlockFragmentActivity activity = Robolectric.buildActivity(SherlockFragmentActivity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        container.setId(R.id.message_list_message_view);
        activity.setContentView(container);
        activity.getSupportFragmentManager().beginTransaction()
                .add(R.id.message_list_message_view, MessageViewFragment.newInstance(message.getReference(), null, 0))
                .commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return (SingleMessageView) activity.findViewById(R.id.message_view);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    @Test
    public void receivedPlainMessageShowsItsText() throws Exception {
        GreenMailUtil.sendTextEmail("alice@example.com", "bob@example.com", "Hello", "Meet at noon",
                greenMail.getSmtp().getServerSetup());
        greenMail.waitForIncomingEmail(1);

        final SingleMessageView view = open();
        final WebView web = (WebView) view.findViewById(R.id.message_content_view_builder_web_view_id);
        await(() -> web != null && shadowOf(web).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Meet at noon"));
    }

    @Test
    public void attachmentSavesToFile() throws Exception {
        Session session = GreenMailUtil.getSession(greenMail.getSmtp().getServerSetup());
        javax.mail.internet.MimeMessage mail = new javax.mail.internet.MimeMessage(session);
        mail.setFrom(new InternetAddress("bob@example.com"));
        mail.setRecipients(javax.mail.Message.RecipientType.TO, "alice@example.com");
        mail.setSubject("Report");
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the report");
        MimeBodyPart file = new MimeBodyPart();
        file.setDataHandler(new DataHandler(new ByteArrayDataSource("report data".getBytes(), "application/pdf")));
        file.setFileName("report.pdf");
        multipart.addBodyPart(text);
        multipart.addBodyPart(file);
        mail.setContent(multipart);
        GreenMailUtil.sendMimeMessage(mail);
        greenMail.waitForIncomingEmail(1);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        final SingleMessageView view = open();
        await(() -> view.getAttachmentViews().size() == 1);
        AttachmentView attachment = view.getAttachmentViews().get(0);
        assertEquals("report.pdf", attachment.fileName);
        final File dir = new File(K9.app.getCacheDir(), "saved");
        dir.mkdirs();
        attachment.saveAttachmentTo(dir.getPath());
        await(() -> new File(dir, "report.pdf").exists() && new File(dir, "report.pdf").length() > 0);
        assertEquals("report data", new String(java.nio.file.Files.readAllBytes(new File(dir, "report.pdf").toPath())));
    }
}
