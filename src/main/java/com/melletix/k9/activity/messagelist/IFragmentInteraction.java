/*
 * Contract for reading the activity state, refreshing the list and signalling that the search
 * changed.
 */
package com.melletix.k9.activity.messagelist;

public interface IFragmentInteraction {

    /**
     * Get current activity state
     */
    MainActivityState getState();

    void refreshList();

    void onSearchChanged();
}
