/*
 * Holds the type-to-encoder tables that a JSON encoder consults. encoders maps a class to an
 * ObjectEncoder that writes a JSON object, and valueEncoders maps a class to a ValueEncoder that
 * writes one value. Each register call puts the type in one map and removes it from the other.
 * String, Boolean and Date start as value encoders, and unknown types fall to the kind-0
 * MapEntryEncoder, which throws.
 */
package app.json;

import java.util.Date;
import java.util.HashMap;

import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ValueEncoder;

import com.google.firebase.encoders.config.EncoderConfig;

public final class EncoderRegistry implements EncoderConfig {
    public static final MapEntryEncoder fallbackEncoder   = new MapEntryEncoder(0);
    public static final PrimitiveEncoder stringEncoder    = new PrimitiveEncoder(0);
    public static final PrimitiveEncoder booleanEncoder   = new PrimitiveEncoder(1);
    public static final DateEncoder      dateEncoder      = new DateEncoder();

    public final HashMap encoders     = new HashMap();
    public final HashMap valueEncoders = new HashMap();
    public final MapEntryEncoder defaultEncoder = fallbackEncoder;
    public boolean skipNulls = false;

    public EncoderRegistry() {
        valueEncoders.put(String.class,  stringEncoder);
        encoders.remove(String.class);

        valueEncoders.put(Boolean.class, booleanEncoder);
        encoders.remove(Boolean.class);

        valueEncoders.put(Date.class,    dateEncoder);
        encoders.remove(Date.class);
    }

    /**
     * Returns this so calls can be chained, and registering the same type again replaces the
     * earlier encoder.
     */
    public final EncoderConfig registerEncoder(Class type, ObjectEncoder encoder) {
        encoders.put(type, encoder);
        valueEncoders.remove(type);
        return this;
    }

    /** The same for a value encoder: into valueEncoders and out of encoders. */
    public final EncoderConfig registerEncoder(Class type, ValueEncoder encoder) {
        valueEncoders.put(type, encoder);
        encoders.remove(type);
        return this;
    }
}
