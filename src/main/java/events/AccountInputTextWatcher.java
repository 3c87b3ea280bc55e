package events;

import android.text.Editable;
import android.text.TextWatcher;

import app.newwords.callbacks.NewWordsCallbacks;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;
import com.dalvetro.VoxiGo.controllers.newwords.view.NewWordsSearchView;
import com.dalvetro.VoxiGo.controllers.settings.accountverification.AccountVerificationActivity;

/**
 * Reacts to typing, by kind: kind 0 hands a typed search query to the new-words screen, which
 * refreshes its list when the query changed; kind 1 re-derives the account screen's buttons.
 */
public final class AccountInputTextWatcher implements TextWatcher {
    public final Object host;
    public final int kind;

    public AccountInputTextWatcher(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        switch (kind) {
            case 0: {
                NewWordsSearchView searchView = (NewWordsSearchView) host;
                // A programmatic setQuery notifies the screen itself.
                if (searchView.suppressQueryCallback || searchView.queryChangedListener == null) {
                    return;
                }
                NewWordsActivity activity = ((NewWordsCallbacks) searchView.queryChangedListener).activity;
                String query = searchView.getQuery();
                if (!activity.searchQuery.equals(query)) {
                    activity.searchQuery = query;
                    activity.refreshList();
                }
                return;
            }
            default:
                ((AccountVerificationActivity) host).refreshButtonStates();
                return;
        }
    }
}
