/*
 * Shows one of two inflated layouts inside a frame, chosen by the snapshot's primaryId. For id 2,
 * bind fills a records list from the snapshot and attaches a scroll listener to the nearest
 * NestedScrollView ancestor, so load-more works through handleScrollChanged. Other ids fill a
 * word-entry list, a title and a tinted source label. Listeners given through the setters are
 * stored and wrapped into ResultHandlers on the record adapter, and each records bind wraps them
 * again.
 */
package com.dalvetro.VoxiGo.home.content.view;

import app.ui.HighlightInfo;

import history.SettingsSnapshot;
import history.TranslationRecord;

import app.payment.TaskRunnable;
import app.payment.UiTaskRunnable;

import app.records.DeleteListener;
import app.records.MultiTypeAdapter;
import app.records.PlayClickListener;
import app.records.ResultHandler;
import app.records.SavedTranslationAdapter;
import app.records.SettingsItemClickListener;
import app.records.WordSelectionListener;

import util.ColorUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalvetro.VoxiGo.controllers.settings.productpurchase.view.ProductPurchaseListView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.NestedScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.dalvetro.VoxiGo.R;

public class HomeContentView extends FrameLayout {
    public static final int IDLE_STATE;
    public final MultiTypeAdapter wordAdapter;
    public final SavedTranslationAdapter recordAdapter;
    /**
     * Holds the primaryId of the layout now inflated; a bind with the same id reuses the existing
     * views instead of inflating again.
     */
    public int contentType;
    public boolean hasMore;
    /**
     * Set true on every bind, so one load-more request needs a scroll beyond the threshold first
     * and then a return near the top.
     */
    public boolean loadMoreArmed = true;
    public Runnable loadMoreListener;
    public PlayClickListener playClickListener;
    public WordSelectionListener wordSelectionListener;
    public DeleteListener deleteListener;

    static {
        IDLE_STATE = 0;
    }

