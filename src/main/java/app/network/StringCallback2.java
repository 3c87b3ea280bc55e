/*
 * Callback receiving a single String value; DownloadTask uses it as its listener.
 */
package app.network;

public interface StringCallback2 {
    void onValue(String value);
}
