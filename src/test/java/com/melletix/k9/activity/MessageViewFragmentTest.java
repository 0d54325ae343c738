package com.melletix.k9.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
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
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import pl.meldetro.securemail.R;

/**
 * Messages received on the IMAP server (GreenMail on loopback), synced into the local store and
 * opened from the message list in the message view.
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
        greenMail.setUser("bob@example.com", "bob", "secret");
        Preferences prefs = Preferences.getPreferences(K9.app);
        account = prefs.newAccount("alice@example.com");
        account.setStoreUri2("imap://PLAIN:alice:secret@127.0.0.1:" + greenMail.getImap().getPort());
        account.setTransportUri2("smtp://alice:secret@127.0.0.1:" + greenMail.getSmtp().getPort());
        prefs.saveAccount(account);
    }

    @After
    public void tearDown() {
        greenMail.stop();
    }

    /** Syncs the inbox and opens its message from the message list, as a tap on it does. */
    static SingleMessageView open(Account account) throws Exception {
        K9.app.getMessagingController(account).addListenerForAccount("INBOX", null);
        AbstractLocalMessageFolder inbox = account.getLocalStore().getFolder("INBOX");
        inbox.open(com.melletix.k9.mail.Folder.OpenMode.READ_WRITE);
        IMessage message = inbox.getMessages(null)[0];
        MessageListActivity list = Robolectric.setupActivity(MessageListActivity.class);
        list.getState().setMessageReference(message.getReference());
        MessageView.show(list, list.getState());
        await(() -> list.findViewById(R.id.message_view) != null);
        return (SingleMessageView) list.findViewById(R.id.message_view);
    }

    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    private static String shownHtml(SingleMessageView view) {
        WebView web = (WebView) view.findViewById(R.id.message_content_view_builder_web_view_id);
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static MimeBodyPart part(byte[] data, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
        return part;
    }

    @Test
    public void messageShowsTextHtmlInlinePictureAndSavesAttachment() throws Exception {
        Session session = GreenMailUtil.getSession(greenMail.getSmtp().getServerSetup());
        javax.mail.internet.MimeMessage mail = new javax.mail.internet.MimeMessage(session);
        mail.setFrom(new InternetAddress("bob@example.com"));
        mail.setRecipients(javax.mail.Message.RecipientType.TO, "alice@example.com");
        mail.setSubject("Report");
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(part("Meet at noon".getBytes(), "text/plain"));
        alternative.addBodyPart(part("<p>Meet at <b>noon</b><img src=\"cid:pic1\"></p>".getBytes(), "text/html"));
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        MimeBodyPart picture = part(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "image/png");
        picture.setContentID("<pic1>");
        picture.setDisposition("inline");
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(body);
        related.addBodyPart(picture);
        MimeBodyPart content = new MimeBodyPart();
        content.setContent(related);
        MimeBodyPart file = part("report data".getBytes(), "application/pdf");
        file.setFileName("report.pdf");
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(content);
        mixed.addBodyPart(file);
        mail.setContent(mixed);
        GreenMailUtil.sendMimeMessage(mail);
        greenMail.waitForIncomingEmail(1);

        final SingleMessageView view = open(account);
        await(() -> shownHtml(view) != null);
        assertTrue(shownHtml(view), shownHtml(view).contains("Meet at <b>noon</b><img src=\"data:image/png;base64,iVBORw"));
        await(() -> view.getAttachmentViews().size() == 1);
        AttachmentView attachment = view.getAttachmentViews().get(0);
        assertEquals("report.pdf", attachment.fileName);

        final File dir = new File(K9.app.getCacheDir(), "saved");
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        attachment.saveAttachmentTo(dir.getPath());
        final File saved = new File(dir, "report.pdf");
        await(() -> saved.length() > 0);
        assertEquals("report data", new String(Files.readAllBytes(saved.toPath())));
    }
}
