/*
 * Computes a value on the first getValue and caches it, using double-checked locking on the
 * instance itself.
 */
package app.lazy;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import java.io.Serializable;

public final class SynchronizedLazy implements Serializable {

    public Lambda initializer;
    public volatile Object value;
    public final Object lock;

    public SynchronizedLazy(Function0 initializer) {
        this.initializer = (Lambda) initializer;
        this.value = LazyMarker.UNINITIALIZED;
        this.lock = this;
    }

    public Object getValue() {
        Object result;
        Object result2 = this.value;
        LazyMarker marker = LazyMarker.UNINITIALIZED;
        // Fast path: the volatile read returns an already computed value without locking. A null
        // result also counts as computed, since only the UNINITIALIZED marker triggers
        // initialization.
        if (result2 != marker) {
            return result2;
        }
        synchronized (this.lock) {
            result = this.value;
            // The value is rechecked under the lock so that only one thread runs the initializer.
            if (result == marker) {
                Lambda init = this.initializer;
                Intrinsics.checkNotNull(init);
                result = ((Function0) init).invoke();
                this.value = result;
                // The initializer is dropped after use, releasing whatever it captured.
                this.initializer = null;
            }
        }
        return result;
    }

    public String toString() {
        // toString never triggers initialization.
        return this.value != LazyMarker.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
