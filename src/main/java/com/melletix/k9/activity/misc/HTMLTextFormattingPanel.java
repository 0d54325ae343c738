/*
 * Provides a toolbar fragment that formats the text of a RichEditText found by id in the host
 * activity. Once the view exists, it builds one toggle per on/off effect (bold, italic, underline,
 * strikethrough, subscript, superscript), plus buttons for bullets, text size, text color and
 * clearing, and then binds listeners to the editor. Clicks apply effects to the current selection.
 * A text watcher applies the toggles' active flags to each newly typed range, and a selection
 * listener refreshes the buttons' checked and pressed states from the effects the editor reports.
 * All button and popup fields must be assigned before bindEditText runs, because its listeners
 * read them.
 */
package com.melletix.k9.activity.misc;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.commonsware.cwac.richedit.RichEditText;
import com.commonsware.cwac.richedit.Effect;
import com.melletix.k9.activity.ColorPickerDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.meldetro.securemail.R;

public class HTMLTextFormattingPanel extends Fragment {
  private int editTextId;
  private RichEditText editText;
  private boolean startHidden;

  /**
   * Maps each on/off effect to its toggle. The text watcher, the selection listener, the click
   * handlers and the clear button all iterate this map, so an effect added here is handled by all
   * of them. Being a HashMap, its iteration order is unspecified.
   */
  HashMap<Effect<Boolean>, HTMLTextFormattingButton> formatButtons;
  ImageButton textSizeButton;
  ImageButton textColorButton;
  ImageButton bulletListButton;
  /**
   * Built once per view. Its option views are the fontSize*View fields below, and their click
   * listeners are rebound on every size-button click.
   */
  PopupWindow fontSizePopup;
  /**
   * A new dialog is created on every color-button click, so the one created in onViewCreated with
   * a null listener is not the one that gets shown.
   */
  ColorPickerDialog colorPickerDialog;
  TextView fontSize14View;
  TextView fontSize21View;
  TextView fontSize28View;
  TextView fontSize35View;
  TextView fontSize42View;
  private ImageButton clearFormattingButton;

