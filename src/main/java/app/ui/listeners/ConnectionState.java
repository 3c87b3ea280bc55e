/*
 * Lists three connection states, split by whether a battery level is known.
 */
package app.ui.listeners;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTED_WITHOUT_BATTERY_LEVEL,
    BATTERY_LEVEL,
}
