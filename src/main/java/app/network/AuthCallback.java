/*
 * Callback taking a result string, a pairing flag and a detail map.
 */
package app.network;

import java.util.LinkedHashMap;

public interface AuthCallback {
    void onResult(String success, boolean blePaired, LinkedHashMap info);
}
