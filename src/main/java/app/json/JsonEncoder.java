/*
 * Writes an object graph as JSON through android.util.JsonWriter and serves as both encoder
 * contexts of the Firebase encoders library, so registered encoders write back into the same
 * writer. writeValue dispatches in a fixed order: null, numbers, arrays, collections, maps with
 * String keys, object encoders, value encoders, enums by name, then the fallback encoder. Named
 * fields go through writeField, which Map entries and add(FieldDescriptor, Object) share, so one
 * null rule applies to both. The encoder maps come from the caller and are used as given.
 */
package app.json;

import android.util.Base64;
import android.util.JsonWriter;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import app.error.AppRuntimeException;
import com.google.firebase.encoders.FieldDescriptor;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;
import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

public final class JsonEncoder implements ObjectEncoderContext, ValueEncoderContext {
    public final JsonWriter writer;
    public final HashMap    encoders;
    public final HashMap    valueEncoders;
    public final MapEntryEncoder fallbackEncoder;
    public final boolean open;
    // 为 true 时跳过值为 null 的字段
    public final boolean serializeNulls;

    public JsonEncoder(BufferedWriter out, HashMap encoders, HashMap valueEncoders,
                MapEntryEncoder fallbackEncoder, boolean serializeNulls) {
        this.open            = true;
        this.writer          = new JsonWriter(out);
        this.encoders        = encoders;
        this.valueEncoders   = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.serializeNulls  = serializeNulls;
    }

    // ── 核心递归写入方法 ──────────────────────────────────────────────────
    public final JsonEncoder writeValue(Object obj) throws IOException {

        JsonWriter writer = this.writer;
        if (obj == null) {
            writer.nullValue();
            return this;
        }

        // Numbers are checked before the registries, so an encoder registered for a Number class
        // is never reached; the same holds for arrays, collections and maps below.
        if (obj instanceof Number) {
            writer.value((Number) obj);
            return this;
        }

        if (obj.getClass().isArray()) {
            if (obj instanceof byte[]) {
                // A byte array becomes a single Base64 string, not a JSON array of numbers.
                byte[] bytes = (byte[]) obj;
                checkOpen();
                writer.value(Base64.encodeToString(bytes, 2));
                return this;
            }

            writer.beginArray();
            // Primitive arrays write their elements directly, while Number[] and other object
            // arrays recurse so nested elements get the full dispatch.
            if (obj instanceof int[]) {
                for (int v : (int[]) obj) {
                    writer.value(v);
                }
            } else if (obj instanceof long[]) {
                for (long v : (long[]) obj) {
                    checkOpen();
                    writer.value(v);
                }
            } else if (obj instanceof double[]) {
                for (double v : (double[]) obj) {
                    writer.value(v);
                }
            } else if (obj instanceof boolean[]) {
                for (boolean v : (boolean[]) obj) {
                    writer.value(v);
                }
            } else if (obj instanceof Number[]) {
                for (Number n : (Number[]) obj) {
                    writeValue(n); // 递归调用 writeValue
                }
            } else {
                for (Object element : (Object[]) obj) {
                    writeValue(element);
                }
            }
            writer.endArray();
            return this;
        }

        if (obj instanceof Collection) {
            Collection<?> col = (Collection<?>) obj;
            writer.beginArray();
            for (Object element : col) {
                writeValue(element);
            }
            writer.endArray();
            return this;
        }

        if (obj instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) obj;
            writer.beginObject();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                Object key = entry.getKey();
                try {
                    // Keys must be Strings. Any other key type ends the write with an
                    // AppRuntimeException that names the key and its class.
                    String keyStr = (String) key;
                    writeField(entry.getValue(), keyStr);
                } catch (ClassCastException e) {
                    throw new AppRuntimeException(
                            String.format("Only String keys are currently supported in maps, got %s of type %s instead.",
                                    key, key.getClass()),
                            e);
                }
            }
            writer.endObject();
            return this;
        }

        // 复杂对象
        final Class<?> cls = obj.getClass();
        // The lookup uses the exact runtime class, so a subclass of a registered type is not
        // found.
        final ObjectEncoder customEncoder = (ObjectEncoder) encoders.get(cls);
        if (customEncoder != null) {
            // The object encoder writes only fields, through the add(FieldDescriptor, ...)
            // methods; the braces come from here.
            writer.beginObject();
            customEncoder.encode(obj, this);
            writer.endObject();
            return this;
        }

        final Class<?> cls2 = obj.getClass();
        final ValueEncoder valueEncoder = (ValueEncoder) valueEncoders.get(cls2);
        if (valueEncoder != null) {
            // A value encoder writes one bare value through add(String) or add(boolean), with no
            // braces.
            valueEncoder.encode(obj, this);
            return this;
        }

        if (obj instanceof Enum) {
            String name = ((Enum<?>) obj).name();
            checkOpen();
            writer.value(name);
            return this;
        }

        // With the registry's kind-0 MapEntryEncoder as fallback, encode throws an
        // AppRuntimeException naming the class, so an unknown type stops the write.
        writer.beginObject();
        fallbackEncoder.encode(obj, this);
        throw null;
    }

    // ── 辅助方法 ─────────────────────────────────────────────────────────
    public final JsonEncoder writeField(Object obj, String fieldName) throws IOException {

        // For a null value under key "a", serializeNulls true writes nothing at all; otherwise
        // "a":null is written.
        if (serializeNulls) {
            if (obj != null) {
                checkOpen();
                writer.name(fieldName);
                writeValue(obj);
            }
        } else {
            checkOpen();
            writer.name(fieldName);
            if (obj == null) {
                writer.nullValue();
            } else {
                writeValue(obj);
            }
        }
        return this;
    }

    // ── ObjectEncoderContext / ValueEncoderContext 接口实现 ──────────────

    @Override
    public final ValueEncoderContext add(String value) throws IOException {
        checkOpen();
        writer.value(value);
        return this;
    }

    @Override
    public final ValueEncoderContext add(boolean value) throws IOException {
        checkOpen();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, long value) throws IOException {
        // Long fields bypass writeField and dispatch, writing the name and number directly.
        String fieldName = field.name;
        checkOpen();
        writer.name(fieldName);
        checkOpen();
        writer.value(value);
        return this;
    }

    @Override
    public final ObjectEncoderContext add(FieldDescriptor field, Object value) throws IOException {
        // Object fields take the writeField path, so the null rule and full dispatch apply.
        writeField(value, field.name);
        return this;
    }

    // ── 工具方法 ─────────────────────────────────────────────────────────
    public final void checkOpen() {
        if (!open) {
            throw new IllegalStateException(
                    "Parent context used since this context was created. Cannot use this context anymore.");
        }
    }

}
