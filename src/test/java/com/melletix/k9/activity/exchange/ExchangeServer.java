package com.melletix.k9.activity.exchange;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ActionMenuView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melletix.k9.Account;
import com.melletix.k9.K9;
import com.melletix.k9.Preferences;
import com.melletix.k9.activity.messagelist.MessageListActivity;
import com.melletix.k9.mail.exchange.trial.ExchangeTrialHandler;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import pl.meldetro.securemail.R;
import pl.meldetro.stubs.eas.EasServer;

/**
 * The Exchange stand-in on loopback (plain HTTP, as an eas:// account speaks) and an Exchange account
 * on it, in its trial as a new Exchange account is; and what the tests read off lists and the
 * server.
 */
public class ExchangeServer extends ExternalResource {

    public EasServer server;
    public Account account;

    @Override
    public void before() throws Exception {
        server = new EasServer(0, "ann", "secret", false);
        server.start();
        Preferences preferences = Preferences.getPreferences(K9.app);
        account = preferences.newAccount("ann@example.com");
        account.setStoreUri("eas://ann:secret@127.0.0.1:" + server.getPort());
        preferences.saveAccount(account);
        ExchangeTrialHandler.getInstance().startTrialIfNotStarted();
    }

    @Override
    public void after() {
        server.stop();
    }

    /** Runs the main looper until the condition holds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < until);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Taps the entry of that name in the launcher's drawer; the fragment it shows. */
    public static Fragment drawer(MessageListActivity activity, int name) {
        activity.menuDrawer.openMenu();
        ArrayList<View> found = new ArrayList<View>();
        activity.findViewById(R.id.message_list_dashboard_fragment)
                .findViewsWithText(found, activity.getString(name), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentByTag("messageListTag");
    }

    /** The ids of the items the window's options menu shows (action bar and overflow), as the framework built it. */
    public static List<Integer> menu(Activity activity) {
        ShadowLooper.idleMainLooper();
        Menu menu = actionMenu(activity.getWindow().getDecorView()).getMenu();
        List<Integer> shown = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                shown.add(menu.getItem(i).getItemId());
            }
        }
        return shown;
    }

    public static ActionMenuView actionMenu(View view) {
        if (view instanceof ActionMenuView) {
            return (ActionMenuView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ActionMenuView found = actionMenu(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** True when an item of the server's folder of that type has the value under the tag. */
    public boolean has(int folderType, int tag, String value) {
        for (Map<Integer, String> item : server.items(folderType)) {
            if (value.equals(item.get(tag))) {
                return true;
            }
        }
        return false;
    }

    /** The texts of the list's rows, one line each. */
    public static String rows(ListView list) {
        StringBuilder text = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            text.append(texts(adapter.getView(i, null, list))).append('\n');
        }
        return text.toString();
    }

    /** The position of the first row whose text holds the text. */
    public static int position(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
