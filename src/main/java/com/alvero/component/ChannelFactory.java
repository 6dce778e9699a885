/*
 * Builds an Icons object from the IconLoader its provider yields, resolving the loader on each
 * get(). ServiceModule.provideIcons constructs a new Icons every time, so any reuse comes from the
 * enclosing scope; a null result fails the not-null check.
 */
package com.alvero.component;

import com.alvero.ui.Icons;
import com.alvero.ui.icons.IconLoader;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ChannelFactory implements Factory<Icons> {
  private final Provider<IconLoader> loaderProvider;

  public ChannelFactory(Provider<IconLoader> loaderProvider) {
    this.loaderProvider = loaderProvider;
  }

  @Override
  public Icons get() {
    return provideChannel();
  }

  public Icons provideChannel() {
    return provideChannelFrom(loaderProvider.get());
  }

  public static ChannelFactory create(Provider<IconLoader> loaderProvider) {
    return new ChannelFactory(loaderProvider);
  }

  public static Icons provideChannelFrom(IconLoader instance) {
    return Preconditions.checkNotNullFromProvides(ServiceModule.provideIcons(instance));
  }
}