    public HomeContentView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.wordAdapter = new MultiTypeAdapter(context);
        this.recordAdapter = new SavedTranslationAdapter(context);
    }

    // Disarms loading more records once scrolled past the threshold, and triggers it again on return near the top.
    public static void handleScrollChanged(HomeContentView view, int scrollY) {
        // Runs only for the records layout when more pages exist and a listener is set. Otherwise
        // the flag stays armed, which is how a scroll listener left over from an earlier records
        // bind becomes harmless.
        if (view.contentType == 2 && view.hasMore && view.loadMoreListener != null) {
            // Example at density 2: the threshold is 48 px. Scrolling to 100 disarms, and
            // scrolling back to 30 re-arms and posts one task. Further scrolling below 48 posts
            // nothing more until the next disarm.
            if (scrollY > view.getLoadMoreScrollTopThresholdPx()) {
                view.loadMoreArmed = false;
            } else if (!view.loadMoreArmed) {
                view.loadMoreArmed = true;
                view.post(new TaskRunnable(4, view));
            }
        } else {
            view.loadMoreArmed = true;
        }
    }

    private int getLoadMoreScrollTopThresholdPx() {
        // A fixed 24 dp, converted to pixels and rounded.
        return Math.round(this.getResources().getDisplayMetrics().density * 24.0F);
    }

    /**
     * The new handler goes onto the adapter at once. A later records bind also wraps the stored
     * listener again.
     */
    public void setOnTranslationRecordPlayClickListener(PlayClickListener listener) {
        this.playClickListener = listener;
        ResultHandler handler = listener == null ? null : new ResultHandler(1, listener);
        this.recordAdapter.playClickHandler = handler;
    }

    public void setOnTranslationRecordWordSelectionListener(WordSelectionListener listener) {
        this.wordSelectionListener = listener;
        ResultHandler handler = listener == null ? null : new ResultHandler(2, listener);
        this.recordAdapter.wordSelectionHandler = handler;
    }

    public void setOnTranslationRecordDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
        ResultHandler handler = listener == null ? null : new ResultHandler(0, listener);
        this.recordAdapter.deleteHandler = handler;
    }

    public void setOnLoadMoreTranslationRecordsListener(Runnable listener) {
        this.loadMoreListener = listener;
    }

    public void setActivePlayingRecordId(Long recordId) {
        SavedTranslationAdapter adapter = this.recordAdapter;
        long activeId;
        // Null means no record is playing and is stored as -1.
        if (recordId != null) {
            activeId = recordId;
        } else {
            activeId = -1L;
        }
        // Notifies only when the id really changes, so repeated calls with the same id do not
        // redraw the list.
        if (adapter.highlightedId != activeId) {
            adapter.highlightedId = activeId;
            adapter.notifyDataSetChanged();
        }
    }

    public final void bind(SettingsSnapshot state) {
        int currentType = this.contentType;
        int type = state.primaryId;
        if (currentType != type) {
            this.removeAllViews();
            // removeAllViews comes first so the old layout's views do not stay next to the new
            // ones.
            LayoutInflater.from(this.getContext()).inflate(type == 2 ? R.layout.view_home_content_records : R.layout.view_home_content_word, this, true);
            this.contentType = type;
        }

        if (type == 2) {
            ProductPurchaseListView recordsView = (ProductPurchaseListView) this.findViewById(R.id.home_content_records);
            this.hasMore = state.flagOne;
            this.loadMoreArmed = true;
            ViewParent parent = this.getParent();
            NestedScrollView scrollView;
            // Walks up the parents to the nearest NestedScrollView. If there is none, load-more by
            // scrolling is not wired.
            while (true) {
                if (parent == null) {
                    scrollView = null;
                    break;
                }
                if (parent instanceof NestedScrollView) {
                    scrollView = (NestedScrollView) parent;
                    break;
                }
                parent = parent.getParent();
            }

            if (scrollView != null) {
                // A NestedScrollView keeps one scroll listener, so each records bind replaces the
                // previous one.
                scrollView.setOnScrollChangeListener(new ResultHandler(3, this));
            }

            PlayClickListener playListener = this.playClickListener;
            ResultHandler playHandler = playListener == null ? null : new ResultHandler(1, playListener);
            SavedTranslationAdapter adapter = this.recordAdapter;
            adapter.playClickHandler = playHandler;
            WordSelectionListener wordListener = this.wordSelectionListener;
            adapter.wordSelectionHandler = wordListener == null ? null : new ResultHandler(2, wordListener);
            DeleteListener deleteListener = this.deleteListener;
            adapter.deleteHandler = deleteListener == null ? null : new ResultHandler(0, deleteListener);
            List records = Collections.unmodifiableList(state.extras);
            // Replaces the adapter's contents in place, copying the snapshot's records into the
            // list the adapter already holds.
            ArrayList items = adapter.items;
            items.clear();
            items.addAll(records);
            // Forget the opened record if it is no longer in the list.
            long openedId = adapter.openedId;
            // Example: openedId 7 with records 3 and 5 resets to -1. A value of -1 skips the
            // check.
            if (openedId >= 0L) {
                Iterator iterator = items.iterator();
                do {
                    if (!iterator.hasNext()) {
                        adapter.openedId = -1L;
                        break;
                    }
                } while (((TranslationRecord) iterator.next()).recordId != openedId);
            }
            adapter.notifyDataSetChanged();
            // The adapter is set only the first time, so later binds refresh the rows without
            // setting the adapter again.
            if (recordsView.getAdapter() != adapter) {
                recordsView.setAdapter(adapter);
            }

            recordsView.setOnItemClickListener(null);
            if (state.flagTwo) {
                // Posted so it runs on the list's message queue after this bind returns.
                recordsView.post(new UiTaskRunnable(this, 5, recordsView));
            }
            return;
        }

        // The word layout never loads more, and the flag is reset so a later switch back to
        // records starts armed.
        this.hasMore = false;
        this.loadMoreArmed = true;
        AppCompatImageView titleIcon = (AppCompatImageView) this.findViewById(R.id.home_content_title_icon);
        TextView titleView = (TextView) this.findViewById(R.id.home_content_title);
        ProductPurchaseListView entriesView = (ProductPurchaseListView) this.findViewById(R.id.home_content_entries);
        AppCompatImageView sourceIcon = (AppCompatImageView) this.findViewById(R.id.home_content_source_icon);
        TextView label = (TextView) this.findViewById(R.id.home_content_source_label);
        titleIcon.setImageResource(state.secondaryId);
        titleIcon.setContentDescription(state.name);
        titleView.setText(state.description);
        List entries = Collections.unmodifiableList(state.entries);
        MultiTypeAdapter adapter = this.wordAdapter;
        ArrayList items = adapter.items;
        items.clear();
        items.addAll(entries);
        adapter.notifyDataSetChanged();
        if (entriesView.getAdapter() != adapter) {
            entriesView.setAdapter(adapter);
        }

        // Unlike the records list, this one gets an item click listener on every word bind.
        entriesView.setOnItemClickListener(new SettingsItemClickListener(0, this));
        HighlightInfo info = state.source;
        sourceIcon.setImageResource(R.drawable.ic_home_source_language);
        sourceIcon.setContentDescription(this.getContext().getString(R.string.home_source_language_description));
        label.setText(info.text);
        int tintColor;
        // Icon and label share one tint, picked by whether the source is highlighted.
        if (info.highlighted) {
            tintColor = ColorUtils.getColor(this.getContext(), R.color.home_source_highlight);
        } else {
            tintColor = ColorUtils.getColor(this.getContext(), R.color.text_secondary);
        }

        sourceIcon.setColorFilter(tintColor);
        label.setTextColor(tintColor);
    }
}
