/*
 * Binds saved translation drafts to swipeable rows of the new-words list and reuses recycled views
 * through a NewWordRowHolder in each view's tag. Each row is identified by the string from keyOf.
 * The row whose key equals selectedKey gets the filled favorite icon, and the row whose key equals
 * swipedKey is shown swiped open. Swipe changes, main-area clicks and favorite-icon taps go to
 * handler objects that hold this adapter and the row's key or draft. Every bind also shows the
 * draft's text, an optional cover image from a local file and a relative creation time.
 */
package app.newwords.callbacks;

import app.network.VoxiUtils;
import app.payment.CallbackHandler;
import app.records.ClickHandler;
import app.ui.viewholders.DispatchClickListener;
import app.wrapper.TaggedHolder;
import history.TranslationDraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatImageView;

import com.google.android.material.imageview.ShapeableImageView;
import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.controllers.newwords.view.NewWordSwipeItemLayout;

import java.io.File;
import java.util.ArrayList;

public final class NewWordListAdapter extends BaseAdapter {
    public NewWordsCallbacks actionCallback;
    public final LayoutInflater inflater;
    public final ArrayList<TranslationDraft> items = new ArrayList<>();
    /**
     * When set, each bind asks its activity to fetch the draft's image if needed.
     */
    public NewWordsCallbacks itemCallback;
    /**
     * Keys from keyOf always contain "|", so this empty default, like that of swipedKey, matches
     * no row.
     */
    public String selectedKey = "";
    public NewWordsCallbacks swipeCallback;
    public final TaggedHolder textHelper;
    public String swipedKey = "";

    public NewWordListAdapter(LayoutInflater layoutInflater, TaggedHolder taggedHolder) {
        this.inflater = layoutInflater;
        this.textHelper = taggedHolder;
    }

    /**
     * Example: createdAt 42, sourceName "en", targetName "French" and targetCode "bonjour" give
     * "42|en|French|bonjour". Drafts equal in all four fields share a key, so they would be
     * highlighted and swiped together.
     */
    public static String keyOf(TranslationDraft translationDraft) {
        return translationDraft.createdAt + "|" + translationDraft.sourceName + "|" + translationDraft.targetName + "|" + translationDraft.targetCode;
    }

    @Override // android.widget.Adapter
    public final int getCount() {
        return this.items.size();
    }

    @Override // android.widget.Adapter
    public final Object getItem(int i) {
        return this.items.get(i);
    }

    @Override // android.widget.Adapter
    public final long getItemId(int i) {
        long j = this.items.get(i).createdAt;
        // A createdAt of zero or less falls back to the position; for example, createdAt 0 at
        // position 3 gives id 3.
        return j <= 0 ? (long) i : j;
    }

    @Override // android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        NewWordRowHolder newWordRowHolder;
        boolean z;
        ShapeableImageView shapeableImageView;
        if (view == null) {
            view = this.inflater.inflate(R.layout.item_new_word_row, viewGroup, false);
            newWordRowHolder = new NewWordRowHolder(view);
            view.setTag(newWordRowHolder);
        } else {
            newWordRowHolder = (NewWordRowHolder) view.getTag();
        }
        TranslationDraft translationDraft = this.items.get(i);
        String keyOf = keyOf(translationDraft);
        boolean equals = keyOf.equals(this.selectedKey);
        // The old listener is removed first, so forcing this view's open state below cannot reach
        // the listener left from the row it showed before.
        newWordRowHolder.swipeLayout.setOnSwipeStateChangeListener(null);
        boolean equals2 = keyOf.equals(this.swipedKey);
        NewWordSwipeItemLayout newWordSwipeItemLayout = newWordRowHolder.swipeLayout;
        // Only the row whose key equals swipedKey is shown open; every other row is set closed.
        newWordSwipeItemLayout.animateOpen(equals2, false);
        newWordSwipeItemLayout.setOnSwipeStateChangeListener(new CallbackHandler(this, 9, keyOf));
        newWordRowHolder.mainArea.setOnClickListener(new ClickHandler(this, newWordRowHolder, translationDraft, 3));
        newWordRowHolder.wordText.setText(translationDraft.targetCode);
        newWordRowHolder.translationText.setText(this.textHelper.getDisplayLanguage2(translationDraft.sourceName));
        String trim = translationDraft.sourceText.trim();
        // Blank or whitespace-only source text hides the note with GONE instead of showing an
        // empty line.
        if (trim.isEmpty()) {
            newWordRowHolder.noteText.setText("");
            newWordRowHolder.noteText.setVisibility(8);
        } else {
            newWordRowHolder.noteText.setText(trim);
            newWordRowHolder.noteText.setVisibility(0);
        }
        String str = translationDraft.imageUrl;
        // imageUrl is used as a local file path; an empty value or the "__no_image__" marker means
        // the draft has no image.
        File file = (str.isEmpty() || "__no_image__".equals(str)) ? null : new File(str);
        if (file == null || !file.exists() || !file.isFile()) {
            z = false;
        } else {
            z = true;
        }
        if (z) {
            Bitmap decodeFile = BitmapFactory.decodeFile(file.getAbsolutePath());
            shapeableImageView = newWordRowHolder.coverImage;
            shapeableImageView.setImageBitmap(decodeFile);
            // If decoding yields no bitmap, the cover is cleared and hidden, the same as when
            // the file is missing.
            if (decodeFile == null) {
                z = false;
            }
            if (!z) {
                shapeableImageView.setImageDrawable(null);
            }
        } else {
            shapeableImageView = newWordRowHolder.coverImage;
            shapeableImageView.setImageDrawable(null);
        }
        // 8 (GONE) hides the cover and its label together; 0 (VISIBLE) is used only when a bitmap
        // was decoded.
        int i2 = 8;
        if (z) {
            i2 = 0;
        }
        shapeableImageView.setVisibility(i2);
        newWordRowHolder.imageLabel.setVisibility(i2);
        Context context = this.inflater.getContext();
        long j = translationDraft.createdAt;
        String timeText = "";
        // A createdAt of zero or less leaves the time line empty.
        if (j > 0) {
            int i3 = R.string.new_words_time_just_now;
            int i4 = R.plurals.new_words_time_minutes_ago;
            int i5 = R.plurals.new_words_time_hours_ago;
            int i6 = R.plurals.new_words_time_days_ago;
            timeText = VoxiUtils.formatRelativeTime(context, j, i3, i4, i5, i6);
        }
        newWordRowHolder.categoryText.setText(timeText);
        AppCompatImageView appCompatImageView = newWordRowHolder.favoriteIcon;
        appCompatImageView.setContentDescription(appCompatImageView.getContext().getString(R.string.new_words_favorite_desc));
        appCompatImageView.setImageResource(equals ? R.drawable.ic_new_word_favorite_filled : R.drawable.ic_new_word_favorite_outline);
        appCompatImageView.setOnClickListener(new DispatchClickListener(this, 4, translationDraft));
        NewWordsCallbacks newWordsCallbacks = this.itemCallback;
        if (newWordsCallbacks != null) {
            newWordsCallbacks.activity.fetchImageIfNeeded(translationDraft);
        }
        return view;
    }
}
