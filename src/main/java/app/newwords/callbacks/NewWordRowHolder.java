/*
 * Holds the views of one new-word row, found by id once when the row is inflated;
 * NewWordListAdapter keeps the holder in the view's tag and rebinds these fields for each draft.
 * The adapter attaches the row click to mainArea and resets swipeLayout's open state and listener
 * on every bind.
 */
package app.newwords.callbacks;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.imageview.ShapeableImageView;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.newwords.view.NewWordSwipeItemLayout;

public final class NewWordRowHolder {
    public final ShapeableImageView coverImage;
    public final TextView mainArea;
    public final TextView imageLabel;
    public final TextView wordText;
    public final AppCompatImageView favoriteIcon;
    public final NewWordSwipeItemLayout swipeLayout;
    public final TextView translationText;
    public final TextView categoryText;
    public final TextView noteText;

    public NewWordRowHolder(View view) {
        this.swipeLayout = (NewWordSwipeItemLayout) view.findViewById(R.id.swipe_item_layout);
        this.mainArea = (TextView) view.findViewById(R.id.main_area);
        this.coverImage = (ShapeableImageView) view.findViewById(R.id.cover_image);
        this.imageLabel = (TextView) view.findViewById(R.id.label_image);
        this.wordText = (TextView) view.findViewById(R.id.word_text);
        this.translationText = (TextView) view.findViewById(R.id.translation_text);
        this.noteText = (TextView) view.findViewById(R.id.note_text);
        // The adapter writes the draft's relative creation time into categoryText.
        this.categoryText = (TextView) view.findViewById(R.id.category_text);
        this.favoriteIcon = (AppCompatImageView) view.findViewById(R.id.favorite_icon);
    }
}
