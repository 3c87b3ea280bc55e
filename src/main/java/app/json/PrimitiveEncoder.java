/*
 * Writes a String (kind 0) or a Boolean (any other kind) as one bare value through
 * ValueEncoderContext.add. The registry builds kind 0 for String and kind 1 for Boolean, and an
 * object of the wrong type makes the cast throw ClassCastException.
 */
package app.json;

import java.io.IOException;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

public final class PrimitiveEncoder implements ValueEncoder {
    public final int kind;

    public PrimitiveEncoder(int i) {
        this.kind = i;
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        switch (this.kind) {
            case 0:
                String str = (String) obj;
                ((ValueEncoderContext) obj2).add(str);
                return;
            default:
                Boolean bool = (Boolean) obj;
                ((ValueEncoderContext) obj2).add(bool.booleanValue());
                return;
        }
    }
}
