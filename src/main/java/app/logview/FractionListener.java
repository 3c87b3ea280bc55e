/*
 * Receives the panel's vertical position fraction from FractionCallbackTask.
 */
package app.logview;

public interface FractionListener {
    void onFractionChanged(float fraction);
}
