/*
 * Holds reusable objects in a fixed-capacity array used as a stack: pop returns the most recently
 * added object or null when empty, while push and release add on top and drop objects once the
 * array is full.
 */
package app.pool;

import pooling.Poolable;

public class ObjectPool {

    public final Object[] pool;

    /**
     * Number of filled slots; every slot from size to the end of the array stays null.
     */
    public int size;

    public ObjectPool() {
        pool = new Object[256];
    }

    public ObjectPool(int size) {
        if (size <= 0) {
            throw new IllegalArgumentException("The max pool size must be > 0");
        }
        this.pool = new Object[size];
    }

    public Object pop() {
        if (size > 0) {
            final int lastIndex = size - 1;
            Object item = pool[lastIndex];
            pool[lastIndex] = null;
            size--;
            return item;
        }

        return null;
    }

    public void push(Poolable object) {
        if (size < pool.length) {
            pool[size] = object;
            size++;
        }
    }

    /**
     * Compares by identity against held objects and throws if this one is already pooled; returns
     * false when full, for example a 12-slot pool already holding 12.
     */
    public boolean release(Object element) {
        for (int i = 0; i < size; i++) {
            if (pool[i] == element) {
                throw new IllegalStateException("Already in the pool!");
            }
        }
        if (size < pool.length) {
            pool[size] = element;
            size += 1;
            return true;
        }
        return false;
    }
}
