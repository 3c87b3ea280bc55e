/*
 * Serves as the ObjectEncoder that the registry uses for unknown types, and can also write a
 * Map.Entry. In the entry case the key and value are added as two named fields through
 * add(FieldDescriptor, Object), so in JsonEncoder they follow writeField's null rule and full
 * dispatch. Any kind other than 1 throws an AppRuntimeException naming the object's class.
 */
package app.json;

import java.io.IOException;
import java.util.Map;

import app.error.AppRuntimeException;
import com.google.firebase.encoders.ObjectEncoder;
import com.google.firebase.encoders.ObjectEncoderContext;

import fields.MapEntryFields;

// kind 为 0 时是找不到编码器的兜底，为 1 时编码 Map.Entry
public final class MapEntryEncoder implements ObjectEncoder {
    public final int kind;

    public MapEntryEncoder(int i) {
        this.kind = i;
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        switch (this.kind) {
            case 0:
                throw new AppRuntimeException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
            case 1:
                Map.Entry entry = (Map.Entry) obj;
                ObjectEncoderContext objectEncoderContext = (ObjectEncoderContext) obj2;
                objectEncoderContext.add(MapEntryFields.KEY, entry.getKey());
                objectEncoderContext.add(MapEntryFields.VALUE, entry.getValue());
                return;
            default:
                throw new AppRuntimeException("Couldn't find encoder for type " + obj.getClass().getCanonicalName());
        }
    }
}
