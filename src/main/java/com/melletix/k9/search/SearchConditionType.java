/*
 * Decides how a search row behaves for each kind of Searchfield: DATE maps to DATE_PICKER, FLAGGED
 * and READ map to FLAG, and every other field maps to TEXT. Each constant builds attribute spinner
 * items from the view's static lists, finds an attribute's spinner position, sets widget
 * visibility and listeners, and writes widget state back into the condition. The base setupView
 * and updateSearchCondition run first through super. One clears the input listeners before a type
 * attaches its own; the other copies the trimmed input text into condition.value before the
 * type-specific attribute handling.
 */
package com.melletix.k9.search;

import android.view.View;

import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.Searchfield;

import java.util.ArrayList;
import java.util.List;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.SpinnerItem;

enum SearchConditionType {

    /**
     * The value appears in the read-only label, and the attribute comes from the spinner's AFTER
     * or BEFORE entries.
     */
    DATE_PICKER {
        @Override
        List getAttributeSpinnerItemsList() {
            ArrayList spinnerItems = new ArrayList();
            for (Attribute attribute : (List<Attribute>) AdvancedSearchConditionView.dateAttributes) {
                spinnerItems.add(new SpinnerItem(attribute, attribute.toString()));
            }
            return spinnerItems;
        }

        @Override
        void setupView(AdvancedSearchConditionView searchConditionView) {
            super.setupView(searchConditionView);
            searchConditionView.valueView.setVisibility(View.VISIBLE);
            searchConditionView.attributeSpinner.setVisibility(View.VISIBLE);
            searchConditionView.removeButton.setVisibility(View.VISIBLE);
            searchConditionView.clearButton.setVisibility(View.VISIBLE);

            // hide
            searchConditionView.inputEditText.setVisibility(View.GONE);
            searchConditionView.flagCheckBox.setVisibility(View.GONE);
            searchConditionView.removeFlagButton.setVisibility(View.GONE);

            // Lets a click on the input reach onClick, which opens the date picker.
            searchConditionView.inputEditText.setOnClickListener(searchConditionView);
        }

        @Override
        public int getAttributeIndex(Attribute attribute) {
            return AdvancedSearchConditionView.dateAttributes.indexOf(attribute);
        }

        @Override
        public void updateSearchCondition(AdvancedSearchConditionView searchConditionView) {
            super.updateSearchCondition(searchConditionView);
            SpinnerItem spinnerItem = (SpinnerItem) searchConditionView.attributeSpinner.getSelectedItem();
            // The selected item is null when the spinner has no selection, and then the previous
            // attribute is kept.
            if (spinnerItem != null) {
                searchConditionView.condition.attribute = (Attribute) spinnerItem.value;
            }
        }
    },
    /**
     * Has no text input or attribute spinner; the checkbox state alone becomes the attribute, and
     * the value becomes a fixed flag name.
     */
    FLAG {
        @Override
        List getAttributeSpinnerItemsList() {
            ArrayList spinnerItems = new ArrayList();
            for (Attribute attribute : (List<Attribute>) AdvancedSearchConditionView.flagAttributes) {
                spinnerItems.add(new SpinnerItem(attribute, attribute.toString()));
            }
            return spinnerItems;
        }

        @Override
        void setupView(AdvancedSearchConditionView searchConditionView) {
            super.setupView(searchConditionView);
            searchConditionView.flagCheckBox.setVisibility(View.VISIBLE);
            searchConditionView.removeFlagButton.setVisibility(View.VISIBLE);


            // hide
            searchConditionView.clearButton.setVisibility(View.GONE);
            searchConditionView.inputEditText.setVisibility(View.GONE);
            searchConditionView.valueView.setVisibility(View.GONE);
            searchConditionView.attributeSpinner.setVisibility(View.GONE);
            searchConditionView.removeButton.setVisibility(View.GONE);

            searchConditionView.inputEditText.setOnClickListener(searchConditionView);

            // Checked exactly when the attribute is CONTAINS. Changing the checked state fires
            // onCheckedChanged and so updateCondition.
            searchConditionView.flagCheckBox.setChecked(searchConditionView.condition.attribute.equals(Attribute.CONTAINS));
        }

        @Override
        public int getAttributeIndex(Attribute attribute) {
            return AdvancedSearchConditionView.flagAttributes.indexOf(attribute);
        }

        @Override
        public void updateSearchCondition(AdvancedSearchConditionView searchConditionView) {
            super.updateSearchCondition(searchConditionView);
            boolean isChecked = searchConditionView.flagCheckBox.isChecked();
            // Checked maps to CONTAINS and unchecked to NOT_CONTAINS.
            searchConditionView.condition.attribute = isChecked ? Attribute.CONTAINS : Attribute.NOT_CONTAINS;
            searchConditionView.flagCheckBox.setText(isChecked ? R.string.advanced_search_activity_is_set : R.string.advanced_search_activity_is_not_set);
            // Replaces the trimmed text that the base method just wrote with "FLAGGED" for FLAGGED
            // or "SEEN" for READ.
            if (searchConditionView.condition.field.equals(Searchfield.FLAGGED)) {
                searchConditionView.condition.value = "FLAGGED";
            } else if (searchConditionView.condition.field.equals(Searchfield.READ)) {
                searchConditionView.condition.value = "SEEN";
            }
            searchConditionView.flagCheckBox.setText(isChecked
                    ? R.string.advanced_search_activity_is_set
                    : R.string.advanced_search_activity_is_not_set);
        }
    },
    /**
     * Uses an editable input watched for changes, so typing updates the condition directly.
     */
    TEXT{
        @Override
        List getAttributeSpinnerItemsList() {
            ArrayList spinnerItems = new ArrayList();
            for (Attribute attribute : (List<Attribute>) AdvancedSearchConditionView.textAttributes) {
                spinnerItems.add(new SpinnerItem(attribute, attribute.toString()));
            }
            return spinnerItems;
        }

        @Override
        void setupView(AdvancedSearchConditionView searchConditionView) {
            super.setupView(searchConditionView);

            // show
            searchConditionView.inputEditText.setVisibility(View.VISIBLE);
            searchConditionView.attributeSpinner.setVisibility(View.VISIBLE);
            searchConditionView.removeButton.setVisibility(View.VISIBLE);
            searchConditionView.clearButton.setVisibility(View.VISIBLE);

            // hide
            searchConditionView.valueView.setVisibility(View.GONE);
            searchConditionView.flagCheckBox.setVisibility(View.GONE);
            searchConditionView.removeFlagButton.setVisibility(View.GONE);

            // Added after the base setupView removed it, so rebinding a row never registers this
            // watcher twice.
            searchConditionView.inputEditText.addTextChangedListener(searchConditionView);
        }

        @Override
        public int getAttributeIndex(Attribute attribute) {
            return AdvancedSearchConditionView.textAttributes.indexOf(attribute);
        }

        @Override
        public void updateSearchCondition(AdvancedSearchConditionView searchConditionView) {
            super.updateSearchCondition(searchConditionView);
            SpinnerItem spinnerItem = (SpinnerItem) searchConditionView.attributeSpinner.getSelectedItem();
            if (spinnerItem != null) {
                searchConditionView.condition.attribute = (Attribute) spinnerItem.value;
            }
        }

    }
    ;

