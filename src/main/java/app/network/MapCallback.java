/*
 * Consumer of a string-keyed map; ApiCallback implements it to post requests.
 */
package app.network;

import java.util.Map;

public interface MapCallback {
    void accept(Map<String, Object> map);
}
