/*
 * Provides one editable row of an advanced mail search, bound to a single SearchCondition inside a
 * LocalSearch. bind stores the search and condition, picks a SearchConditionType from the
 * condition's field, fills the value text and both spinners, and then lets that type decide which
 * widgets show and which listeners are attached. Every spinner selection, checkbox change and text
 * change ends in updateCondition, which writes the widget state back into the shared condition.
 * When the chosen field belongs to another type, a delayed update is posted. bind must run before
 * any callback, because updateCondition reads condition and conditionType.
 */
package com.melletix.k9.search;

import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.mail.store.ImapStore;
import com.melletix.k9.search.SearchSpecification.Attribute;
import com.melletix.k9.search.SearchSpecification.SearchCondition;
import com.melletix.k9.search.SearchSpecification.Searchfield;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.holoeverywhere.app.DatePickerDialog;
import android.widget.AdapterView;
import org.holoeverywhere.widget.Spinner;

import pl.meldetro.securemail.R;
import pl.meldetro.securephone.android.SpinnerItem;

public class AdvancedSearchConditionView extends LinearLayout implements TextWatcher, View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {


    /**
     * Set from ImapStore.DATE_FORMAT in initViews. It formats today's date when the field switches
     * to DATE and parses the input text for the date picker.
     */
    SimpleDateFormat dateFormat;

    private Spinner searchfieldSpinner;
    Spinner attributeSpinner;
    CheckBox flagCheckBox;
    TextView valueView;
    EditText inputEditText;
    View clearButton;
    View removeButton;
    View removeFlagButton;
    private Handler handler;
    /**
     * Backs the attribute spinner's adapter. After the first bind it is cleared and refilled in
     * place, so the adapter, which is created only once, keeps seeing the current items.
     */
    private List attributeItems;
    /**
     * Type chosen in bind and not reassigned in updateCondition, so hasTypeChanged can compare it
     * with the type of the newly selected field.
     */
    private SearchConditionType conditionType;

    SearchCondition condition;

    LocalSearch search;

    /**
     * Shared static attribute lists that SearchConditionType reads both to build spinner items and
     * to map an attribute to a position with indexOf, so list order is spinner order.
     */
    static List dateAttributes = new ArrayList();


    static {
        dateAttributes.add(Attribute.AFTER);
        dateAttributes.add(Attribute.BEFORE);
    }

    static List textAttributes = new ArrayList();
    static {
        textAttributes.add(Attribute.CONTAINS);
        textAttributes.add(Attribute.NOT_CONTAINS);
    }

    static List flagAttributes = new ArrayList();
    static {
        flagAttributes.add(Attribute.CONTAINS);
        flagAttributes.add(Attribute.CONTAINS);
    }

    /**
     * Order of the field spinner; populateSearchfieldSpinner selects by this list's index, and a
     * field not listed gives -1.
     */
    static List searchfields = new ArrayList();
    static {
        searchfields.add(Searchfield.SUBJECT);
        searchfields.add(Searchfield.MESSAGE_CONTENTS);
        searchfields.add(Searchfield.SENDER);
        searchfields.add(Searchfield.FLAGGED);
        searchfields.add(Searchfield.READ);
        searchfields.add(Searchfield.DATE);
        searchfields.add(Searchfield.CC);
        searchfields.add(Searchfield.BCC);
        searchfields.add(Searchfield.TO);

    }


