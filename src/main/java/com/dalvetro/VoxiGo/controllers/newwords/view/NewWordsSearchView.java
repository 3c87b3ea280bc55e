/*
 * A search box view that inflates its own layout and exposes the text of its edit field as the
 * query. User edits go to an AccountInputTextWatcher given this view. setQuery writes text from
 * code with suppressQueryCallback raised during the write, then pushes the final text into the
 * NewWordsActivity reached through the registered listener.
 */
package com.dalvetro.VoxiGo.controllers.newwords.view;

import events.AccountInputTextWatcher;
import events.QueryChangedListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatEditText;

import app.ui.listeners.ClickHandler;
import app.newwords.callbacks.NewWordsCallbacks;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

public class NewWordsSearchView extends FrameLayout {
    public final AppCompatEditText editText;
    public QueryChangedListener queryChangedListener;
    /**
     * True only while setQuery writes the text into editText, and false otherwise.
     */
    public boolean suppressQueryCallback;

    public NewWordsSearchView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        LayoutInflater.from(context).inflate(R.layout.view_new_words_search, this, true);
        editText = findViewById(R.id.et_new_words_search);
        editText.addTextChangedListener(new AccountInputTextWatcher(this, 0));
        setOnClickListener(new ClickHandler(2, this));
    }

    public String getQuery() {
        // Falls back to an empty string when the field has no text object, so callers never get
        // null.
        if (editText.getText() == null) {
            return "";
        }
        return editText.getText().toString();
    }

    public void setOnQueryChangedListener(QueryChangedListener listener) {
        queryChangedListener = listener;
    }

    public void setQuery(String query) {
        String normalized = query == null ? "" : query;
        // A null query counts as empty, and an unchanged query returns early without touching the
        // field or the activity.
        if (normalized.equals(getQuery())) {
            return;
        }
        suppressQueryCallback = true;
        editText.setText(normalized);
        // Moves the cursor to the end of the new text.
        editText.setSelection(normalized.length());
        suppressQueryCallback = false;
        if (queryChangedListener != null) {
            String current = getQuery();
            // The listener must be a NewWordsCallbacks; the activity list is refreshed only when
            // its stored searchQuery differs from the field's text.
            NewWordsActivity activity = ((NewWordsCallbacks) queryChangedListener).activity;
            if (!activity.searchQuery.equals(current)) {
                activity.searchQuery = current;
                activity.refreshList();
            }
        }
    }
}
