/*
 * Turns each Date handed to a Firebase encoder into one fixed-pattern text value, using a single
 * formatter built once in the constructor.
 */
package app.json;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.google.firebase.encoders.ValueEncoder;
import com.google.firebase.encoders.ValueEncoderContext;

/**
 * Writes a Date as an RFC 3339 timestamp in UTC, for example 2024-05-01T08:30:00.000Z.
 */
public final class DateEncoder implements ValueEncoder {
    public final SimpleDateFormat format;

    public DateEncoder() {
        format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The 'Z' in the pattern is literal text, so the zone must be UTC for it to be true;
        // Locale.US keeps the digits ASCII on any device.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        ((ValueEncoderContext) obj2).add(format.format((Date) obj));
    }
}
