/*
 * Receives clicks from the card's source and target selectors, delivered only while each selector
 * is enabled.
 */
package app.recognition.ui;

import android.view.View;

public interface SelectorListener {
    void onSourceSelectorClicked(View view);

    void onTargetSelectorClicked(View view);
}
