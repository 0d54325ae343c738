/*
 * Runnable queued on the UI thread after a folder listing finishes. It asks the hosting activity
 * to refresh its list, but only if the fragment is attached and its activity is a
 * MessageListActivity.
 */
package com.melletix.k9.activity.messagelist;

class MessageListFragment$MessageListActivityListener$2 implements Runnable {
    final MessageListFragment$MessageListActivityListener listener;

    MessageListFragment$MessageListActivityListener$2(MessageListFragment$MessageListActivityListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (listener.fragment.getActivity() != null) {
            if (listener.fragment.getActivity() instanceof MessageListActivity) {
                ((IFragmentInteraction) listener.fragment.getActivity()).refreshList();
            }
        }
    }
}
