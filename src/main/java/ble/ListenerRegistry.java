/*
 * Lets a BleListener be registered with whatever implements it.
 */
package ble;

public interface ListenerRegistry {
    void addListener(BleListener listener);
}
