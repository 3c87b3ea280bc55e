/*
 * Sentinel objects compared by identity: UNINITIALIZED marks a lazy value not yet computed. UNIT
 * prints as "kotlin.Unit", and other kinds use the default string.
 */
package app.lazy;

public final class LazyMarker {
    public final int kind;

    /**
     * 未初始化哨兵
     */
    public static final LazyMarker UNINITIALIZED = new LazyMarker(0);

    /**
     * kotlin.Unit 哨兵
     */
    public static final LazyMarker UNIT = new LazyMarker(1);

    public LazyMarker(int init) {
        this.kind = init;
    }

    public String toString() {
        switch (kind) {
            case 1:
                return "kotlin.Unit";
            default:
                return super.toString();
        }
    }
}
