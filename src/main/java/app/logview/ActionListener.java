/*
 * Callback interface with one no-argument method, onDone, returning nothing.
 */
package app.logview;

public interface ActionListener {
    void onDone();
}
