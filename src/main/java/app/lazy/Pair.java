/*
 * Serializable pair of two objects with value equality. equals compares both fields null-safely
 * through Intrinsics.areEqual. hashCode gives 31 times the first hash plus the second, counting
 * null as 0; for example, hashes 2 and 5 give 67.
 */
package app.lazy;

import kotlin.jvm.internal.Intrinsics;

import java.io.Serializable;

public final class Pair implements Serializable {

    public final Object first;

    public final Object second;

    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;
        Pair pair = (Pair) o;
        if (!Intrinsics.areEqual(first, pair.first)) return false;
        if (!Intrinsics.areEqual(second, pair.second)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = first == null ? 0 : first.hashCode();
        result = 31 * result + (second == null ? 0 : second.hashCode());
        return result;
    }

    public String toString() {
        return "(" + first + ", " + second + ')';
    }
}
