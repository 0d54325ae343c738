/*
 * Decides, for each octet string being parsed, whether to keep its contents in memory or in a
 * FileBackedAsn1Object, using a byte threshold derived once from the device's memory class.
 */
package pl.meldetro.securemail.crypto;

import android.app.ActivityManager;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.io.Streams;

import pl.meldetro.contrib.bc.asn1.OctetStringParser;
import pl.meldetro.contrib.bc.asn1.ParseHints;

public class MemoryAwareAsn1Parser extends OctetStringParser {
    private int memoryThreshold;

    public MemoryAwareAsn1Parser(Context ctx) {
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        int memoryClass = manager.getMemoryClass();
        // Threshold to use file backed implementation is set to 1/16 of the memory class
        memoryThreshold = memoryClass * 1024 * 1024 / 16;
    }

    @Override
    public DEROctetString parse(InputStream in, ParseHints config) {
        try {
            DEROctetString result;
            // Without hints the length is unknown, so the file-backed form is chosen; a length
            // exactly equal to the threshold still stays in memory.
            if (config != null) {
                if (config.length > getMemoryThreshold()) {
                    result = new FileBackedAsn1Object(in);
                } else {
                    // will read whole to memory anyway, no point to use file
                    byte[] bytes = Streams.readAll(in);
                    result = new DEROctetString(bytes);
                }
            } else {
                result = new FileBackedAsn1Object(in);
            }
            return result;
        } catch (IOException ioe) {
            // IOExceptions leave as unchecked exceptions because parse declares none.
            throw new RuntimeException(ioe);
        }
    }

    public final int getMemoryThreshold() {
        return memoryThreshold;
    }
}
