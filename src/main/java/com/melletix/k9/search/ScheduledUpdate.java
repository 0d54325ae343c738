package com.melletix.k9.search;

/**
 * Sets a condition row up again after its field changed to one of another type (text, date,
 * flag).
 */
class ScheduledUpdate implements Runnable {

    private final AdvancedSearchConditionView view;

    ScheduledUpdate(AdvancedSearchConditionView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.bind(view.search, view.condition);
    }
}
