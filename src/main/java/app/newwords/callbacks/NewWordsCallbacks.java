/*
 * Routes several listener interfaces to the new-words activity: capture errors, request errors,
 * the done action, and results from the language picker. A request error resets the loading flag
 * and shows a translation-failed toast. The done path closes the side panel at most once, and a
 * picker result updates the language, its label and the list.
 */
package app.newwords.callbacks;

import app.network.CaptureException;
import app.network.ErrorCallback2;
import app.network.ErrorListener;
import app.network.TaskRunnable;
import app.network.VoxiUtils;

import events.QueryChangedListener;

import app.logview.ActionListener;
import app.logview.EdgeSlidePanel;

import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.dalvetro.VoxiGo.R;
import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

import java.util.List;

public final class NewWordsCallbacks implements QueryChangedListener, ErrorListener, ErrorCallback2, ActivityResultCallback, ActionListener {
    public final NewWordsActivity activity;

    public NewWordsCallbacks(NewWordsActivity newWordsActivity) {
        this.activity = newWordsActivity;
    }

    @Override
    public void onError(CaptureException captureException) {
        NewWordsActivity newWordsActivity = this.activity;
        newWordsActivity.getClass();
        // Wraps the capture error in a TaskRunnable with kind 5 and runs it on the UI thread.
        newWordsActivity.runOnUiThread(new TaskRunnable(newWordsActivity, 5, captureException));
    }

    @Override // app.network.ErrorCallback2
    public void onError(Exception exc) {
        NewWordsActivity newWordsActivity = this.activity;
        // The loading flag is cleared only when set, so updateActionButton runs only on a real
        // change.
        if (newWordsActivity.loading) {
            newWordsActivity.loading = false;
            newWordsActivity.updateActionButton();
        }
        VoxiUtils.showResourceToast(newWordsActivity, R.string.translation_failed, VoxiUtils.getToastOffsetPx(newWordsActivity), 0);
    }

    @Override
    public void onDone() {
        NewWordsActivity newWordsActivity = this.activity;
        // backTriggered latches, so repeated onDone calls start the closing path only once.
        if (!newWordsActivity.backTriggered) {
            newWordsActivity.backTriggered = true;
            EdgeSlidePanel draggableTipView = newWordsActivity.sidePanel;
            // Without a side panel the activity goes home at once. Otherwise the panel is closed
            // with a NewWordsTask of kind 0.
            if (draggableTipView == null) {
                newWordsActivity.openHome();
                return;
            }
            draggableTipView.close(new NewWordsTask(newWordsActivity, 0));
        }
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(Object obj) {
        ActivityResult result = (ActivityResult) obj;
        NewWordsActivity newWordsActivity = this.activity;
        // -1 is Activity.RESULT_OK, so a cancelled pick leaves the language unchanged.
        if (result.getResultCode() == -1) {
            Intent data = result.getData();
            if (data != null) {
                List options = newWordsActivity.languageChoices;
                // The picker's code is normalized, then resolved against the activity's current
                // language choices.
                newWordsActivity.languageCode = EmojiCompatListener.resolveSelectedCode(EmojiCompatListener.normalizeLanguageCode(data.getStringExtra("result_language_code")), options);
                newWordsActivity.updateLanguageLabel();
                newWordsActivity.refreshList();
            }
        }
    }
}
