/*
 * Callback that receives a named event with its ordered data map.
 */
package app.network;

import java.util.LinkedHashMap;

public interface EventListener {
    void onEvent(String event, LinkedHashMap data);
}
