/*
 * Both callbacks check the fragment's account on the calling thread. Only when there is an account
 * and an attached activity do they post the reaction to the UI thread.
 */
package com.melletix.k9.activity.messagelist;

import com.melletix.k9.K9;
import com.melletix.k9.mail.store.StorageManager;

/**
 * When the storage holding the shown account's data goes away the list is left; when storage
 * comes back the list is read again.
 */
class StorageListenerImplementation implements StorageManager.StorageListener {

    private final MessageListFragment fragment;

    StorageListenerImplementation(MessageListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onUnmount(String providerId) {
        // providerId is not used. The account's own availability decides, so unmounting storage
        // the account does not use changes nothing.
        if (fragment.account != null && !fragment.account.isStorageAvailable(K9.app) && fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fragment.redirectFromUnavailableAccount();
                }
            });
        }
    }

    @Override
    public void onMount(String providerId) {
        if (fragment.account != null && fragment.account.isStorageAvailable(K9.app) && fragment.getActivity() != null) {
            fragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the UI thread, because the fragment can be detached between
                    // posting and running.
                    if (fragment.isAdded()) {
                        fragment.reloadMessages();
                    }
                }
            });
        }
    }
}
