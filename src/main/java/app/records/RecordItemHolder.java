/*
 * Finds the child views of one translation record row once and keeps them, so binding code does
 * not repeat findViewById. ClickHandler's delete mode later uses swipeLayout from a holder like
 * this to close the row.
 */
package app.records;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.card.MaterialCardView;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.home.content.view.HomeTranslationRecordSwipeItemLayout;
import com.dalvetro.VoxiGo.home.content.view.SelectableWordTextView;

public final class RecordItemHolder {
    public final MaterialCardView card;
    public final TextView title;
    public final HomeTranslationRecordSwipeItemLayout swipeLayout;
    public final View divider;
    public final TextView time;
    public final TextView subtitle;
    public final TextView translation;
    public final AppCompatImageView icon;
    public final SelectableWordTextView sourceText;
    public final SelectableWordTextView targetText;
    public final AppCompatImageView deleteIcon;

    /**
     * All lookups run against the given row view, which must be the inflated record layout. A
     * missing id leaves its field null, and an id on a view of another type fails the cast.
     */
    public RecordItemHolder(View view) {
        this.swipeLayout = (HomeTranslationRecordSwipeItemLayout) view.findViewById(R.id.translationRecordSwipeLayout);
        this.card = (MaterialCardView) view.findViewById(R.id.translationRecordCard);
        this.title = (TextView) view.findViewById(R.id.translationRecordTitle);
        this.divider = view.findViewById(R.id.translationRecordDivider);
        this.time = (TextView) view.findViewById(R.id.translationRecordTime);
        this.subtitle = (TextView) view.findViewById(R.id.translationRecordSubtitle);
        this.translation = (TextView) view.findViewById(R.id.translationRecordResult);
        this.icon = (AppCompatImageView) view.findViewById(R.id.translationRecordImage);
        this.sourceText = (SelectableWordTextView) view.findViewById(R.id.translationRecordSourceText);
        this.targetText = (SelectableWordTextView) view.findViewById(R.id.translationRecordTargetText);
        this.deleteIcon = (AppCompatImageView) view.findViewById(R.id.translationRecordDeleteIcon);
    }
}
