/*
 * Caches the label TextView found in a row view, so binding code can set its text directly.
 */
package app.ui.viewholders;

import android.view.View;
import android.widget.TextView;
import com.dalvetro.VoxiGo.R;

public final class LabelHolder {
    public final TextView label;

    public LabelHolder(View view) {
        this.label = (TextView) view.findViewById(R.id.label_text);
    }
}
