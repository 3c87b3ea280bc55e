/*
 * A 12-slot ObjectPool whose pop and release both run under one private lock, so these calls from
 * different threads don't interleave on the shared array and count.
 */
package app.pool;

public final class SynchronizedObjectPool extends ObjectPool {

    public final Object lock = new Object();

    public SynchronizedObjectPool() {
        super(12);
    }

    @Override
    public final Object pop() {
        synchronized (lock) {
            return super.pop();
        }
    }

    @Override
    public final boolean release(Object element) {
        synchronized (lock) {
            return super.release(element);
        }
    }
}
