/*
 * Handles content received by a TextView by inserting the clip's text into its Editable itself.
 * Returning null reports that nothing is left for other handlers.
 */
package app.ui.scroll;

import android.content.ClipData;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.ContentInfoCompat;
import androidx.core.view.OnReceiveContentListener;

import java.util.Objects;

public final class TextViewContentReceiver implements OnReceiveContentListener {
    // Inserts every clip item into the text view, replacing the selection with the first one
    // and adding the rest on new lines.
    @Override
    public final ContentInfoCompat onReceiveContent(View view, ContentInfoCompat contentInfoCompat) {
        if (Log.isLoggable("ReceiveContent", 3)) {
            Objects.toString(contentInfoCompat);
        }
        // Content from the input method (source 2) is returned without being inserted.
        if (contentInfoCompat.getSource() == 2) {
            return contentInfoCompat;
        }
        ContentInfoCompat contentInfoPayload = contentInfoCompat;
        ClipData clip = contentInfoPayload.getClip();
        int flags = contentInfoPayload.getFlags();
        TextView textView = (TextView) view;
        Editable editable = (Editable) textView.getText();
        Context context = textView.getContext();
        boolean replaced = false;
        for (int i = 0; i < clip.getItemCount(); i++) {
            ClipData.Item itemAt = clip.getItemAt(i);
            CharSequence itemText;
            // When flag bit 1 is set, items are coerced to text and any spans are dropped through
            // toString; otherwise styled text is kept.
            if ((flags & 1) != 0) {
                itemText = itemAt.coerceToText(context);
                if (itemText instanceof Spanned) {
                    itemText = itemText.toString();
                }
            } else {
                itemText = itemAt.coerceToStyledText(context);
            }
            // Items that yield no text are skipped and don't count as the first insertion.
            if (itemText != null) {
                if (replaced) {
                    editable.insert(Selection.getSelectionEnd(editable), "\n");
                    editable.insert(Selection.getSelectionEnd(editable), itemText);
                } else {
                    int selectionStart = Selection.getSelectionStart(editable);
                    int selectionEnd = Selection.getSelectionEnd(editable);
                    // Orders a reversed selection and clamps a missing one: start 8 and end 3
                    // replace 3 to 8, and -1 for both inserts at 0.
                    int start = Math.max(0, Math.min(selectionStart, selectionEnd));
                    int end = Math.max(0, Math.max(selectionStart, selectionEnd));
                    // Moving the cursor to the end first leaves it after the replaced text, where
                    // later items are appended.
                    Selection.setSelection(editable, end);
                    editable.replace(start, end, itemText);
                    replaced = true;
                }
            }
        }
        return null;
    }
}
