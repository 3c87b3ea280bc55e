/*
 * Immutable holder of two int values, without equality or hashing methods.
 */
package app.fenmetro.task;

public final class IntPair {

    public final int first;

    public final int second;

    public IntPair(int first, int second) {
        this.first = first;
        this.second = second;
    }

}
