/*
 * Implements Provider with a kind switch. Kind 0 builds a new ServiceHolder on each call from the
 * held Context and two new Limiter instances. Any other kind returns the Context's package name.
 */
package app.di;

import android.content.Context;

import app.inject.ContextHolder;
import javax.inject.Provider;
import app.util.Limiter;

/**
 * Provides either a {@link ServiceHolder} (kind 0) or the application's package name.
 */
public final class ProviderFactory implements Provider {
  public final int kind;
  public final ContextHolder contextProvider;

  public ProviderFactory(ContextHolder contextProvider, int kind) {
    this.kind = kind;
    this.contextProvider = contextProvider;
  }

  @Override
  public final Object get() {
    // Every kind other than 0 takes the package-name branch, so kinds 1, 2 and -1 all behave
    // alike.
    switch (kind) {
      case 0: {
        Context context = (Context) contextProvider.instance;
        Limiter cacheFactory = new Limiter(11);
        Limiter threadFactory = new Limiter(10);
        return new ServiceHolder(context, cacheFactory, threadFactory);
      }

      default: {
        String packageName = ((Context) contextProvider.instance).getPackageName();
        // A null package name fails with the same message a generated @Provides method gives.
        if (packageName == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return packageName;
      }
    }
  }
}
