/*
 * No-argument callback that signals an operation has finished.
 */
package app.network;

public interface DoneNotifier {
    void onDone();
}
