/*
 * Supplies a MessageViewFragment for each message holder in a list to a WebViewPager, creating
 * fragments on demand and keeping recent ones in a small access-ordered cache for lookup by
 * position. A retain count per holder lets other code keep a page's fragment alive, because
 * destroyItem skips destruction while the count is positive. removeMessage releases all retains,
 * removes the holder and notifies the pager, after which getItemPosition marks fragments whose
 * index changed for recreation. The constructor stores the given list reference itself, so
 * removals change the caller's list.
 */
package com.melletix.k9.activity.misc;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.melletix.k9.MLog;
import com.melletix.k9.activity.MessageInfoHolder;
import com.melletix.k9.activity.MessageReference;
import com.melletix.k9.activity.MessageViewFragment;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.meldetro.contrib.k9.view.WebViewPager;

public class MessagePagerAdapter extends FragmentStatePagerAdapter {
    private final FragmentManager fragmentManager;
    private List<MessageInfoHolder> messageHolders;

    WebViewPager viewPager;

    private int preloadCount = 3;
    /**
     * With preloadCount 3, this is ceil(3 / 0.75) + 1 = 4 + 1 = 5, used as the cache's initial
     * capacity at load factor 0.75.
     */
    private int cacheCapacity = (int) Math.ceil(preloadCount / 0.75f) + 1;
    /**
     * Access-ordered (third argument true), so the eldest entry is the least recently used. After
     * each put, that one entry is dropped if its page is more than one position from the current
     * page. For example, with the pager at 4 an entry for 2 is removed, but an entry for 3 or 5 is
     * kept.
     */
    private LinkedHashMap<Integer, SherlockFragment> fragmentCache = new LinkedHashMap<Integer, SherlockFragment>(cacheCapacity, 0.75f, true) {
        private static final long serialVersionUID = 1L;

        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, SherlockFragment> eldest) {
            return Math.abs(viewPager.getCurrentPosition() - eldest.getKey()) > 1;
        }
    };
    private boolean pendingUpdate = false;

    /**
     * Counts outstanding retainItem calls per holder; a holder with no entry counts as zero.
     */
    private HashMap<MessageInfoHolder, Integer> retainCounts;

    public MessagePagerAdapter(FragmentManager fm, List<MessageInfoHolder> messageHolders, WebViewPager viewPager) {
        super(fm);
        this.fragmentManager = fm;
        this.viewPager = viewPager;
        this.messageHolders = messageHolders;
        this.retainCounts = new HashMap<MessageInfoHolder, Integer>();
    }

    @Override
    public Fragment getItem(int position) {
        // Each created fragment receives this adapter and its position, which getItemPosition
        // later compares with the holder's current index.
        SherlockFragment fragment = MessageViewFragment.newInstance(MessageReference.fromHolder(messageHolders.get(position)),this, position);
        fragment.setRetainInstance(true);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    public Fragment getFragmentAt(int position) {
        return fragmentCache.containsKey(position) ? fragmentCache.get(position) : null;
    }

    /**
     * Check if the fragment is fragment of the current page.
     */
    public boolean isCurrentFragment(Fragment fragment) {
        // Returns false when the current page has no cached fragment, such as after clearCache or
        // eviction.
        Fragment currentFragment = fragmentCache.get(viewPager.getCurrentPosition());
        return currentFragment != null && fragment.equals(currentFragment);
    }

    /**
     * Clear the fragment cache for this adapter.
     */
    public void clearCache() {
        fragmentCache.clear();
    }

    @Override
    public int getItemPosition(Object object) {
        MessageViewFragment f = (MessageViewFragment) object;
        MessageInfoHolder messageHolder = f.getMessageHolder();

        // A fragment whose stored position no longer matches its holder's index is reported as
        // gone, so the pager recreates it. Example: removing the holder at index 2 moves the
        // holder of the fragment made for position 3 to index 2, so that fragment gets
        // POSITION_NONE. A holder no longer in the list has index -1 and also gets POSITION_NONE.
        if (f.getPosition() != messageHolders.indexOf(messageHolder)) {
            return POSITION_NONE;
        }
        else {
            return POSITION_UNCHANGED;
        }

    }

    @Override
    public int getCount() {
        return messageHolders.size();
    }

    /**
     * Increments and returns the holder's retain count; the first call returns 1.
     */
    public int retainItem(MessageInfoHolder holder) {
        Integer retainCount = retainCounts.get(holder);
        retainCount = (retainCount == null ? 0 : retainCount);
        retainCount++;
        retainCounts.put(holder,retainCount);
        MLog.debug(MLog.getTag(this), "retainItem " + holder.key + " with count " + retainCount);
        return retainCount;
    }

    /**
     * Decrements the count and returns the new value, never below 0. Count 3 gives 2; count 1
     * removes the entry and gives 0; an unknown holder gives 0 and nothing changes.
     */
    public int releaseItem(MessageInfoHolder holder) {
        Integer retainCount = retainCounts.get(holder);

        int releaseCount = (retainCount == null ? 0 : retainCount - 1);

        if (retainCount == null) {
            return releaseCount;
        }

        if (releaseCount <= 0) {
            retainCounts.remove(holder);
            MLog.debug(MLog.getTag(this),"releaseItem " + holder.key + " with count " + releaseCount);
            releaseCount = 0;
        }
        else {
            retainCounts.put(holder,releaseCount);
            MLog.debug(MLog.getTag(this),"releaseItem " + holder.key + " with count " + releaseCount);

        }

        return releaseCount;
    }

    public void removeMessage(MessageInfoHolder holder) {
        // release every retain of the given holder
        int count = 0;
        // Ends because releaseItem returns 0 both on the last release and for a holder with no
        // count.
        do {
            count = releaseItem(holder);
        } while (count != 0);

        messageHolders.remove(holder);
        notifyDataSetChanged();
    }

    /**
     * Remove a fragment and related data which is currently not used.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cache entry is dropped even when destruction is then skipped for a retained holder.
        fragmentCache.remove(position);

        MessageInfoHolder holder;
        try {
            // If the list shrank after the fragment was shown, the index may be out of range; the
            // fragment is then destroyed without checking retain counts.
            holder = messageHolders.get(position);
        }
        // just in case message was deleted when fragment became invisible and scheduled to be destroyed
        catch(Exception e) {
            MLog.debug(MLog.getTag(this),"seems like destroying fragment for deleted message",e);
            super.destroyItem(container,position,object);
            return;
        }

        Integer retainCount = retainCounts.get(holder);
        // Returning without calling super keeps a retained holder's fragment, so the pager does
        // not remove it.
        if (retainCount != null && retainCount > 0) {
            MLog.debug(MLog.getTag(this),"Tried to destroy retained fragment with uid:" + holder.key + ". Aborting");
            return;
        }
        else {
            MLog.debug(MLog.getTag(this),"destroyItem " + holder.key);
            super.destroyItem(container,position,object);
        }
    }

    /**
     * Simply return the currently visible Fragment.
     * @return Currently visible Fragment
     */
    public SherlockFragment getCurrentFragment() {
        return (SherlockFragment) getFragmentAt(viewPager.getCurrentPosition());
    }

}
