// Stand-in for CWAC RichEditText (not served by any registry): an EditText that applies bold,
// italic, underline, strike-through, bullets, super/subscript, text size and colour to the
// selection as spans, answers which of them the selection has, and reports selection changes
// with the effects found there.
package com.commonsware.cwac.richedit;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

public class RichEditText extends EditText {

    public interface OnSelectionChangedListener {
        void onSelectionChanged(int start, int end, List<Effect<?>> effects);
    }

    public static final Effect<Boolean> BOLD = new StyleEffect(Typeface.BOLD);
    public static final Effect<Boolean> ITALIC = new StyleEffect(Typeface.ITALIC);
    public static final Effect<Boolean> UNDERLINE = new ToggleEffect(UnderlineSpan.class, false);
    public static final Effect<Boolean> STRIKETHROUGH = new ToggleEffect(StrikethroughSpan.class, false);
    public static final Effect<Boolean> BULLET = new ToggleEffect(BulletSpan.class, true);
    public static final Effect<Boolean> SUPERSCRIPT = new ToggleEffect(SuperscriptSpan.class, false);
    public static final Effect<Boolean> SUBSCRIPT = new ToggleEffect(SubscriptSpan.class, false);
    public static final Effect<Integer> ABSOLUTE_SIZE = new Effect<Integer>(false) {
        boolean owns(Object span) { return span instanceof AbsoluteSizeSpan; }
        Integer valueOf(Object span) { return ((AbsoluteSizeSpan) span).getSize(); }
        Object newSpan(Integer value) { return value == null ? null : new AbsoluteSizeSpan(value, true); }
    };
    public static final Effect<Integer> FOREGROUND_COLOR = new Effect<Integer>(false) {
        boolean owns(Object span) { return span instanceof ForegroundColorSpan; }
        Integer valueOf(Object span) { return ((ForegroundColorSpan) span).getForegroundColor(); }
        Object newSpan(Integer value) { return value == null ? null : new ForegroundColorSpan(value); }
    };

    private static final Effect<?>[] EFFECTS = {BOLD, ITALIC, UNDERLINE, STRIKETHROUGH, BULLET,
            SUPERSCRIPT, SUBSCRIPT, ABSOLUTE_SIZE, FOREGROUND_COLOR};

    private OnSelectionChangedListener selectionListener;

    public RichEditText(Context context) {
        super(context);
    }

    public RichEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSelectionChangedListener(OnSelectionChangedListener listener) {
        this.selectionListener = listener;
    }

    /** Whether any part of the selection (or the text at the cursor) has the effect. */
    public boolean hasEffect(Effect<?> effect) {
        Editable text = getText();
        int start = getSelectionStart(), end = getSelectionEnd();
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (effect.owns(span)) {
                int spanStart = text.getSpanStart(span), spanEnd = text.getSpanEnd(span);
                if (start < end ? spanStart < end && spanEnd > start : spanStart < start && spanEnd >= start) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Sets the effect on the selection to value: its spans are cut out of the selection and, unless
     * value turns it off, one new span covers the selection. Bullets cover whole paragraphs.
     */
    public <T> void applyEffect(Effect<T> effect, T value) {
        Editable text = getText();
        int start = Math.max(0, getSelectionStart()), end = Math.max(0, getSelectionEnd());
        if (effect.paragraph) {
            while (start > 0 && text.charAt(start - 1) != '\n') start--;
            while (end < text.length() && text.charAt(end) != '\n') end++;
            if (end < text.length()) end++;
        }
        int flags = effect.paragraph ? Spanned.SPAN_PARAGRAPH : Spanned.SPAN_EXCLUSIVE_INCLUSIVE;
        for (Object span : text.getSpans(start, end, Object.class)) {
            if (!effect.owns(span)) continue;
            int spanStart = text.getSpanStart(span), spanEnd = text.getSpanEnd(span);
            if (spanEnd <= start || spanStart >= end) continue;
            T old = effect.valueOf(span);
            text.removeSpan(span);
            if (spanStart < start) text.setSpan(effect.newSpan(old), spanStart, start, flags);
            if (spanEnd > end) text.setSpan(effect.newSpan(old), end, spanEnd, flags);
        }
        Object span = effect.newSpan(value);
        if (span != null && start < end) {
            text.setSpan(span, start, end, flags);
        }
    }

    @Override
    protected void onSelectionChanged(int start, int end) {
        super.onSelectionChanged(start, end);
        if (selectionListener != null) {
            List<Effect<?>> effects = new ArrayList<Effect<?>>();
            for (Effect<?> effect : EFFECTS) {
                if (hasEffect(effect)) effects.add(effect);
            }
            selectionListener.onSelectionChanged(start, end, effects);
        }
    }

    private static class ToggleEffect extends Effect<Boolean> {
        private final Class<?> type;

        ToggleEffect(Class<?> type, boolean paragraph) {
            super(paragraph);
            this.type = type;
        }

        boolean owns(Object span) { return type.isInstance(span); }

        Boolean valueOf(Object span) { return Boolean.TRUE; }

        Object newSpan(Boolean value) {
            if (!Boolean.TRUE.equals(value)) return null;
            try {
                return type.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static class StyleEffect extends Effect<Boolean> {
        private final int style;

        StyleEffect(int style) {
            super(false);
            this.style = style;
        }

        boolean owns(Object span) { return span instanceof StyleSpan && ((StyleSpan) span).getStyle() == style; }

        Boolean valueOf(Object span) { return Boolean.TRUE; }

        Object newSpan(Boolean value) { return Boolean.TRUE.equals(value) ? new StyleSpan(style) : null; }
    }
}