  /**
   * Factory taking the editor's view id and whether to hide the panel once its view is created.
   * setRetainInstance keeps this object, and with it these plain fields, across activity
   * recreation.
   */
  public static HTMLTextFormattingPanel newInstance(int editTextId, boolean startHidden) {
    HTMLTextFormattingPanel panel = new HTMLTextFormattingPanel();
    panel.editTextId = editTextId;
    panel.startHidden = startHidden;
    panel.setRetainInstance(true);
    return panel;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.html_text_formatting_panel, container, false);
  }

  /**
   * Must run after onCreateView, because each HTMLTextFormattingButton and the findViewById calls
   * read getView().
   */
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    formatButtons = new HashMap<Effect<Boolean>, HTMLTextFormattingButton>();
    formatButtons.put(RichEditText.BOLD, new HTMLTextFormattingButton(this, R.id.html_text_formatting_panel_bold_text_button));
    formatButtons.put(RichEditText.ITALIC, new HTMLTextFormattingButton(this, R.id.html_text_formatting_panel_italics_text_button));
    formatButtons.put(RichEditText.UNDERLINE, new HTMLTextFormattingButton(this, R.id.html_text_formatting_panel_underline_text_button));
    formatButtons.put(RichEditText.STRIKETHROUGH, new HTMLTextFormattingButton(this, R.id.html_text_formatting_panel_strikethrough_text_button));
    formatButtons.put(RichEditText.SUBSCRIPT, new HTMLTextFormattingButton(this, R.id.html_text_formatting_panel_subscript_text_button));
    formatButtons.put(RichEditText.SUPERSCRIPT, new HTMLTextFormattingButton(this, R.id.html_text_formatting_panel_superscript_text_button));
    bulletListButton = (ImageButton) getView().findViewById(R.id.html_text_formatting_panel_bullet_list_button);
    textSizeButton = (ImageButton) getView().findViewById(R.id.html_text_formatting_panel_text_size_button);
    fontSizePopup = createFontSizePopup(R.layout.html_text_formatting_panel_font_size_picker);
    textColorButton = (ImageButton) getView().findViewById(R.id.html_text_formatting_panel_text_color_button);
    colorPickerDialog = new ColorPickerDialog(getActivity(), null, Color.BLACK);
    clearFormattingButton = (ImageButton) getView().findViewById(R.id.html_text_formatting_panel_clear_formatting_button);

    // The editor lives in the host activity, not in this fragment's layout. If the id matches
    // nothing, a new editor not attached to any layout is bound instead, so the listeners below
    // always have a non-null target.
    editText = (RichEditText) getActivity().findViewById(editTextId);
    if (editText == null) {
      editText = new RichEditText(getActivity());
    }
    bindEditText(editText);

    // Hidden through a fragment transaction rather than by hiding the view. The flag is cleared so
    // that, since the instance is retained, a later recreation of the view does not hide the panel
    // again.
    if (startHidden) {
      getFragmentManager().beginTransaction().hide(this).commit();
      startHidden = false;
    }
  }

  /**
   * Inflates the picker without a parent and measures it with UNSPECIFIED specs, so the popup
   * takes its content's natural width and height. The true argument makes the popup focusable, and
   * outside-touchable plus a background drawable lets a tap outside dismiss it. Also stores the
   * five size option views for setupFontSizeOption.
   */
  private PopupWindow createFontSizePopup(int resourceId) {
    LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
    View fontPickerView = inflater.inflate(resourceId, null, /*attachToRoot*/false);
    fontPickerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    final PopupWindow fontPickerPopup = new PopupWindow(fontPickerView, fontPickerView.getMeasuredWidth(), fontPickerView.getMeasuredHeight(), true);
    fontPickerPopup.setOutsideTouchable(true);
    fontPickerPopup.setBackgroundDrawable(new BitmapDrawable());

    fontSize14View = (TextView) fontPickerView.findViewById(R.id.html_text_formatting_panel_font_size_picker_font_14_text_view);
    fontSize21View = (TextView) fontPickerView.findViewById(R.id.html_text_formatting_panel_font_size_picker_font_21_text_view);
    fontSize28View = (TextView) fontPickerView.findViewById(R.id.html_text_formatting_panel_font_size_picker_font_28_text_view);
    fontSize35View = (TextView) fontPickerView.findViewById(R.id.html_text_formatting_panel_font_size_picker_font_35_text_view);
    fontSize42View = (TextView) fontPickerView.findViewById(R.id.html_text_formatting_panel_font_size_picker_font_42_text_view);

    return fontPickerPopup;
  }

  private void bindEditText(final RichEditText text) {
    addTextWatcher(text);
    addFormatListener(text);
    setupButtons(text);
  }

  /**
   * After every edit, applies each toggle's active flag to just the changed range. Example: typing
   * one character at offset 5 gives start 5 and count 1, so range 5..6 is selected, each effect is
   * set on or off per isActive(), and the user's selection is then restored.
   */
  private void addTextWatcher(final RichEditText text) {
    text.addTextChangedListener(new TextWatcher() {
      private int changeStart;
      private int changeEnd;

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Records the range of the inserted text; on a pure deletion count is 0, so the range is
        // empty.
        changeStart = start;
        changeEnd = start + count;
      }

      @Override
      public void afterTextChanged(Editable editable) {
        int selectionStart = text.getSelectionStart();
        int selectionEnd = text.getSelectionEnd();
        // applyEffect works on the current selection, so the changed range is selected first and
        // the saved selection is put back afterwards.
        text.setSelection(changeStart, changeEnd);
        for (Map.Entry<Effect<Boolean>, HTMLTextFormattingButton> entry : formatButtons.entrySet()) {
          text.applyEffect(entry.getKey(), entry.getValue().isActive());
        }

        text.setSelection(selectionStart, selectionEnd);
      }
    });
  }

  private void addFormatListener(final RichEditText text) {
    // Refreshes button states whenever the selection moves. All buttons are reset first, then each
    // one whose effect hasEffect reports is turned back on. Only the checked and pressed visuals
    // change; the toggles' active flags stay as the last click set them, so typed text keeps
    // following the last clicked state.
    text.setOnSelectionChangedListener(new RichEditText.OnSelectionChangedListener() {
      @Override
      public void onSelectionChanged(int start, int end, List<Effect<?>> spans) {
        setPressedState(false);
        for (Map.Entry<Effect<Boolean>, HTMLTextFormattingButton> entry : formatButtons.entrySet()) {
          if (text.hasEffect(entry.getKey())) {
            entry.getValue().setChecked(true);
          }
        }
        if (text.hasEffect(RichEditText.BULLET)) {
          bulletListButton.setPressed(true);
        }
        if (text.hasEffect(RichEditText.ABSOLUTE_SIZE)) {
          textSizeButton.setPressed(true);
        }
        if (text.hasEffect(RichEditText.FOREGROUND_COLOR)) {
          textColorButton.setPressed(true);
        }
      }
    });
  }

  /**
   * Toggle clicks apply their effect only to a non-empty selection. With just a cursor, the
   * wrapper has still updated the active flag, so the text watcher applies the effect to text
   * typed afterwards.
   */
  private void setupButtons(final RichEditText text) {
    for (final Map.Entry<Effect<Boolean>, HTMLTextFormattingButton> entry : formatButtons.entrySet()) {
      entry.getValue().setClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (text.getSelectionEnd() > text.getSelectionStart()) {
            text.applyEffect(entry.getKey(), entry.getValue().isChecked());
          }
        }
      });
    }

    bulletListButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Toggles bullets based on what the editor currently reports rather than on a stored flag.
        text.applyEffect(RichEditText.BULLET, !text.hasEffect(RichEditText.BULLET));
      }
    });
    
    setupFontSizeButton(text);
    setupTextColorButton(text);
    setupClearButton(text);
  }

  /**
   * The selection is read when the size button is clicked, before the popup is shown. Each
   * option's listener is rebound to that range, so the picked size goes to the text that was
   * selected at that moment.
   */
  private void setupFontSizeButton(final RichEditText text) {
    textSizeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        int selectionStart = text.getSelectionStart();
        int selectionEnd = text.getSelectionEnd();
        setupFontSizeOption(fontSize14View, text, selectionStart, selectionEnd);
        setupFontSizeOption(fontSize21View, text, selectionStart, selectionEnd);
        setupFontSizeOption(fontSize28View, text, selectionStart, selectionEnd);
        setupFontSizeOption(fontSize35View, text, selectionStart, selectionEnd);
        setupFontSizeOption(fontSize42View, text, selectionStart, selectionEnd);

        fontSizePopup.showAsDropDown(v);
      }
    });
  }

  /**
   * The size comes from the option's label text; for example, a label of 21 applies ABSOLUTE_SIZE
   * 21. A label that is not an integer throws NumberFormatException when the size button is
   * clicked. On pick, the captured selection is restored first and the popup is then dismissed.
   */
  final void setupFontSizeOption(TextView fontSizeView, final RichEditText text, final int start, final int end) {
    final Integer value = Integer.parseInt(fontSizeView.getText().toString());
    fontSizeView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        text.setSelection(start, end);
        text.applyEffect(RichEditText.ABSOLUTE_SIZE, value);
        fontSizePopup.dismiss();
      }
    });
  }

  /**
   * Follows the same pattern as the size button: the selection is captured on click and restored
   * in the color callback before FOREGROUND_COLOR is applied. Each click creates a new dialog with
   * black as the initial color.
   */
  private void setupTextColorButton(final RichEditText text) {
    textColorButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        final int selectionStart = text.getSelectionStart();
        final int selectionEnd = text.getSelectionEnd();
        colorPickerDialog = new ColorPickerDialog(getActivity(), new ColorPickerDialog.OnColorChangedListener() {
          @Override
          public void colorChanged(int color) {
            text.setSelection(selectionStart, selectionEnd);
            text.applyEffect(RichEditText.FOREGROUND_COLOR, color);
          }
        }, Color.BLACK);
        colorPickerDialog.showDialog();
      }
    });
  }

  /**
   * Removes every effect this panel manages from the current selection and deactivates all
   * toggles, so text typed next carries no toggled effect. false and null are passed as the off
   * values for the boolean and valued effects. Finally resets every button's visual state.
   */
  private void setupClearButton(final RichEditText text) {
    clearFormattingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        for (Map.Entry<Effect<Boolean>, HTMLTextFormattingButton> entry : formatButtons.entrySet()) {
          text.applyEffect(entry.getKey(), false);
          entry.getValue().deactivate();
        }
        text.applyEffect(RichEditText.BULLET, false);
        text.applyEffect(RichEditText.ABSOLUTE_SIZE, null);
        text.applyEffect(RichEditText.FOREGROUND_COLOR, null);

        setPressedState(false);
      }
    });
  }

  /**
   * Sets the checked state on the toggles and the pressed state on the other three buttons; it
   * leaves the toggles' active flags untouched.
   */
  private void setPressedState(boolean pressedState) {
    for (Map.Entry<Effect<Boolean>, HTMLTextFormattingButton> entry : formatButtons.entrySet()) {
      entry.getValue().setChecked(pressedState);
    }
    bulletListButton.setPressed(pressedState);
    textSizeButton.setPressed(pressedState);
    textColorButton.setPressed(pressedState);
  }

  /**
   * Wraps one ToggleButton with a separate active flag. Checked is the visual state and is changed
   * by the selection listener. Active is what the text watcher applies to new text and is changed
   * only by user clicks and the clear button.
   */
  static class HTMLTextFormattingButton {
    final HTMLTextFormattingPanel panel;
    ToggleButton toggleButton;
    private boolean active;

    public HTMLTextFormattingButton(HTMLTextFormattingPanel panel, int id) {
      this.panel = panel;
      // Requires the panel's view to exist, so a button can only be constructed from onViewCreated
      // or later.
      toggleButton = (ToggleButton) panel.getView().findViewById(id);
      active = false;
    }

    /**
     * The active flag is updated from the toggle's new checked state before the given listener
     * runs, so both that listener and later text changes see the result of the click.
     */
    public void setClickListener(final View.OnClickListener listener) {
      toggleButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (toggleButton.isChecked()) {
            activate();
          } else {
            deactivate();
          }
          listener.onClick(v);
        }
      });
    }

    public boolean isActive() {
      return active;
    }

    public void setChecked(boolean checked) {
      toggleButton.setChecked(checked);
    }

    public boolean isChecked() {
      return toggleButton.isChecked();
    }

    final void activate() {
      active = true;
    }

    final void deactivate() {
      active = false;
    }
  }
}
