package text;

import android.widget.TextView;

/**
 * The text view whose text is formatted.
 */
public final class TextFormatter {
    public final TextView textView;

    public TextFormatter(TextView textView) {
        this.textView = textView;
    }
}
