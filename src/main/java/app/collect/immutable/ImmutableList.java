/*
 * A read-only List whose elements are reached only through the size() and get(int) methods that
 * subclasses supply. Search, equality, hashing, iteration, reversal and slicing are all built on
 * those two methods, and every index-based mutator declared here throws
 * UnsupportedOperationException. reverse() and subList() return views (ReverseImmutableList,
 * SubImmutableList) that keep a reference to this list rather than copying it. In trivial cases
 * they return this list or the shared RegularImmutableList.EMPTY instead. Iteration goes through
 * ImmutableListIterator, which reads elements by index.
 */
package app.collect.immutable;

import app.cache.ResourceUtils;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Objects;
import java.util.RandomAccess;

public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {
    /**
     * One iterator shared by every empty list. Its size is 0, so next() and previous() always
     * throw and its position never moves.
     */
    public static final ImmutableListIterator EMPTY_ITERATOR = new ImmutableListIterator(RegularImmutableList.EMPTY, 0);

    @Override // java.util.List
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection, java.util.List
    public boolean contains(Object obj) {
        // Delegates to indexOf, so a null argument yields false because indexOf returns -1 for
        // null.
        return indexOf(obj) >= 0;
    }

    @Override
    public int e(Object[] objArr) {
        // Fills the given array from index 0 with get(i) and returns the count. The array must
        // have at least size() slots, or an ArrayIndexOutOfBoundsException is thrown.
        int size = size();
        for (int i = 0; i < size; i++) {
            objArr[i] = get(i);
        }
        return size;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (obj != this) {
            if (obj instanceof List) {
                List list = (List) obj;
                int size = size();
                if (size != list.size()) {
                    return false;
                }
                // Sizes are already known to match, so for random-access lists one indexed pass
                // decides equality.
                if (list instanceof RandomAccess) {
                    for (int i2 = 0; i2 < size; i2++) {
                        if (!Objects.equals(get(i2), list.get(i2))) {
                            return false;
                        }
                    }
                    return true;
                }
                // Otherwise walk both lists in step, failing on the first unequal pair or if the
                // other list runs out early or has elements left over.
                ImmutableListIterator listIterator = listIterator(0);
                Iterator it = list.iterator();
                while (listIterator.hasNext()) {
                    if (!it.hasNext()) {
                        return false;
                    }
                    if (!Objects.equals(listIterator.next(), it.next())) {
                        return false;
                    }
                }
                return !it.hasNext();
            }
            return false;
        }
        return true;
    }

    public ImmutableList reverse() {
        // A list of 0 or 1 elements reads the same reversed, so no view is built.
        if (size() <= 1) {
            return this;
        }
        return new ReverseImmutableList(this);
    }

    @Override // java.util.List
    public ImmutableList subList(int i, int i2) {
        // Requires 0 <= i <= i2 <= size(). i3 is the slice length: subList(2, 5) gives a 3-element
        // view starting at offset 2.
        ResourceUtils.checkPositionIndexes(i, i2, size());
        int i3 = i2 - i;
        // A full-range slice returns this list, and an empty slice returns the shared EMPTY list.
        if (i3 == size()) {
            return this;
        }
        if (i3 == 0) {
            return RegularImmutableList.EMPTY;
        }
        return new SubImmutableList(this, i, i3);
    }

    @Override // java.util.List, java.util.Collection, java.lang.Iterable
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    public int lastIndexOf(Object obj) {
        // Null never matches. Scanning from the end returns the highest index holding an equal
        // element.
        if (obj == null) {
            return -1;
        }
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    @Override // java.util.List
    public final ImmutableListIterator listIterator(int i) {
        int size = size();
        if (i < 0 || i > size) {
            throw new IndexOutOfBoundsException(ResourceUtils.indexOutOfBoundsMessage("index", i, size));
        }
        // The range check has passed with size 0, so i is 0 here and the shared empty iterator
        // fits.
        if (isEmpty()) {
            return EMPTY_ITERATOR;
        }
        return new ImmutableListIterator(this, i);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Follows the List.hashCode formula: start at 1, then multiply by 31 and add each
        // element's hash, so [a, b] gives (31 + h(a)) * 31 + h(b). Each element's hashCode is
        // called directly, so elements must be non-null.
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            i = (i * 31) + get(i2).hashCode();
        }
        return i;
    }

    @Override // java.util.List
    public int indexOf(Object obj) {
        // Null never matches; the forward scan returns the lowest matching index.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override // java.util.List
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    public final Object remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    public final Object set(int i, Object obj) {
        throw new UnsupportedOperationException();
    }
}
