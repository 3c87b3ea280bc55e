/*
 * A reversed view of another ImmutableList that maps each index i to size - 1 - i in the source
 * instead of copying elements. Searches swap indexOf and lastIndexOf on the source, and slicing
 * takes the mirrored source slice and reverses it. Reversing the view again returns the source
 * itself.
 */
package app.collect.immutable;

import app.cache.ResourceUtils;

public final class ReverseImmutableList extends ImmutableList {
    public final transient ImmutableList source;

    public ReverseImmutableList(ImmutableList immutableList) {
        this.source = immutableList;
    }

    @Override // java.util.Collection, java.util.List
    public final boolean contains(Object obj) {
        return this.source.contains(obj);
    }

    @Override
    public final ImmutableList reverse() {
        // Reversing twice gives back the source, so views never nest two deep.
        return this.source;
    }

    @Override // java.util.List
    public final ImmutableList subList(int i, int i2) {
        ImmutableList immutableList = this.source;
        ResourceUtils.checkPositionIndexes(i, i2, immutableList.size());
        // View range [i, i2) is source range [size - i2, size - i). With size 5, subList(1, 3)
        // takes source [2, 4) and reverses it, so view indexes 1 and 2 become source indexes 3 and
        // 2.
        return immutableList.subList(immutableList.size() - i2, immutableList.size() - i).reverse();
    }

    @Override // java.util.List
    public final Object get(int i) {
        ImmutableList immutableList = this.source;
        ResourceUtils.checkElementIndex(i, immutableList.size());
        // With size 5, view index 0 reads source index 4.
        return immutableList.get((immutableList.size() - 1) - i);
    }

    @Override // java.util.List
    public final int indexOf(Object obj) {
        ImmutableList immutableList = this.source;
        // The first occurrence in the view is the last one in the source: with size 5, a source
        // last index of 3 maps to view index 1.
        int lastIndexOf = immutableList.lastIndexOf(obj);
        if (lastIndexOf >= 0) {
            return (immutableList.size() - 1) - lastIndexOf;
        }
        return -1;
    }

    @Override // java.util.List
    public final int lastIndexOf(Object obj) {
        ImmutableList immutableList = this.source;
        int indexOf = immutableList.indexOf(obj);
        if (indexOf >= 0) {
            // The last occurrence in the view is the first one in the source, mapped by the same
            // size - 1 - index rule.
            return (immutableList.size() - 1) - indexOf;
        }
        return -1;
    }

    @Override // java.util.List, java.util.Collection
    public final int size() {
        return this.source.size();
    }
}
