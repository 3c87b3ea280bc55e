/*
 * Caches a section header row's TextView so getView looks it up once per inflated view.
 */
package app.recognition.ui;

import android.view.View;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;

public final class HeaderHolder {
    public final TextView headerText;

    public HeaderHolder(View view) {
        this.headerText = view.findViewById(R.id.language_list_header_text);
    }
}
