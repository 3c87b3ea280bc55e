/*
 * Caches the five child views of a language row, so getView can restyle recycled rows without
 * repeated lookups. The two indicators and the check mark show selection, and the two texts show
 * the language names.
 */
package app.recognition.ui;

import android.view.View;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;

public final class LanguageRowHolder {
    public final TextView subtitleText;
    public final View leftIndicator;
    public final View rightIndicator;
    public final TextView titleText;
    public final View checkMark;

    public LanguageRowHolder(View view) {
        this.leftIndicator = view.findViewById(R.id.language_item_left_indicator);
        this.rightIndicator = view.findViewById(R.id.language_item_right_indicator);
        this.checkMark = view.findViewById(R.id.language_item_check);
        this.titleText = view.findViewById(R.id.language_item_primary_text);
        this.subtitleText = view.findViewById(R.id.language_item_secondary_text);
    }
}
