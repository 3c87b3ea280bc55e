/*
 * Serves several picker buttons, told apart by switchingField. Values 0 and 1 both finish the
 * picker with result code 0 (RESULT_CANCELED). Any other value finishes it with -1 (RESULT_OK) and
 * an intent carrying the activity's current selectedLanguageCode.
 */
package app.newwords.callbacks;

import android.content.Intent;
import android.view.View;

import com.dalvetro.VoxiGo.controllers.newwords.NewWordsLanguagePickerActivity;

public final class PickerButtonListener implements View.OnClickListener {
    public final int switchingField;
    public final NewWordsLanguagePickerActivity activity;

    public PickerButtonListener(NewWordsLanguagePickerActivity newWordsLanguagePickerActivity, int i) {
        this.switchingField = i;
        this.activity = newWordsLanguagePickerActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        NewWordsLanguagePickerActivity newWordsLanguagePickerActivity = this.activity;
        switch (this.switchingField) {
            case 0:
                newWordsLanguagePickerActivity.setResult(0);
                newWordsLanguagePickerActivity.finish();
                return;
            case 1:
                newWordsLanguagePickerActivity.setResult(0);
                newWordsLanguagePickerActivity.finish();
                return;
            default:
                Intent intent = new Intent();
                // The caller reads the chosen code from the result intent under this key.
                intent.putExtra("result_language_code", newWordsLanguagePickerActivity.selectedLanguageCode);
                newWordsLanguagePickerActivity.setResult(-1, intent);
                newWordsLanguagePickerActivity.finish();
                return;
        }
    }
}
