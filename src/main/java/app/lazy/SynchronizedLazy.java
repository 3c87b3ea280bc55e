package app.lazy;

import function.NoArgFunction;
import lang.ArgumentChecks;
import lang.BaseFunction;

import java.io.Serializable;

public final class SynchronizedLazy implements Serializable {

    public BaseFunction initializer;
    public volatile Object value;
    public final Object lock;

    public SynchronizedLazy(NoArgFunction initializer) {
        this.initializer = (BaseFunction) initializer;
        this.value = LazyMarker.UNINITIALIZED;
        this.lock = this;
    }

    public Object getValue() {
        Object result;
        // The fast path reads the volatile field without locking. The second read under the lock
        // keeps two threads from both running the initializer.
        Object result2 = this.value;
        LazyMarker marker = LazyMarker.UNINITIALIZED;
        if (result2 != marker) {
            return result2;
        }
        synchronized (this.lock) {
            result = this.value;
            if (result == marker) {
                BaseFunction init = this.initializer;
                ArgumentChecks.checkNotNull(init);
                result = ((NoArgFunction) init).invoke();
                this.value = result;
                // The initializer is dropped after use so that it can be garbage collected.
                this.initializer = null;
            }
        }
        return result;
    }

    public String toString() {
        // Printing never triggers initialization.
        return this.value != LazyMarker.UNINITIALIZED ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }
}
