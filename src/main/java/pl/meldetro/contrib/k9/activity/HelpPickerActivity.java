package pl.meldetro.contrib.k9.activity;

import android.content.Context;

import java.util.List;

import pl.meldetro.securephone.android.activity.help.AbstractHelpPickerActivity;
import pl.meldetro.securephone.android.activity.help.HelpPickerAdapter;

/**
 * Lists the pages of the introduction; a picked page opens on its own.
 */
public class HelpPickerActivity extends AbstractHelpPickerActivity {

    @Override
    protected List getItems() {
        return SecureMailTutorialFactory.INTRO;
    }

    @Override
    protected HelpPickerAdapter buildAdapter(Context context, List items) {
        return new HelpPickerAdapter(context, items);
    }
}
