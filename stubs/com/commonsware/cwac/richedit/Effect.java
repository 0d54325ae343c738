// Stand-in for CWAC RichEditText's Effect (not served by any registry): one kind of formatting,
// kept as spans in the text. T is the value the effect takes (Boolean for on/off effects).
package com.commonsware.cwac.richedit;

public abstract class Effect<T> {
    /** True for effects that cover whole paragraphs (bullets). */
    final boolean paragraph;

    Effect(boolean paragraph) {
        this.paragraph = paragraph;
    }

    /** Whether span is one of this effect's spans. */
    abstract boolean owns(Object span);

    /** The value that span carries. */
    abstract T valueOf(Object span);

    /** A new span for value, or null when value turns the effect off. */
    abstract Object newSpan(T value);
}
