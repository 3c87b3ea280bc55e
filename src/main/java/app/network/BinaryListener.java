/*
 * Callback that receives a binary payload together with an ordered metadata map.
 */
package app.network;

import java.util.LinkedHashMap;

public interface BinaryListener {
    void onBinary(byte[] data, LinkedHashMap meta);
}
