package com.melletix.k9.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melletix.k9.K9;
import pl.meldetro.securemail.R;
import com.melletix.k9.activity.messagelist.MainActivityState;
import com.melletix.k9.activity.messagelist.events.AMessageEvent;
import com.melletix.k9.activity.messagelist.events.MessageAddedEvent;
import com.melletix.k9.activity.messagelist.events.MessageRemovedEvent;
import com.melletix.k9.activity.messagelist.events.MessageUpdatedEvent;
import com.melletix.k9.mail.Address;
import com.melletix.k9.mail.FetchProfile;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MimeUtility;

/**
 * One message, shown over the message list in the R.id.message_list_message_view container: its
 * sender, date and subject above its text.
 */
public class MessageView extends SherlockFragment {
    private static final String ARG_REFERENCE = "reference";

    private MessageReference reference;
    private TextView headerView;
    private TextView textView;

    public static void show(SherlockFragmentActivity activity, MainActivityState state) {
        MessageView view = new MessageView();
        Bundle args = new Bundle();
        args.putParcelable(ARG_REFERENCE, state.getMessageReference());
        view.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.message_list_message_view, view).commit();
    }

    /**
     * Closes the message view when one is showing; tells whether it did.
     */
    public static boolean closeIfOpen(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment view = fm.findFragmentById(R.id.message_list_message_view);
        if (view == null) {
            return false;
        }
        fm.beginTransaction().remove(view).commit();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        reference = getArguments().getParcelable(ARG_REFERENCE);
        ScrollView scroll = new ScrollView(getActivity());
        scroll.setBackgroundColor(0xffffffff);
        scroll.setClickable(true);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        headerView = new TextView(getActivity());
        textView = new TextView(getActivity());
        layout.addView(headerView);
        layout.addView(textView);
        scroll.addView(layout);
        load();
        return scroll;
    }

    public void onEventMainThread(MessageAddedEvent event) {
        reloadIfShown(event);
    }

    public void onEventMainThread(MessageUpdatedEvent event) {
        reloadIfShown(event);
    }

    public void onEventMainThread(MessageRemovedEvent event) {
        if (isShown(event) && getActivity() != null) {
            closeIfOpen(getActivity());
        }
    }

    private boolean isShown(AMessageEvent event) {
        return event.getHolder() != null && MessageReference.fromHolder(event.getHolder()).equals(reference);
    }

    private void reloadIfShown(AMessageEvent event) {
        if (isShown(event) && headerView != null) {
            load();
        }
    }

    private void load() {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                IMessage message = reference == null ? null : reference.retrieveMessage(K9.app);
                if (message == null) {
                    return null;
                }
                try {
                    FetchProfile fp = new FetchProfile();
                    fp.add(FetchProfile.Item.BODY);
                    message.getFolder().fetch(new IMessage[] { message }, fp, null);
                    Part part = MimeUtility.findFirstPartByMimeType(message, "text/plain");
                    if (part == null) {
                        part = MimeUtility.findFirstPartByMimeType(message, "text/html");
                    }
                    String text = part == null ? null : MimeUtility.getTextFromPart(part);
                    String header = Address.toString(message.getFrom()) + "\n" + message.getSentDate() + "\n" + message.getSubject();
                    return new String[] { header, text == null ? "" : text };
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String[] result) {
                if (result != null) {
                    headerView.setText(result[0]);
                    textView.setText(result[1]);
                }
            }
        }.execute();
    }
}
