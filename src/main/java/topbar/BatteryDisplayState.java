package topbar;

/**
 * What the home top bar's battery shows: the earbuds' level, earbuds connected without a level,
 * or no earbuds.
 */
public enum BatteryDisplayState {
    BATTERY_LEVEL,
    CONNECTED_WITHOUT_BATTERY_LEVEL,
    DISCONNECTED
}
