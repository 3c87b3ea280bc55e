/*
 * Caches the views of the three-card mode row in parallel arrays, looked up once at inflation,
 * plus the presenter that ModeClickListener reads to reach the activity. Index i in each array
 * belongs to card i, so getView can fill slot i from the row's i-th item or hide it.
 */
package fenmetro.ui;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.R;

import app.holder.ActivityHolder;

public final class ThreeCardHolder {
    public final MaterialCardView[] cards;
    public final AppCompatImageView[] icons;
    public final TextView[] titles;
    public final TextView[] subtitles;
    public final ActivityHolder presenter;

    public ThreeCardHolder(View view, ActivityHolder presenter) {
        this.presenter = presenter;
        // Each array holds exactly three entries. getView loops up to cards.length and uses the
        // same index in the other arrays, so all four lengths must stay equal.
        cards = new MaterialCardView[] {
                view.findViewById(R.id.scene_train_help_card_1),
                view.findViewById(R.id.scene_train_help_card_2),
                view.findViewById(R.id.scene_train_help_card_3)
        };

        icons = new AppCompatImageView[] {
                view.findViewById(R.id.scene_train_help_icon_1),
                view.findViewById(R.id.scene_train_help_icon_2),
                view.findViewById(R.id.scene_train_help_icon_3)
        };

        titles = new TextView[] {
                view.findViewById(R.id.scene_train_help_title_1),
                view.findViewById(R.id.scene_train_help_title_2),
                view.findViewById(R.id.scene_train_help_title_3)
        };

        subtitles = new TextView[] {
                view.findViewById(R.id.scene_train_help_subtitle_1),
                view.findViewById(R.id.scene_train_help_subtitle_2),
                view.findViewById(R.id.scene_train_help_subtitle_3)
        };
    }
}
