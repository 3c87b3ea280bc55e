/*
 * An ImmutableList that exposes the first length slots of a given array without copying it. The
 * internal array accessors and the bulk copy let callers read that backing range directly, while
 * get rejects null slots.
 */
package app.collect.immutable;

import app.cache.ResourceUtils;

import java.util.Objects;

public final class RegularImmutableList extends ImmutableList {
    /**
     * A shared empty instance, returned for zero-length slices and used by the shared empty
     * iterator.
     */
    public static final RegularImmutableList EMPTY = new RegularImmutableList(new Object[0], 0);
    public final transient Object[] array;
    /**
     * May be smaller than array.length; only slots 0 to length - 1 count as elements.
     */
    public final transient int length;

    public RegularImmutableList(Object[] objArr, int i) {
        this.array = objArr;
        this.length = i;
    }

    @Override
    public final Object[] internalArray() {
        return this.array;
    }

    @Override
    public final int internalArrayStart() {
        return 0;
    }

    @Override
    public final int internalArrayEnd() {
        return this.length;
    }

    @Override
    public final int e(Object[] objArr) {
        Object[] objArr2 = this.array;
        int i = this.length;
        // Copies the whole range in one System.arraycopy call; the target needs at least length
        // slots.
        System.arraycopy(objArr2, 0, objArr, 0, i);
        return i;
    }

    @Override // java.util.List
    public final Object get(int i) {
        ResourceUtils.checkElementIndex(i, this.length);
        Object obj = this.array[i];
        // A null slot raises NullPointerException instead of being returned.
        Objects.requireNonNull(obj);
        return obj;
    }

    @Override // java.util.List, java.util.Collection
    public final int size() {
        return this.length;
    }
}