    /**
     * Both constructors inflate the same row layout before initViews, because initViews looks the
     * child views up by id.
     */
    public AdvancedSearchConditionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.advanced_search_input_item, this);
        initViews();
    }

    public AdvancedSearchConditionView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.advanced_search_input_item, this, true);
        initViews();
    }

    /**
     * Registers only the listeners that apply to every type; the input's text watcher and click
     * listener depend on the type and are set in SearchConditionType.setupView.
     */
    protected void initViews() {
        handler = new Handler();
        dateFormat = ImapStore.DATE_FORMAT;

        inputEditText = (EditText) findViewById(R.id.advanced_search_item_input);
        flagCheckBox = (CheckBox) findViewById(R.id.search_condition_flag_checkbox);
        searchfieldSpinner = (Spinner) findViewById(R.id.search_condition_searchfield_spinner);
        attributeSpinner = (Spinner) findViewById(R.id.search_condition_attribute_spinner);
        valueView = (TextView) findViewById(R.id.advanced_search_item_value);
        clearButton = findViewById(R.id.advanced_search_item_clear);
        removeButton = findViewById(R.id.advanced_search_item_remove);
        removeFlagButton = findViewById(R.id.advanced_search_item_remove_flag);

        flagCheckBox.setOnCheckedChangeListener(this);

        valueView.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        removeButton.setOnClickListener(this);
        removeFlagButton.setOnClickListener(this);
    }

    /**
     * Order matters: conditionType must be set before populateAttributeSpinner draws its items
     * from it, and setupView runs last so visibility and listeners match the type.
     */
    public void bind(LocalSearch search, SearchCondition condition) {
        this.search = search;
        this.condition = condition;
        setTag(condition);

        conditionType = SearchConditionType.getSearchConditionType(this.condition.field);

        setValueText(condition.value);

        populateSearchfieldSpinner(condition);
        populateAttributeSpinner(condition);

        conditionType.setupView(this);

    }



    /**
     * Example: switching the field spinner from SUBJECT to DATE leaves conditionType as TEXT, so
     * TEXT copies the trimmed text and attribute. hasTypeChanged then sees TEXT versus DATE_PICKER
     * and schedules an update, and isSwitchingToDate replaces the value with today's formatted
     * date.
     */
    final void updateCondition() {
        Searchfield previousSearchfield = condition.field;
        condition.field = (Searchfield) ((SpinnerItem) searchfieldSpinner.getSelectedItem()).value;
        conditionType.updateSearchCondition(this);
        if (hasTypeChanged()) {
            scheduleUpdate();
        }
        // Only a switch from another field into DATE resets the value, so reselecting DATE keeps
        // the chosen date.
        if (isSwitchingToDate(previousSearchfield)) {
            String today  = dateFormat.format(Calendar.getInstance().getTime());
            setValueText(today);
        }
    }



    private boolean isSwitchingToDate(Searchfield previousSearchfield) {
        return previousSearchfield != Searchfield.DATE && condition.field == Searchfield.DATE;
    }

    private void scheduleUpdate() {
        // Posts a ScheduledUpdate for this view 100 ms later instead of running it inside the
        // current listener call.
        handler.postDelayed(new ScheduledUpdate(this), 100l);
    }

    private boolean hasTypeChanged() {
        return conditionType != SearchConditionType.getSearchConditionType(condition.field);
    }

    /**
     * On the first bind the type's fresh list becomes the backing list; on later binds the same
     * list is refilled and notifyDataSetChanged lets the existing adapter show it. The selection
     * index is -1 when the attribute is not in the type's list.
     */
    private void populateAttributeSpinner(SearchCondition condition) {
        if (attributeItems == null) {
            attributeItems = conditionType.getAttributeSpinnerItemsList();
        } else {
            attributeItems.clear();
            attributeItems.addAll(conditionType.getAttributeSpinnerItemsList());
        }
        if (attributeSpinner.getAdapter() == null) {
            ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(getContext(), R.layout.sherlock_spinner_item_1, attributeItems);
            attributeSpinner.setAdapter(adapter);
            adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            attributeSpinner.setOnItemSelectedListener(this);
        }
        ((BaseAdapter) attributeSpinner.getAdapter()).notifyDataSetChanged();
        attributeSpinner.setSelection(conditionType.getAttributeIndex(condition.attribute), true);
    }


    /**
     * The adapter and listener are created only once; each item wraps a Searchfield with its
     * toString as the label.
     */
    private void populateSearchfieldSpinner(SearchCondition condition) {
        if (searchfieldSpinner.getAdapter() == null) {
            ArrayList spinnerItems = new ArrayList();
            for (Searchfield searchfield : (List<Searchfield>) searchfields) {
                spinnerItems.add(new SpinnerItem(searchfield, searchfield.toString()));
            }
            ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(getContext(), R.layout.sherlock_spinner_item_1, spinnerItems);
            adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
            searchfieldSpinner.setAdapter(adapter);
            searchfieldSpinner.setOnItemSelectedListener(this);
        }
        searchfieldSpinner.setSelection(searchfields.indexOf(condition.field));
    }


    /**
     * Dispatches by view id; the input and the value label both open the date picker, but the
     * input only gets this listener from setupView.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.advanced_search_item_clear) {
            clearValue();
        } else if (view.getId() == R.id.advanced_search_item_remove
                        || view.getId() == R.id.advanced_search_item_remove_flag) {
            removeCondition();
        } else if (view.getId() == R.id.advanced_search_item_input
                        || view.getId() == R.id.advanced_search_item_value) {
            showDatePicker();
        }
    }

    /**
     * Starts from today; if the input text parses with dateFormat, the picker opens on that date,
     * while empty or unparsable text keeps today. Calendar.MONTH is zero-based, as
     * DatePickerDialog expects.
     */
    private void showDatePicker() {
        Calendar calendar = Calendar.getInstance();
        try {
            String dateString = inputEditText.getText().toString();
            Date date = dateFormat.parse(dateString);
            calendar = Calendar.getInstance();
            calendar.setTime(date);
        } catch (ParseException e) {

        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getContext()
                                                                 , new DateSetListener(this)
                                                                 , calendar.get(Calendar.YEAR)
                                                                 , calendar.get(Calendar.MONTH)
                                                                 , calendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();

    }

    /**
     * Removes the condition from the search model and then detaches this row from its parent,
     * which must be a ViewGroup.
     */
    private void removeCondition() {
        search.removeSearchCondition(condition);
        ((ViewGroup) getParent()).removeView(this);
    }

    final void clearValue() {
        setValueText("");
    }

    /**
     * Keeps the edit text and the value label in step; while the TEXT watcher is attached, setText
     * also fires afterTextChanged and so updateCondition.
     */
    private void setValueText(String text) {
        inputEditText.setText(text);
        valueView.setText(text);
    }


    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        updateCondition();
    }


    @Override
    public void onNothingSelected(AdapterView parent) {
        // do nothing
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateCondition();
    }

    @Override
    public void afterTextChanged(Editable s) {
        updateCondition();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }



    /**
     * True for fewer than three characters unless the row is a FLAG type; for example "ab" in a
     * TEXT row gives true, while a FLAG row is never too short.
     */
    public boolean isTextTooShort() {
        return inputEditText.getText().length() < 3 && conditionType != SearchConditionType.FLAG;
    }
}
