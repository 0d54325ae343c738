/*
 * Shows the opened message over the list. show puts the reference into the arguments and replaces
 * whatever is in the container. onCreateView builds a WebViewPager, and load resolves the
 * reference on a background thread and then pages over the list fragment's holders, starting at
 * the message shown. Each page change marks that message read, moves reference to it and sends the
 * list a MessageOpenedEvent. Events from the list reload the view when the shown message is added,
 * close it when the message is removed, and do nothing when it is updated.
 */
package com.melletix.k9.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.melletix.k9.K9;
import com.melletix.k9.mail.Flag;
import com.melletix.k9.mail.IMessage;
import com.melletix.k9.activity.misc.MessagePagerAdapter;
import pl.meldetro.securemail.R;
import com.melletix.k9.activity.messagelist.MainActivityState;
import com.melletix.k9.activity.messagelist.MessageListFragment;
import com.melletix.k9.activity.messagelist.events.AMessageEvent;
import com.melletix.k9.activity.messagelist.events.MessageAddedEvent;
import com.melletix.k9.activity.messagelist.events.MessageOpenedEvent;
import com.melletix.k9.activity.messagelist.events.MessageRemovedEvent;
import com.melletix.k9.activity.messagelist.events.MessageUpdatedEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.meldetro.contrib.k9.view.WebViewPager;

/**
 * The opened message, shown over the message list in the R.id.message_list_message_view container,
 * as a page of a {@link WebViewPager} over the list's messages, each page a {@link MessageViewFragment}.
 */
public class MessageView extends SherlockFragment implements IEventProducer {
    private static final String ARG_REFERENCE = "reference";

    /**
     * Starts from the arguments and then follows the page in view, so the event checks compare
     * against what the user sees.
     */
    private MessageReference reference;
    /**
     * Null once the view is destroyed, which load and reloadIfShown check before they touch it.
     */
    private WebViewPager pager;

    public static void show(SherlockFragmentActivity activity, MainActivityState state) {
        MessageView view = new MessageView();
        Bundle args = new Bundle();
        args.putParcelable(ARG_REFERENCE, state.getMessageReference());
        view.setArguments(args);
        // Replaces any message view already in the container.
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
        // The reference given to show.
        reference = getArguments().getParcelable(ARG_REFERENCE);
        pager = new WebViewPager(getActivity());
        pager.setId(View.generateViewId());
        pager.setBackgroundColor(0xffffffff);
        pager.setClickable(true);
        load();
        return pager;
    }

    @Override
    public void onDestroyView() {
        pager = null;
        super.onDestroyView();
    }

    public void onEventMainThread(MessageAddedEvent event) {
        reloadIfShown(event);
    }

    /**
     * The list changed a holder in place, as when the message shown is marked read: the pages
     * keep what they show, so that one in use is not built anew.
     */
    public void onEventMainThread(MessageUpdatedEvent event) {
    }

    public void onEventMainThread(MessageRemovedEvent event) {
        if (isShown(event) && getActivity() != null) {
            closeIfOpen(getActivity());
        }
    }

    /**
     * Compares references rather than holder objects, so a new holder for the same message still
     * matches.
     */
    private boolean isShown(AMessageEvent event) {
        return event.getHolder() != null && MessageReference.fromHolder(event.getHolder()).equals(reference);
    }

    private void reloadIfShown(AMessageEvent event) {
        if (isShown(event) && pager != null) {
            load();
        }
    }

    private void load() {
        new AsyncTask<Void, Void, MessageInfoHolder>() {
            @Override
            protected MessageInfoHolder doInBackground(Void... params) {
                return reference == null ? null : MessageInfoHolder.fromReference(reference);
            }

            @Override
            protected void onPostExecute(MessageInfoHolder holder) {
                if (holder != null && pager != null) {
                    final MessageListFragment list = (MessageListFragment) getFragmentManager().findFragmentByTag("messageListTag");
                    // the open list's holders, in its order, from the message shown; one the list
                    // does not hold is shown alone
                    List<MessageInfoHolder> listed = list.getMessageHolders();
                    // Searches from the end and stops at the last holder matching the reference;
                    // current is -1 when none matches. For example, with five holders and the
                    // shown one at index 2, current becomes 2.
                    int current = listed.size() - 1;
                    while (current >= 0 && !MessageReference.fromHolder(listed.get(current)).equals(reference)) {
                        current--;
                    }
                    // A copy, so changes to the list's own holder list do not alter the pages.
                    final List<MessageInfoHolder> holders = new ArrayList<MessageInfoHolder>(current < 0 ? Collections.singletonList(holder) : listed);
                    pager.setAdapter(new MessagePagerAdapter(getChildFragmentManager(), holders, pager));
                    final ViewPager.SimpleOnPageChangeListener selected = new ViewPager.SimpleOnPageChangeListener() {
                        @Override
                        public void onPageSelected(int position) {
                            // the page's message is read once it shows
                            IMessage shown = holders.get(position).message;
                            if (!shown.isFlagSet(Flag.SEEN)) {
                                K9.app.getMessagingController(shown.getFolder().getAccount()).setFlag(new IMessage[] {shown}, Flag.SEEN, true, null);
                            }
                            reference = MessageReference.fromHolder(holders.get(position));
                            list.onEventMainThread(new MessageOpenedEvent(MessageView.this, holders.get(position)));
                        }
                    };
                    pager.setOnPageChangeListener(selected);
                    // Starts at the shown message, or at 0 for the single holder.
                    int first = Math.max(current, 0);
                    boolean already = pager.getCurrentItem() == first;
                    pager.setCurrentItem(first, false);
                    // setCurrentItem does not report a selection when the item does not change,
                    // for example on a first load at page 0, so the listener is called directly.
                    if (already) {
                        selected.onPageSelected(first);
                    }
                }
            }
        }.execute();
    }
}
