package com.melletix.k9.search;

import android.view.View;
import android.view.ViewGroup;

import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.Searchfield;

/**
 * The condition rows of the advanced search: one row per condition of the search (one empty
 * subject row when it has none), and the conditions the rows hold, all of which must match.
 */
class SearchConditionsHelper {

    private final ViewGroup container;

    SearchConditionsHelper(ViewGroup container) {
        this.container = container;
    }

    void setFromSearch(LocalSearch search) {
        container.removeAllViews();
        if (search.getConditions() != null) {
            for (ConditionsTreeNode leaf : search.getConditions().getLeafSet()) {
                addRow(search, leaf.condition);
            }
        }
        if (container.getChildCount() == 0) {
            addRow(search, new SearchCondition(Searchfield.SUBJECT, Attribute.CONTAINS, ""));
        }
    }

    private void addRow(LocalSearch search, SearchCondition condition) {
        AdvancedSearchConditionView row = new AdvancedSearchConditionView(container.getContext());
        container.addView(row);
        row.bind(search, condition);
    }

    /**
     * True when at least one row has a value to search for.
     */
    boolean hasConditions() {
        for (int i = 0; i < container.getChildCount(); i++) {
            SearchCondition condition = conditionAt(i);
            if (condition != null && condition.value != null && condition.value.trim().length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a row's text is too short to search for; that row's input takes the focus.
     */
    boolean hasErrors() {
        boolean errors = false;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child instanceof AdvancedSearchConditionView && ((AdvancedSearchConditionView) child).isTextTooShort()) {
                ((AdvancedSearchConditionView) child).inputEditText.requestFocus();
                errors = true;
            }
        }
        return errors;
    }

    /**
     * The rows' conditions joined with AND, or null when no row has a value.
     */
    ConditionsTreeNode buildConditions() {
        ConditionsTreeNode root = null;
        for (int i = 0; i < container.getChildCount(); i++) {
            SearchCondition condition = conditionAt(i);
            if (condition == null || condition.value == null || condition.value.trim().length() == 0) {
                continue;
            }
            ConditionsTreeNode node = new ConditionsTreeNode(
                    new SearchCondition(condition.field, condition.attribute, condition.value.trim()));
            root = root == null ? node : root.and(node);
        }
        return root;
    }

    private SearchCondition conditionAt(int index) {
        View child = container.getChildAt(index);
        return child instanceof AdvancedSearchConditionView ? ((AdvancedSearchConditionView) child).condition : null;
    }
}
