/*
 * Receives capture failures as CaptureException objects.
 */
package app.network;

import androidx.annotation.NonNull;

public interface ErrorListener {
    void onError(@NonNull CaptureException exception);
}
