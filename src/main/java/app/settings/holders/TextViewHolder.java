/*
 * Wraps a view that must be a TextView; any other view throws ClassCastException.
 */
package app.settings.holders;

import android.view.View;
import android.widget.TextView;

public final class TextViewHolder {
        public final TextView textView;

        public TextViewHolder(View view) {
            this.textView = (TextView) view;
        }
}
