package com.commonsware.cwac.richedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.style.StyleSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RichEditTextTest {

    @Test
    public void boldIsAppliedToTheSelectionAndCutOutOfPartOfIt() {
        RichEditText text = new RichEditText(RuntimeEnvironment.getApplication());
        text.setText("hello world");
        text.setSelection(0, 5);
        text.applyEffect(RichEditText.BOLD, true);
        text.setSelection(1, 3);
        text.applyEffect(RichEditText.BOLD, false);

        assertFalse(text.hasEffect(RichEditText.BOLD));
        text.setSelection(3, 5);
        assertTrue(text.hasEffect(RichEditText.BOLD));
        Editable editable = text.getText();
        StringBuilder ranges = new StringBuilder();
        for (StyleSpan span : editable.getSpans(0, editable.length(), StyleSpan.class)) {
            ranges.append(editable.getSpanStart(span)).append('-').append(editable.getSpanEnd(span)).append(' ');
        }
        assertEquals(2, editable.getSpans(0, editable.length(), StyleSpan.class).length);
        assertTrue(ranges.toString(), ranges.toString().contains("0-1") && ranges.toString().contains("3-5"));
    }
}
