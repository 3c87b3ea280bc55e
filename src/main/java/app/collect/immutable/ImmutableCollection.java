package app.collect.immutable;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * Base of the read-only collections: every mutating method throws UnsupportedOperationException.
 */
public abstract class ImmutableCollection extends AbstractCollection {

    /**
     * The backing array when the elements are stored in one, else null.
     */
    public Object[] internalArray() {
        return null;
    }

    public int internalArrayStart() {
        throw new UnsupportedOperationException();
    }

    public int internalArrayEnd() {
        throw new UnsupportedOperationException();
    }

    /**
     * Copies the elements into objArr from index 0 and returns the count.
     */
    public int e(Object[] objArr) {
        int index = 0;
        for (Object element : this) {
            objArr[index++] = element;
        }
        return index;
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }
}
