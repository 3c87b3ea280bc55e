package fields;

import com.google.firebase.encoders.FieldDescriptor;

/**
 * The two fields that a Map.Entry is encoded with.
 */
public final class MapEntryFields {
    public static final FieldDescriptor KEY = FieldDescriptor.of("key");
    public static final FieldDescriptor VALUE = FieldDescriptor.of("value");

    private MapEntryFields() {
    }
}
