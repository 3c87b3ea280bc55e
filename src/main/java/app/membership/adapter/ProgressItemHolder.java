/*
 * Holds the container, icon, title and subtitle views of one membership cabin item, each looked up
 * once from the given row view.
 */
package app.membership.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.dalvetro.VoxiGo.R;

public final class ProgressItemHolder {
    public final FrameLayout container;

    public final AppCompatImageView iconView;

    public final TextView subtitleText;

    public final TextView titleText;

    public ProgressItemHolder(View view) {
        // The casts throw ClassCastException if a found view has a different type, and a missing
        // id leaves the field null.
        this.container = (FrameLayout) view.findViewById(R.id.membership_cabin_icon_container);
        this.iconView = (AppCompatImageView) view.findViewById(R.id.membership_cabin_icon_image);
        this.titleText = (TextView) view.findViewById(R.id.membership_cabin_item_title_text);
        this.subtitleText = (TextView) view.findViewById(R.id.membership_cabin_item_subtitle_text);
    }
}
