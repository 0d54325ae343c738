/*
 * Writes a small WBXML tree with Serializer and walks it back with a Parser whose parse() does
 * nothing, so nextTag, getValue and skipTag can be driven by hand. The second test checks that
 * building a parser over zero bytes throws EmptyStreamException.
 */
package com.melletix.k9.mail.store.exchange.adapter;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

public class WbxmlRoundTripTest {

    private static Parser parserFor(byte[] wbxml) throws IOException {
        // With parse() doing nothing, the test does all the reading. The constructor still reads
        // the input, which is why an empty stream already fails in parserFor.
        return new Parser(new ByteArrayInputStream(wbxml)) {
            @Override
            public boolean parse() {
                return true;
            }
        };
    }

    @Test
    public void serializedTagsAndValuesParseBack() throws IOException {
        Serializer s = new Serializer();
        // Sync (page 0) > Collection > body preference (page 17) > type; an empty tag; opaque data
        s.start(5).start(15).data(11, "key-1").start(1093).data(1094, "4").end()
                .tag(19).opaque(1099, "Zażółć".getBytes("UTF-8")).end()
                .start(470).data(466, "7").end().end().done();

        Parser p = parserFor(s.toByteArray());
        // nextTag takes the tag it is reading inside and returns the next child tag, or END once
        // that parent's end is read.
        assertEquals(5, p.nextTag(0));
        assertEquals(15, p.nextTag(5));
        assertEquals(11, p.nextTag(15));
        assertEquals("key-1", p.getValue());
        assertEquals(1093, p.nextTag(15));
        assertEquals(1094, p.nextTag(1093));
        assertEquals(4, p.getValueInt());
        assertEquals(Parser.END, p.nextTag(1093));
        // A tag written with tag() has no content, so the next read inside it reports END at once.
        assertEquals(19, p.nextTag(15));
        assertEquals(Parser.END, p.nextTag(19));
        assertEquals(1099, p.nextTag(15));
        // The opaque bytes come back through getValue as the same UTF-8 text.
        assertEquals("Zażółć", p.getValue());
        assertEquals(Parser.END, p.nextTag(15));
        assertEquals(470, p.nextTag(5));
        // skipTag reads past tag 470 and its data child, so the next read inside tag 5 reaches
        // END.
        p.skipTag();
        assertEquals(Parser.END, p.nextTag(5));
        assertEquals(Parser.END, p.nextTag(0));
    }

    @Test
    public void emptyStreamIsReported() throws IOException {
        try {
            parserFor(new byte[0]);
            throw new AssertionError("no exception");
        } catch (Parser.EmptyStreamException expected) {
        }
    }
}
