/*
 * Builds an IconLoader around the Notifier its provider supplies, with the Notifier acting as the
 * resource loader. Each get() resolves the Notifier and constructs a new IconLoader; caching is
 * left to the enclosing scope, and a null fails the not-null check.
 */
package com.alvero.component;

import com.alvero.app.Notifier;
import com.alvero.ui.icons.IconLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class LoaderFactory implements Factory<IconLoader> {
  private final Provider<Notifier> resourceLoaderProvider;

  public LoaderFactory(Provider<Notifier> resourceLoaderProvider) {
    this.resourceLoaderProvider = resourceLoaderProvider;
  }

  @Override
  public IconLoader get() {
    return provideLoader();
  }

  public IconLoader provideLoader() {
    return provideLoaderFrom(resourceLoaderProvider.get());
  }

  public static LoaderFactory create(Provider<Notifier> resourceLoaderProvider) {
    return new LoaderFactory(resourceLoaderProvider);
  }

  public static IconLoader provideLoaderFrom(Notifier instance) {
    return Preconditions.checkNotNullFromProvides(ServiceModule.provideLoader(instance));
  }
}
