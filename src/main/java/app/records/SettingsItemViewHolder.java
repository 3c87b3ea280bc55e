/*
 * Looks up a row's icon, title and subtitle views by id once, in the constructor, and keeps them
 * in final fields; any id missing from the root view leaves its field null.
 */
package app.records;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalvetro.VoxiGo.R;

public final class SettingsItemViewHolder {
    public final AppCompatImageView icon;
    public final TextView title;
    public final TextView subtitle;

    public SettingsItemViewHolder(View root) {
        this.icon = (AppCompatImageView) root.findViewById(R.id.icon);
        this.title = (TextView) root.findViewById(R.id.title);
        this.subtitle = (TextView) root.findViewById(R.id.subtitle);
    }
}
