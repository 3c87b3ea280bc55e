/*
 * An error callback that drops a key from one of the activity's tracking sets when its request
 * fails. Kind 0 removes it from pendingImageKeys; any other kind removes it from seenKeys. The
 * exception itself is not inspected.
 */
package app.newwords.callbacks;

import app.network.ErrorCallback2;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsActivity;

public final class NewWordsFailureHandler implements ErrorCallback2 {
    public final NewWordsActivity activity;
    public final String key;
    public final int kind;

    public NewWordsFailureHandler(NewWordsActivity newWordsActivity, String str, int i) {
        this.kind = i;
        this.activity = newWordsActivity;
        this.key = str;
    }

    @Override // app.network.ErrorCallback2
    public final void onError(Exception exc) {
        String key = this.key;
        NewWordsActivity newWordsActivity = this.activity;
        switch (this.kind) {
            case 0:
                newWordsActivity.pendingImageKeys.remove(key);
                return;
            default:
                newWordsActivity.seenKeys.remove(key);
                return;
        }
    }
}
