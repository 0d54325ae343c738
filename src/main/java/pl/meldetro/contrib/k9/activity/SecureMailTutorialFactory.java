/*
 * Holds the fixed page lists of the tutorials as lists of title and text resource pairs; the help
 * picker reads INTRO.
 */
package pl.meldetro.contrib.k9.activity;

import java.util.ArrayList;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.activity.help.HelpPageFragment.PageItemHolder;

/**
 * The tutorials of this application, each a list of pages for HelpStarter.
 */
public final class SecureMailTutorialFactory {

    /**
     * Built once when the class loads. One shared, modifiable list serves every reader, with its
     * pages in the given order: accounts, certificates, secure mail.
     */
    public static final ArrayList INTRO = pages(
            new PageItemHolder(R.string.help_intro_accounts_title, R.string.help_intro_accounts_text),
            new PageItemHolder(R.string.help_intro_certificates_title, R.string.help_intro_certificates_text),
            new PageItemHolder(R.string.help_intro_secure_mail_title, R.string.help_intro_secure_mail_text));

    private SecureMailTutorialFactory() {
    }

    /**
     * Copies the varargs into a raw ArrayList, keeping their order.
     */
    private static ArrayList pages(PageItemHolder... pages) {
        ArrayList list = new ArrayList();
        for (PageItemHolder page : pages) {
            list.add(page);
        }
        return list;
    }
}
