/*
 * A window of length elements of a source ImmutableList, starting at offset, where every index is
 * shifted by offset before the source is read. The internal array bounds are shifted the same way,
 * so a window over an array-backed list exposes its slice of the shared array.
 */
package app.collect.immutable;

import app.cache.ResourceUtils;

import java.util.Objects;

public final class SubImmutableList extends ImmutableList {
    public final transient int length;
    public final transient int offset;
    public final ImmutableList source;

    public SubImmutableList(ImmutableList immutableList, int i, int i2) {
        Objects.requireNonNull(immutableList);
        this.source = immutableList;
        this.offset = i;
        this.length = i2;
    }

    @Override
    public final Object[] internalArray() {
        return this.source.internalArray();
    }

    @Override
    public final int internalArrayStart() {
        return this.source.internalArrayStart() + this.offset;
    }

    @Override
    public final int internalArrayEnd() {
        // With a source start of 0, offset 2 and length 3, this gives the backing range [2, 5).
        return this.source.internalArrayStart() + this.offset + this.length;
    }

    @Override // java.util.List
    public final ImmutableList subList(int i, int i2) {
        // Bounds are checked against the window, not the source.
        ResourceUtils.checkPositionIndexes(i, i2, this.length);
        int i3 = this.offset;
        // Nested slices are taken straight from the source so views do not stack: with offset 2,
        // subList(1, 3) becomes source.subList(3, 5).
        return this.source.subList(i + i3, i2 + i3);
    }

    @Override // java.util.List
    public final Object get(int i) {
        // Indexes past the window are rejected even when the source has elements there.
        ResourceUtils.checkElementIndex(i, this.length);
        return this.source.get(i + this.offset);
    }

    @Override // java.util.List, java.util.Collection
    public final int size() {
        return this.length;
    }
}