    /**
     * Builds a new list on each call, which populateAttributeSpinner may keep as the adapter's
     * backing list.
     */
    abstract List getAttributeSpinnerItemsList();

    /**
     * Removes this view as text watcher and input click listener so that handlers from the
     * previous type do not remain after a type switch; every override calls this first.
     */
    void setupView(AdvancedSearchConditionView searchConditionView) {
        // remove listeners
        searchConditionView.inputEditText.removeTextChangedListener(searchConditionView);
        searchConditionView.inputEditText.setOnClickListener(null);
    }

    public void updateSearchCondition(AdvancedSearchConditionView searchConditionView) {
        // Trims surrounding spaces, so "  foo " is stored as "foo".
        searchConditionView.condition.value = searchConditionView.inputEditText.getText().toString().trim();
    }

    static SearchConditionType getSearchConditionType(Searchfield searchfield) {
        SearchConditionType type;
        switch (searchfield) {
            case DATE:
                type = DATE_PICKER;
                break;

            case FLAGGED:
            case READ:
                type = FLAG;
                break;

            case MESSAGE_CONTENTS:
            case SENDER:
            case SUBJECT:
            case TO:
            case CC:
            case BCC:
            // Fields that are not listed also fall through to TEXT.
            default:
                type = TEXT;
        }
        return type;
    }

    /**
     * Returns the attribute's position in the type's static list, or -1 when it is absent.
     */
    abstract int getAttributeIndex(Attribute attribute);
}
