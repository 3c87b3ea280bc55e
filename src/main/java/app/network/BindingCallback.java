/*
 * Receives a binding-list request's outcome: its failure or the parsed snapshot.
 */
package app.network;

import ui.dialog.DialogBuilder;

public interface BindingCallback {
    void onFailure(Exception exception);

    void onSuccess(DialogBuilder snapshot);
}
