/*
 * Callback with one method that receives a target text string.
 */
package app.records;

public interface TextCallback2 {
    void onResult(String targetText);
}
