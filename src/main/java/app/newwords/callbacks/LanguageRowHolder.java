/*
 * Looks up the five views of one language row by id once, when the row is inflated;
 * LanguageListAdapter stores the holder in the view's tag and rebinds these fields on each getView
 * call.
 */
package app.newwords.callbacks;

import android.view.View;
import android.widget.TextView;

import com.dalvetro.VoxiGo.R;

public final class LanguageRowHolder {
    public final View checkIcon;
    public final View leftBar;
    public final TextView nameText;
    public final TextView nativeNameText;
    public final View rightBar;

    public LanguageRowHolder(View view) {
        this.leftBar = view.findViewById(R.id.view_left_bar);
        this.rightBar = view.findViewById(R.id.view_right_bar);
        this.checkIcon = view.findViewById(R.id.iv_check);
        this.nameText = (TextView) view.findViewById(R.id.tv_language_name);
        this.nativeNameText = (TextView) view.findViewById(R.id.tv_language_native_name);
    }
}
