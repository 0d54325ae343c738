package pl.meldetro.securemail.widget;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.TextBody;
import com.melletix.k9.mail.store.LocalStore;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.meldetro.securemail.R;

/** The mail widget lists the messages of the inbox, one row each, and its footer. */
@RunWith(RobolectricTestRunner.class)
public class EmailWidgetFactoryTest {

    @Test
    public void listsTheInboxMessages() throws Exception {
        Account account = Preferences.getPreferences(K9.app).newAccount("bob@example.com");
        account.setStoreUri("imap://bob@127.0.0.1");
        LocalStore.LocalMessageFolder inbox = (LocalStore.LocalMessageFolder) account.getLocalStore().getFolder(account.getInboxFolderName());
        for (int i = 1; i <= 2; i++) {
            MimeMessage message = new MimeMessage();
            message.setUid("" + i);
            message.setSubject("Subject " + i);
            message.setFrom(new Address("carol@example.com", "Carol"));
            message.setSentDate(new Date(i * 1000L));
            message.setInternalDate(new Date(i * 1000L));
            message.setBody(new TextBody("Hello"));
            inbox.appendMessages(new IMessage[] { message });
        }
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(EmailWidgetService.class)
                .onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 1));
        factory.onCreate();
        factory.onDataSetChanged();

        assertEquals(3, factory.getCount());
        View newest = factory.getViewAt(0).apply(K9.app, new FrameLayout(K9.app));
        assertEquals("Subject 2" + K9.app.getString(R.string.message_list_subject_snippet_divider) + "Hello",
                ((TextView) newest.findViewById(R.id.widget_subject)).getText().toString());
        factory.getViewAt(2);
    }
}
