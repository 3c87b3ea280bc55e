/*
 * Event callback carrying a LinkedHashMap payload, with no return value.
 */
package app.network;

import java.util.LinkedHashMap;

public interface MapListener {
    void onEvent(LinkedHashMap payload);
}
