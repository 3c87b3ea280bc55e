/*
 * A bidirectional cursor over an ImmutableList that reads each element through get(int). position
 * is the index the next call to next() will return. It stays between 0 and the list size captured
 * at construction, and every mutating operation throws UnsupportedOperationException.
 */
package app.collect.immutable;

import app.cache.ResourceUtils;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ImmutableListIterator extends UnmodifiableIterator implements ListIterator {
    /**
     * After next() it sits one past the returned element. previous() steps back and then reads.
     */
    public int position;
    /**
     * Captured once at construction; the source list never changes size, so it stays valid.
     */
    public final int size;
    public final ImmutableList source;

    public ImmutableListIterator(ImmutableList immutableList, int i) {
        // Passes kind 0 to the superclass; remove() throws for any kind.
        super(0);
        int size2 = immutableList.size();
        // The start may equal size (cursor at the end) but may not exceed it.
        if (i < 0 || i > size2) {
            throw new IndexOutOfBoundsException(ResourceUtils.indexOutOfBoundsMessage("index", i, size2));
        }
        this.size = size2;
        this.position = i;
        this.source = immutableList;
    }

    public final Object elementAt(int i) {
        return this.source.get(i);
    }

    @Override // java.util.ListIterator
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.position < this.size;
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return this.position > 0;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Post-increment: at position 2 this returns element 2 and leaves position at 3.
        int i = this.position;
        this.position = i + 1;
        return elementAt(i);
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return this.position;
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        // Pre-decrement: from position 3 this returns element 2 and leaves position at 2.
        int i = this.position - 1;
        this.position = i;
        return elementAt(i);
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        // Returns -1 at the start of the list, as the ListIterator contract requires.
        return this.position - 1;
    }

    @Override // java.util.ListIterator
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
