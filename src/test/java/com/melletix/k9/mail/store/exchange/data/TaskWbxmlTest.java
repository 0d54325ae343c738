/*
 * Serializes a Task into WBXML inside tag 29, then reads every child of that tag back into a map
 * keyed by tag number, which the assertions check field by field.
 */
package com.melletix.k9.mail.store.exchange.data;

import static org.junit.Assert.assertEquals;

import com.melletix.k9.mail.store.exchange.adapter.Parser;
import com.melletix.k9.mail.store.exchange.adapter.Serializer;

import java.io.ByteArrayInputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TaskWbxmlTest {

    /**
     * A task written into a Sync ApplicationData element reads back, under the tags the task sync
     * parser reads, with its subject, dates (ISO, GMT) and importance; unset sensitivity is left
     * out.
     */
    @Test
    public void serializedTaskReadsBackUnderTheParsersTags() throws java.lang.Exception {
        Task task = new Task();
        task.setSubject("Report");
        task.setStartDate(new Date(1797500000000L));
        task.setDueDate(new Date(1797586400000L));
        task.setImportance(2);

        Serializer s = new Serializer();
        s.start(29);
        task.serializeToWBXML(s, 14.0);
        s.end().done();

        // parse() is overridden to do nothing, so the children can be read one at a time with
        // nextTag.
        Parser p = new Parser(new ByteArrayInputStream(s.toByteArray())) {
            @Override
            public boolean parse() {
                return true;
            }
        };
        Map<Integer, String> values = new HashMap<Integer, String>();
        assertEquals(29, p.nextTag(0));
        // Reads each direct child of tag 29 until END. If a tag repeats, the map keeps only its
        // last value.
        while (p.nextTag(29) != Parser.END) {
            // Tag 1098 is stepped over whole with skipTag instead of being read as a value.
            if (p.tag == 1098) {
                p.skipTag();
            } else {
                values.put(p.tag, p.getValue());
            }
        }
        assertEquals("Report", values.get(608));
        assertEquals("2026-12-17T09:33:20.000Z", values.get(606));
        assertEquals("2026-12-18T09:33:20.000Z", values.get(588));
        assertEquals("2", values.get(590));
        // A tag that was never written has no map entry, so get returns null.
        assertEquals(null, values.get(605));
    }
}
