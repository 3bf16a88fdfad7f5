/*
 * STAND-IN: the maker's mcpack library can't be had; this is a small replacement written for
 * this project (see README, "stubs/").
 */
package com.baidu.mcpack;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;

/**
 * Converts between a Gson tree and mcpack bytes. An item is: type (1 byte), name length
 * (1 byte, counting the trailing NUL, 0 when unnamed), value length (4 bytes, little-endian,
 * variable-size types only), the name and its NUL, then the value. Objects and arrays hold a
 * 4-byte item count and their items; array items are unnamed. The body is one unnamed object.
 */
public class Mcpack {
    static final int OBJECT = 0x10;
    static final int ARRAY = 0x20;
    static final int STRING = 0x50;
    static final int INT64 = 0x18;
    static final int DOUBLE = 0x48;
    static final int BOOL = 0x31;
    static final int NULL = 0x61;

    public byte[] toMcpack(String charset, JsonElement element) throws McpackException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeItem(out, charset, null, element);
        } catch (UnsupportedEncodingException e) {
            throw new McpackException(e);
        }
        return out.toByteArray();
    }

    public JsonElement toJsonElement(String charset, byte[] bytes) throws McpackException {
        ByteBuffer in = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        try {
            return readItem(in, charset, new String[1]);
        } catch (BufferUnderflowException e) {
            throw new McpackException("mcpack body truncated");
        } catch (UnsupportedEncodingException e) {
            throw new McpackException(e);
        }
    }

    private void writeItem(ByteArrayOutputStream out, String charset, String name, JsonElement e)
            throws UnsupportedEncodingException, McpackException {
        byte[] nameBytes = name == null ? new byte[0] : name.getBytes(charset);
        if (nameBytes.length > 254) {
            throw new McpackException("mcpack name too long: " + name);
        }
        int type;
        byte[] value;
        if (e == null || e.isJsonNull()) {
            type = NULL;
            value = new byte[] { 0 };
        } else if (e.isJsonObject() || e.isJsonArray()) {
            type = e.isJsonObject() ? OBJECT : ARRAY;
            ByteArrayOutputStream items = new ByteArrayOutputStream();
            int count = 0;
            if (e.isJsonObject()) {
                for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet()) {
                    writeItem(items, charset, entry.getKey(), entry.getValue());
                    count++;
                }
            } else {
                for (JsonElement item : e.getAsJsonArray()) {
                    writeItem(items, charset, null, item);
                    count++;
                }
            }
            value = ByteBuffer.allocate(4 + items.size()).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(count).put(items.toByteArray()).array();
        } else {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) {
                type = BOOL;
                value = new byte[] { (byte) (p.getAsBoolean() ? 1 : 0) };
            } else if (p.isString()) {
                type = STRING;
                byte[] s = p.getAsString().getBytes(charset);
                value = new byte[s.length + 1];
                System.arraycopy(s, 0, value, 0, s.length);
            } else if (isIntegral(p.getAsNumber())) {
                type = INT64;
                value = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(p.getAsLong()).array();
            } else {
                type = DOUBLE;
                value = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(p.getAsDouble()).array();
            }
        }
        out.write(type);
        out.write(nameBytes.length == 0 ? 0 : nameBytes.length + 1);
        if (type == OBJECT || type == ARRAY || type == STRING) {
            out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value.length).array(), 0, 4);
        }
        if (nameBytes.length > 0) {
            out.write(nameBytes, 0, nameBytes.length);
            out.write(0);
        }
        out.write(value, 0, value.length);
    }

    private static boolean isIntegral(Number n) {
        if (n instanceof Double || n instanceof Float) {
            return false;
        }
        String s = n.toString();
        return s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0;
    }

    /**
     * Reads one item at the buffer's position; its name, if any, is left in name[0].
     */
    private JsonElement readItem(ByteBuffer in, String charset, String[] name)
            throws UnsupportedEncodingException, McpackException {
        int type = in.get() & 0xFF;
        int nameLen = in.get() & 0xFF;
        boolean variable = type == OBJECT || type == ARRAY || type == STRING;
        int valueLen = variable ? in.getInt() : 0;
        name[0] = null;
        if (nameLen > 0) {
            byte[] n = new byte[nameLen];
            in.get(n);
            name[0] = new String(n, 0, nameLen - 1, charset);
        }
        if (variable && (valueLen < 0 || valueLen > in.remaining())) {
            throw new McpackException("mcpack value length " + valueLen + " past the end");
        }
        switch (type) {
        case OBJECT:
        case ARRAY: {
            int end = in.position() + valueLen;
            int count = in.getInt();
            JsonElement result = type == OBJECT ? new JsonObject() : new JsonArray();
            String[] itemName = new String[1];
            for (int i = 0; i < count; i++) {
                JsonElement item = readItem(in, charset, itemName);
                if (type == OBJECT && itemName[0] == null) {
                    throw new McpackException("mcpack object item without a name");
                } else if (type == OBJECT) {
                    result.getAsJsonObject().add(itemName[0], item);
                } else {
                    result.getAsJsonArray().add(item);
                }
            }
            if (in.position() != end) {
                throw new McpackException("mcpack items do not fill their container");
            }
            return result;
        }
        case STRING: {
            byte[] s = new byte[valueLen];
            in.get(s);
            return new JsonPrimitive(new String(s, 0, Math.max(valueLen - 1, 0), charset));
        }
        case INT64:
            return new JsonPrimitive(in.getLong());
        case DOUBLE:
            return new JsonPrimitive(in.getDouble());
        case BOOL:
            return new JsonPrimitive(in.get() != 0);
        case NULL:
            in.get();
            return JsonNull.INSTANCE;
        default:
            throw new McpackException("unknown mcpack type: 0x" + Integer.toHexString(type));
        }
    }
}
