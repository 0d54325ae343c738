// Stand-in for LogicMail's SerializableHashtable (not served by any registry): a Hashtable that
// writes itself to a DataOutput and reads itself back. Keys are strings; values may be Integer,
// Long, Boolean, String or byte[], the types the license settings store.
package org.logicprobe.LogicMail.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

public class SerializableHashtable extends Hashtable<Object, Object> {
    private static final int INTEGER = 0, LONG = 1, BOOLEAN = 2, STRING = 3, BYTES = 4;

    public void serialize(DataOutput out) throws IOException {
        out.writeInt(size());
        for (Map.Entry<Object, Object> entry : entrySet()) {
            out.writeUTF((String) entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Integer) {
                out.writeByte(INTEGER);
                out.writeInt((Integer) value);
            } else if (value instanceof Long) {
                out.writeByte(LONG);
                out.writeLong((Long) value);
            } else if (value instanceof Boolean) {
                out.writeByte(BOOLEAN);
                out.writeBoolean((Boolean) value);
            } else if (value instanceof String) {
                out.writeByte(STRING);
                out.writeUTF((String) value);
            } else if (value instanceof byte[]) {
                byte[] bytes = (byte[]) value;
                out.writeByte(BYTES);
                out.writeInt(bytes.length);
                out.write(bytes);
            } else {
                throw new IOException("Unsupported value type: " + value.getClass().getName());
            }
        }
    }

    public void deserialize(DataInput in) throws IOException {
        clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            int type = in.readByte();
            Object value;
            switch (type) {
                case INTEGER: value = in.readInt(); break;
                case LONG: value = in.readLong(); break;
                case BOOLEAN: value = in.readBoolean(); break;
                case STRING: value = in.readUTF(); break;
                case BYTES:
                    byte[] bytes = new byte[in.readInt()];
                    in.readFully(bytes);
                    value = bytes;
                    break;
                default: throw new IOException("Unknown value type: " + type);
            }
            put(key, value);
        }
    }
}
