/*
 * Immutable holder that passes an application Context and two Limiter instances around together;
 * ProviderFactory kind 0 fills it with Limiters built from 11 and 10.
 */
package app.di;

import android.content.Context;

import app.util.Limiter;

public final class ServiceHolder {
    public final Context appContext;
    public final Limiter cacheFactory;
    public final Limiter threadFactory;

    public ServiceHolder(Context appContext,
                         Limiter cacheFactory,
                         Limiter threadFactory) {
        this.appContext = appContext;
        this.cacheFactory = cacheFactory;
        this.threadFactory = threadFactory;
    }
}
