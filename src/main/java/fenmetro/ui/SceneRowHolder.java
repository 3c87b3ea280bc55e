/*
 * Caches the icon and three text views of the plain scene row, looked up once at inflation so
 * getView can rebind a recycled row with setters alone.
 */
package fenmetro.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalvetro.VoxiGo.R;

public final class SceneRowHolder {
    public final AppCompatImageView icon;
    public final TextView title;
    public final TextView subtitle;
    public final TextView detail;

    public SceneRowHolder(View view) {
        icon = view.findViewById(R.id.scene_train_item_row_icon);
        title = view.findViewById(R.id.scene_train_item_row_title);
        subtitle = view.findViewById(R.id.scene_train_item_row_subtitle);
        detail = view.findViewById(R.id.scene_train_item_row_detail);
    }
}
