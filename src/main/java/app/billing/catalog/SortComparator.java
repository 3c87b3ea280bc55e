/*
 * Orders category nodes by sort_order for kind 0 and byte arrays for any other kind.
 */
package app.billing.catalog;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        int leftByte, rightByte;
        switch (kind) {
            case 0:
                // Missing or non-numeric sort_order counts as 0.
                return Integer.compare(ProductCatalog.toInt(ProductCatalog.getField(obj, "sort_order")), ProductCatalog.toInt(ProductCatalog.getField(obj2, "sort_order")));
            default:
                // Any other kind compares byte arrays by length, then byte by byte.
                byte[] left = (byte[]) obj;
                byte[] right = (byte[]) obj2;
                if (left.length != right.length) {
                    // Shorter arrays sort first regardless of content.
                    return left.length - right.length;
                }
                for (int index = 0; index < left.length; index++) {
                    leftByte = left[index];
                    rightByte = right[index];
                    if (leftByte != rightByte) {
                        // Bytes compare as signed, so 0x80 (-128) sorts before 0x01. The
                        // difference stays within -255 to 255, so it can't overflow.
                        return leftByte - rightByte;
                    }
                }
                return 0;
        }
    }
}
