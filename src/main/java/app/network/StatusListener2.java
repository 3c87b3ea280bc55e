/*
 * Callback that receives a status string with an ordered map of extra values.
 */
package app.network;

import java.util.LinkedHashMap;

public interface StatusListener2 {
    void onStatus(String status, LinkedHashMap extra);
}
