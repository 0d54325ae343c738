/*
 * Exercises reading mail end to end: each test starts GreenMail with mailboxes for alice and bob,
 * gets mail to alice through SMTP or by delivering it straight into her mailbox, synchronises the
 * inbox into the local store and opens a message from the message list. Checks read the message
 * view's web view data, its attachment views and S/MIME part views, and, for replies and forwards,
 * bob's mailbox over IMAP. Most loading happens after the views appear, so await polls conditions
 * while running the main looper; the S/MIME messages are built here with Bouncy Castle from keys
 * made fresh in each test.
 */
package com.melletix.k9.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.MailServer;
import com.melletix.k9.Preferences;
import com.melletix.k9.Taps;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.store.AbstractLocalMessageFolder;
import com.melletix.k9.view.AttachmentView;
import com.melletix.k9.view.SingleMessageView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInfoGeneratorBuilder;
import org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import org.bouncycastle.cms.bc.BcRSAKeyTransRecipientInfoGenerator;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcDigestCalculatorProvider;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.activation.DataHandler;
import javax.imageio.ImageIO;
import javax.mail.Folder;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MailDateFormat;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import pl.meldetro.contrib.k9.view.SmimeMessagePartView;
import pl.meldetro.securemail.R;
import pl.meldetro.smimelib.SmimeLibrary;
import pl.meldetro.smimelib.smime.LicenseSettings;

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
        greenMail = MailServer.start();
        // A second mailbox that receives the replies and forwards, read back over IMAP by
        // bobsInbox.
        greenMail.setUser("bob@example.com", "bob", "secret");
        account = MailServer.account(greenMail, "secret");
        // Saved so the list and the composers can reach the account.
        Preferences.getPreferences(K9.app).saveAccount(account);
    }

    @After
    public void tearDown() {
        // Stopping frees the ports; the next test starts a new server.
        greenMail.stop();
    }

    /** Syncs the inbox and opens its message from the message list, as a tap on it does. */
    static SingleMessageView open(Account account) throws Exception {
        // Synchronising first puts the server's messages into the local store the list reads.
        K9.app.getMessagingController(account).synchronizeFolderNow("INBOX", null);
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class,
                MessageListActivity.createFolderIntent(K9.app, account, "INBOX")).setup().get();
        final ListView messages = (ListView) list.findViewById(android.R.id.list);
        // Rows appear after the list loads; holderPosition is -1 until a message row exists.
        await(() -> holderPosition(messages) >= 0);
        // A null view with the position runs the list's click handling for that row, as a tap
        // would.
        messages.performItemClick(null, holderPosition(messages), 0);
        // The message view is added inside the list activity, so it is looked up there.
        await(() -> list.findViewById(R.id.message_view) != null);
        return (SingleMessageView) list.findViewById(R.id.message_view);
    }

    /**
     * Position of the first item that is a message, skipping items of other types; -1 when there
     * is none. With a non-message item followed by two messages it returns 1.
     */
    private static int holderPosition(ListView list) {
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof MessageInfoHolder) {
                return i;
            }
        }
        return -1;
    }

    static void await(Callable<Boolean> done) throws Exception {
        // Up to 200 rounds, each idling the main looper and sleeping 50 ms, about 10 s in all;
        // idling is needed because Robolectric runs posted main-thread work only when told to.
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The condition is called once more for the assertion, so a condition with side effects,
        // as in awaitShown, runs one extra time after it first holds.
        assertTrue(done.call());
    }

    private static String shownHtml(SingleMessageView view) {
        WebView web = (WebView) view.findViewById(R.id.message_content_view_builder_web_view_id);
        // Null both when there is no web view yet and when nothing has been loaded into it, so
        // callers can await a non-null value.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null
                : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static MimeBodyPart part(byte[] data, String type) throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        // The part's content type comes from the data source.
        part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, type)));
        return part;
    }

    /** Sends Alice, from Bob, a mail of a text and one attached file, and waits for it to arrive. */
    private void sendWithAttachment(String subject, String text, byte[] data, String type, String fileName) throws Exception {
        // Sent through GreenMail's SMTP to alice, so it lands in her mailbox as any delivered mail
        // does.
        javax.mail.internet.MimeMessage mail = new javax.mail.internet.MimeMessage(
                GreenMailUtil.getSession(greenMail.getSmtp().getServerSetup()));
        mail.setFrom(new InternetAddress("bob@example.com"));
        mail.setRecipients(javax.mail.Message.RecipientType.TO, "alice@example.com");
        mail.setSubject(subject);
        MimeBodyPart file = part(data, type);
        file.setFileName(fileName);
        // A default multipart is mixed: the text first, then the file.
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(part(text.getBytes(), "text/plain"));
        mixed.addBodyPart(file);
        mail.setContent(mixed);
        GreenMailUtil.sendMimeMessage(mail);
        greenMail.waitForIncomingEmail(1);
    }

    @Test
    public void messageShowsTextHtmlInlinePictureAndSavesAttachment() throws Exception {
        // Built below: mixed of related and report.pdf, where related holds an alternative of
        // plain text and HTML followed by an inline picture.
        Session session = GreenMailUtil.getSession(greenMail.getSmtp().getServerSetup());
        javax.mail.internet.MimeMessage mail = new javax.mail.internet.MimeMessage(session);
        mail.setFrom(new InternetAddress("bob@example.com"));
        mail.setRecipients(javax.mail.Message.RecipientType.TO, "alice@example.com");
        mail.setSubject("Report");
        MimeMultipart alternative = new MimeMultipart("alternative");
        alternative.addBodyPart(part("Meet at noon".getBytes(), "text/plain"));
        // The HTML refers to the picture by its Content-ID, pic1.
        alternative.addBodyPart(part("<p>Meet at <b>noon</b><img src=\"cid:pic1\"></p>".getBytes(), "text/html"));
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        MimeBodyPart picture = part(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, "image/png");
        // The angle brackets belong to the header value; cid:pic1 in the HTML names the ID without
        // them.
        picture.setContentID("<pic1>");
        picture.setDisposition("inline");
        MimeMultipart related = new MimeMultipart("related");
        related.addBodyPart(body);
        related.addBodyPart(picture);
        MimeBodyPart content = new MimeBodyPart();
        content.setContent(related);
        // larger than what the store keeps inline: kept in a file, read through AttachmentProvider
        String report = "report data ".repeat(500);
        // "report data " is 12 characters, so the part holds 6000 bytes.
        MimeBodyPart file = part(report.getBytes(), "application/pdf");
        file.setFileName("report.pdf");
        MimeMultipart mixed = new MimeMultipart();
        mixed.addBodyPart(content);
        mixed.addBodyPart(file);
        mail.setContent(mixed);
        GreenMailUtil.sendMimeMessage(mail);
        greenMail.waitForIncomingEmail(1);

        final SingleMessageView view = open(account);
        await(() -> shownHtml(view) != null);
        // The cid reference comes back replaced by a data: URI of the picture's type with its
        // bytes in base64, so the picture shows inside the HTML itself.
        assertTrue(shownHtml(view), shownHtml(view).contains("Meet at <b>noon</b><img src=\"data:image/png;base64,iVBORw"));
        // Only the PDF is listed as an attachment; the inline picture the HTML uses is not.
        await(() -> view.getAttachmentViews().size() == 1);
        AttachmentView attachment = view.getAttachmentViews().get(0);
        assertEquals("report.pdf", attachment.fileName);

        // The target folder is made before saving; the file is written there under the
        // attachment's name.
        final File dir = new File(K9.app.getCacheDir(), "saved");
        dir.mkdirs();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        attachment.saveAttachmentTo(dir.getPath());
        final File saved = new File(dir, "report.pdf");
        // The saved file appears after the call returns, so its length is awaited.
        await(() -> saved.length() > 0);
        // All 6000 bytes come back unchanged after passing through the store's file.
        assertEquals(report, new String(Files.readAllBytes(saved.toPath())));
    }

    /** A picture attached to a message shows a preview the size of the attachment's icon. */
    @Test
    public void attachedPictureShowsAPreviewOfTheIconsSize() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 200 × 200 picture encoded as PNG with ImageIO.
        ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        sendWithAttachment("Photo", "See the photo", png.toByteArray(), "image/png", "photo.png");

        final SingleMessageView view = open(account);
        await(() -> view.getAttachmentViews().size() == 1);
        final ImageView icon = (ImageView) view.getAttachmentViews().get(0).findViewById(R.id.attachment_icon);
        // The icon first shows the placeholder resource; the wait ends once a drawable of another
        // origin, the preview, has replaced it.
        await(() -> icon.getDrawable() != null && shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.attached_image_placeholder);
        // 200 px fits the 62 px icon when a fourth of it is taken
        assertEquals(50, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void replyAndForwardAreSentAndArriveOnTheServer() throws Exception {
        // Bob to alice through SMTP; the mail is then synced and read back from the local store.
        GreenMailUtil.sendTextEmail("alice@example.com", "bob@example.com", "Hello", "Meet at noon",
                greenMail.getSmtp().getServerSetup());
        greenMail.waitForIncomingEmail(1);
        K9.app.getMessagingController(account).synchronizeFolderNow("INBOX", null);
        AbstractLocalMessageFolder inbox = account.getLocalStore().getFolder("INBOX");
        // The folder must be open before its messages are read; with one mail delivered, the first
        // is the only one.
        inbox.open(com.melletix.k9.mail.Folder.OpenMode.READ_WRITE);
        IMessage message = inbox.getMessages(null)[0];
        // A bare activity that only starts the composer intents, which Robolectric records instead
        // of launching.
        Activity list = Robolectric.setupActivity(Activity.class);

        // A reply with no recipient given: the composer addresses it to the original sender, bob,
        // so send passes no address.
        MessageCompose.actionReply(list, account, message, false, null);
        send(shadowOf(list).getNextStartedActivity(), null);
        // A forward has no recipient, so bob's address is typed in.
        MessageCompose.actionForward(K9.app, list, account, message, false, null);
        send(shadowOf(list).getNextStartedActivity(), "bob@example.com");

        // Three mails in all: the original to alice, then the reply and the forward to bob.
        assertTrue(greenMail.waitForIncomingEmail(10000, 3));
        Folder bobInbox = bobsInbox();
        // IMAP message numbers start at 1: the reply arrived first and the forward second.
        assertEquals("Re: Hello", bobInbox.getMessage(1).getSubject());
        // The reply quotes the original's text with "> " in front.
        assertTrue(((String) bobInbox.getMessage(1).getContent()).contains("> Meet at noon"));
        assertEquals("Fwd: Hello", bobInbox.getMessage(2).getSubject());
    }

    /** Bob's inbox on the server, open for reading. */
    private Folder bobsInbox() throws Exception {
        // A separate JavaMail session logged in as bob on GreenMail's IMAP port.
        Store bob = greenMail.getImap().createSession().getStore("imap");
        bob.connect("127.0.0.1", greenMail.getImap().getPort(), "bob", "secret");
        Folder inbox = bob.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        return inbox;
    }

    /** F on a mail's row in the launcher's list forwards it, and the recipient gets its attachment too. */
    @Test
    public void aForwardCarriesTheOriginalsAttachment() throws Exception {
        sendWithAttachment("Report", "See the report", "report data".getBytes(), "application/pdf", "report.pdf");
        K9.app.getMessagingController(account).synchronizeFolderNow("INBOX", null);
        // No intent extras: the list the launcher opens.
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        final ListView messages = (ListView) list.findViewById(android.R.id.list);
        await(() -> holderPosition(messages) >= 0);
        // Out of touch mode the list keeps a selected row, which the key press then acts on.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        messages.requestFocus();
        messages.setSelection(holderPosition(messages));
        // F pressed and released on the activity forwards the selected message.
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F));
        list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_F));
        send(shadowOf(list).getNextStartedActivity(), "bob@example.com");

        // Two mails: the original to alice and the forward to bob.
        assertTrue(greenMail.waitForIncomingEmail(10000, 2));
        Folder bobInbox = bobsInbox();
        assertTrue(bobInbox.getMessage(1).getContent() instanceof javax.mail.Multipart);
        // Part 0 is the forward's text and part 1 the original's attachment, with its name and
        // bytes kept.
        javax.mail.BodyPart forwarded = ((javax.mail.Multipart) bobInbox.getMessage(1).getContent()).getBodyPart(1);
        assertEquals("report.pdf", forwarded.getFileName());
        assertEquals("report data", new String(forwarded.getInputStream().readAllBytes()));
    }

    /** Fills the composer the intent opens, addressing it when given, and presses send. */
    private static void send(Intent intent, String to) throws Exception {
        MessageCompose compose = Robolectric.buildActivity(MessageCompose.class, intent).setup().get();
        // Same layout path as in the compose tests: content, its first child, then the form, whose
        // child 0 is To, 2 the subject, 4 send and 7 the mode spinner.
        final ViewGroup fields = (ViewGroup) ((ViewGroup) compose.findViewById(android.R.id.content)).getChildAt(0);
        final ViewGroup form = (ViewGroup) fields.getChildAt(0);
        // The subject is filled from the original once the composer has loaded it; waiting for it
        // keeps the fields below from being set before that loading ends.
        await(() -> ((EditText) form.getChildAt(2)).getText().length() > 0);
        // Replies keep the To taken from the original, so only forwards pass an address.
        if (to != null) {
            ((EditText) form.getChildAt(0)).setText(to);
        }
        ((Spinner) form.getChildAt(7)).setSelection(0);
        // Mode 0 was set just above, as signing and encryption are refused without the licence;
        // child 4 sends.
        form.getChildAt(4).performClick();
        await(() -> compose.isFinishing());
    }

    /** A finger drags across the view's window, from one side to the other, and lets go. */
    private static void swipe(View view, boolean toNext) {
        // Eleven events 20 ms apart at the view's middle height: DOWN at i = 0, MOVE for 1 to 9,
        // UP at 10. Toward the next page x goes from 0.9 to 0.1 of the width, toward the previous
        // from 0.1 to 0.9; on a 400 px view going next that is 360, 328, and so on down to 40.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 10; i++) {
            float x = at[0] + view.getWidth() * (toNext ? 0.9f - i * 0.08f : 0.1f + i * 0.08f);
            // Sent to the root view so the window's dispatch routes it to whatever lies under the
            // finger; the looper is not idled between events.
            view.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20,
                    i == 0 ? MotionEvent.ACTION_DOWN : i == 10 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, y, 0));
        }
    }

    /** Draws the screen until the pager has come to rest on the page with the subject, then checks it did. */
    private static void awaitShown(final ViewGroup pager, final String subject) throws Exception {
        // Each poll draws the whole screen into a bitmap, which runs the pager's scroll
        // computation and moves it on toward where it settles, then takes the page whose left edge
        // equals the pager's scroll offset; child 2 of that page's header holds the subject.
        final View screen = pager.getRootView();
        final String[] shown = new String[1];
        await(() -> {
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            // Reset on every poll, so while no page lines up with the scroll offset the result is
            // null rather than an earlier subject.
            shown[0] = null;
            for (int i = 0; i < pager.getChildCount(); i++) {
                View header = pager.getChildAt(i).findViewById(R.id.header_container);
                if (pager.getChildAt(i).getLeft() == pager.getScrollX() && header != null) {
                    shown[0] = ((TextView) ((ViewGroup) header).getChildAt(2)).getText().toString();
                }
            }
            return subject.equals(shown[0]);
        });
        // Checks the value the final poll found, naming the subject shown if it differs.
        assertEquals(subject, shown[0]);
    }

    /**
     * The third message of the launcher's inbox is tapped; a swipe shows the next message of the
     * list and two swipes back the one before it, and the list's active message follows each; only
     * the messages shown are marked read. The screen is tall enough for four rows.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void swipingShowsTheNextAndThePreviousMessageOfTheList() throws Exception {
        // Seven messages delivered straight into alice's mailbox, message i dated i minutes ago,
        // so their dates differ and the list's order is fixed.
        for (int i = 1; i <= 7; i++) {
            greenMail.getUserManager().getUserByEmail("alice@example.com").deliver(GreenMailUtil.newMimeMessage(
                    "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: Subject " + i + "\r\nDate: "
                    + new MailDateFormat().format(new Date(System.currentTimeMillis() - i * 60000L)) + "\r\n\r\nBody " + i));
        }
        K9.app.getMessagingController(account).synchronizeFolderNow("INBOX", null);
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class,
                new Intent(K9.app, MessageListActivity.class)).setup().get();
        final ListView messages = (ListView) list.findViewById(android.R.id.list);
        final List<View> rows = new ArrayList<View>();
        // Collects the visible rows that carry a message, top to bottom, and holds once there are
        // four or more; the h1000dp screen gives them room.
        Callable<Boolean> fourRows = () -> {
            rows.clear();
            for (int i = 0; i < messages.getChildCount(); i++) {
                if (messages.getChildAt(i).getTag() instanceof MessageInfoHolder) {
                    rows.add(messages.getChildAt(i));
                }
            }
            return rows.size() >= 4;
        };
        await(fourRows);
        // the list's own loads and sync on opening end first, as a change of the list drops a tap
        MailServer.awaitCommands(account);
        // Rows are gathered again once the commands have ended, as the list may have been rebuilt
        // in the meantime.
        await(fourRows);
        // the rows in the list's order, as they are when the finger comes down
        List<MessageInfoHolder> listed = new ArrayList<MessageInfoHolder>();
        // The holders are copied now, as a row view's tag may change when the list reuses its
        // views.
        for (View row : rows) {
            listed.add((MessageInfoHolder) row.getTag());
        }
        // The third row is tapped with real touch events.
        Taps.tap(rows.get(2));
        await(() -> list.findViewById(R.id.message_list_message_view) != null
                && ((ViewGroup) list.findViewById(R.id.message_list_message_view)).getChildCount() > 0);
        // the message view's frame, then its pager
        ViewGroup pager = (ViewGroup) ((ViewGroup) ((ViewGroup) list.findViewById(R.id.message_list_message_view)).getChildAt(0)).getChildAt(0);
        // Indices into listed: start at 2, swipe to the next, 3, then back to 2 and back to 1;
        // each swipe's direction follows whether the index grows.
        int[] shown = {2, 3, 2, 1};
        for (int i = 0; i < shown.length; i++) {
            if (i > 0) {
                swipe(pager, shown[i] > shown[i - 1]);
            }
            MessageInfoHolder holder = listed.get(shown[i]);
            awaitShown(pager, holder.message.getSubject());
            // The activity's state names the message of the page shown.
            assertEquals(MessageReference.fromHolder(holder), list.getState().getMessageReference());
        }
        // the pages shown are read; the others, the first and the fifth beside one in view, are not
        for (int i = 0; i < listed.size(); i++) {
            // The subject is the assertion's message; the expected flag is true exactly for 1 ≤ i
            // ≤ 3, and listed holds every visible row, so rows past the fifth are checked as
            // unread too.
            assertEquals(listed.get(i).message.getSubject(), i >= 1 && i <= 3,
                    MessageReference.fromHolder(listed.get(i)).retrieveMessage(K9.app).isFlagSet(Flag.SEEN));
        }
    }

    /** A certificate of the keys' own making, as a correspondent outside the program has. */
    private static X509CertificateHolder certificate(String name, AsymmetricCipherKeyPair keys) throws Exception {
        // Self-signed: issuer and subject are the same name, serial 1, valid from a minute ago
        // until 86400000 ms, one day, from now, so it is valid while the test runs.
        long now = System.currentTimeMillis();
        return new X509v3CertificateBuilder(new X500Name(name), BigInteger.ONE, new Date(now - 60000),
                new Date(now + 86400000L), new X500Name(name), SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(keys.getPublic()))
                .build(signer(keys));
    }

    private static ContentSigner signer(AsymmetricCipherKeyPair keys) throws Exception {
        // SHA256withRSA, with the digest identifier derived from that signature algorithm.
        AlgorithmIdentifier signature = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
        return new BcRSAContentSignerBuilder(signature, new DefaultDigestAlgorithmIdentifierFinder().find(signature))
                .build(keys.getPrivate());
    }

    private static AsymmetricCipherKeyPair rsaKeys() {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        // 2048-bit RSA with public exponent 65537 and certainty 80 for the prime tests; each call
        // makes a new pair.
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), new SecureRandom(), 2048, 80));
        return generator.generateKeyPair();
    }

    /** Puts a message from bob, with the given content headers and body, into alice's inbox. */
    private void deliver(String content) throws Exception {
        // Delivered straight into the mailbox without SMTP; the content argument begins with its
        // own Content-Type header, completing the header block before its blank line and body.
        greenMail.getUserManager().getUserByEmail("alice@example.com").deliver(GreenMailUtil.newMimeMessage(
                "From: bob@example.com\r\nTo: alice@example.com\r\nSubject: S/MIME\r\nMIME-Version: 1.0\r\n" + content));
    }

    /** Without a licence the signature is not checked: the view says so, and shows the content. */
    @Test
    public void signedMessageShowsItsUncheckedStateAndContent() throws Exception {
        // The content carries its own header, and the signature covers these exact bytes.
        final byte[] content = "Content-Type: text/plain\r\n\r\nMeet at noon.\r\n".getBytes();
        deliver(signed("b1", content));

        final SingleMessageView view = open(account);
        // The part view tagged signed appears first and its status text is filled in later, so
        // both are awaited.
        await(() -> view.findViewWithTag("signed") != null
                && ((SmimeMessagePartView) view.findViewWithTag("signed")).getStatusText().length() > 0);
        SmimeMessagePartView part = (SmimeMessagePartView) view.findViewWithTag("signed");
        // The status is the library's message 166 with a warning icon, as no licence means no
        // check.
        assertEquals(SmimeLibrary.getMessage(166), part.getStatusText().getText().toString());
        assertEquals(R.drawable.ic_message_view_cert_warning, shadowOf(part.getStatusIcon().getDrawable()).getCreatedFromResId());
        await(() -> shownHtml(view) != null);
        // The signed text is still shown: "Meet at noon." followed by markup in the HTML.
        assertTrue(shownHtml(view), shownHtml(view).contains("Meet at noon.<"));
    }

    /** A signed message whose content is itself a signed message shows as signed, with its content. */
    @Test
    public void signedMessageOfASignedMessageShowsItsUncheckedStateAndContent() throws Exception {
        final byte[] content = "Content-Type: text/plain\r\n\r\nMeet at noon.\r\n".getBytes();
        // The inner multipart/signed, boundary b2, becomes the content of the outer one, boundary
        // b1; distinct boundaries keep the outer from splitting at the inner's delimiter lines.
        deliver(signed("b1", signed("b2", content).getBytes()));

        final SingleMessageView view = open(account);
        await(() -> view.findViewWithTag("signed") != null
                && ((SmimeMessagePartView) view.findViewWithTag("signed")).getStatusText().length() > 0);
        // Only the outer layer's status is checked; the innermost text must still show.
        assertEquals(SmimeLibrary.getMessage(166), ((SmimeMessagePartView) view.findViewWithTag("signed")).getStatusText().getText().toString());
        await(() -> shownHtml(view) != null);
        assertTrue(shownHtml(view), shownHtml(view).contains("Meet at noon.<"));
    }

    /** The content, with its headers, in a multipart/signed of the given boundary, under a detached signature of Bob's. */
    private static String signed(String boundary, byte[] content) throws Exception {
        // A new key pair and self-signed certificate for each call; the certificate travels inside
        // the CMS data.
        AsymmetricCipherKeyPair bob = rsaKeys();
        X509CertificateHolder certificate = certificate("CN=Bob", bob);
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(new SignerInfoGeneratorBuilder(new BcDigestCalculatorProvider())
                .build(signer(bob), certificate));
        generator.addCertificate(certificate);
        // false leaves the content out of the CMS structure: a detached signature over exactly the
        // content bytes, which the first part repeats verbatim.
        byte[] signature = generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
        // The content part, then the base64 signature part, then the closing delimiter ending in
        // --; the MIME encoder breaks the base64 into lines of 76 characters.
        return "Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\"; micalg=sha-256; boundary=\"" + boundary + "\"\r\n\r\n"
                + "--" + boundary + "\r\n" + new String(content) + "\r\n--" + boundary + "\r\n"
                + "Content-Type: application/pkcs7-signature; name=smime.p7s\r\nContent-Transfer-Encoding: base64\r\n\r\n"
                + Base64.getMimeEncoder().encodeToString(signature) + "\r\n--" + boundary + "--\r\n";
    }

    /** Without a licence nothing is decrypted: the view shows the encrypted layer, why, and no content. */
    @Test
    public void encryptedMessageShowsItsEncryptionStateAndNoContent() throws Exception {
        final byte[] content = "Content-Type: text/plain\r\n\r\nMeet at noon.\r\n".getBytes();
        CMSEnvelopedDataGenerator generator = new CMSEnvelopedDataGenerator();
        // Addressed to the certificate of a key pair made here and then dropped; the content is
        // encrypted with AES-128 in CBC mode.
        generator.addRecipientInfoGenerator(new BcRSAKeyTransRecipientInfoGenerator(certificate("CN=Alice", rsaKeys())));
        byte[] envelope = generator.generate(new CMSProcessableByteArray(content),
                new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded();
        // An application/pkcs7-mime body of enveloped data in base64, the form S/MIME gives an
        // encrypted message.
        deliver("Content-Type: application/pkcs7-mime; smime-type=enveloped-data; name=smime.p7m\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n" + Base64.getMimeEncoder().encodeToString(envelope));

        final SingleMessageView view = open(account);
        // As with signed parts, the encrypted part's view and then its status text are awaited.
        await(() -> view.findViewWithTag("encrypted") != null
                && ((SmimeMessagePartView) view.findViewWithTag("encrypted")).getStatusText().length() > 0);
        SmimeMessagePartView part = (SmimeMessagePartView) view.findViewWithTag("encrypted");
        // The encrypted icon shows that the encrypted layer was recognised even without
        // decryption.
        assertEquals(R.drawable.ico_message_encrypted, shadowOf(part.getStatusIcon().getDrawable()).getCreatedFromResId());
        // The status text is the licence's display name, the same name the composer's refusal
        // shows.
        assertEquals(LicenseSettings.getDisplayName(), part.getStatusText().getText().toString());
        // No HTML was loaded, so no content is shown.
        assertNull(shownHtml(view));
    }
}
