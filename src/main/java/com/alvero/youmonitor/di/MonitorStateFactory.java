/*
 * Produces an IconSet from an IconLoader and an Icons instance, both resolved from providers on
 * each get, and constructs it directly; create mirrors the constructor.
 */
package com.alvero.youmonitor.di;

import com.alvero.ui.Icons;
import com.alvero.ui.icons.IconLoader;
import com.alvero.youmonitor.events.IconSet;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Resolves its providers on every call and builds a new instance. Sharing comes only from the
 * monitor component's scope.
 */
public final class MonitorStateFactory implements Factory<IconSet> {
  private final Provider<IconLoader> iconLoaderProvider;
  private final Provider<Icons> iconsProvider;

  public MonitorStateFactory(Provider<IconLoader> iconLoaderProvider, Provider<Icons> iconsProvider) {
    this.iconLoaderProvider = iconLoaderProvider;
    this.iconsProvider = iconsProvider;
  }

  @Override
  public IconSet get() {
    return provideMonitorState();
  }

  public IconSet provideMonitorState() {
    // Arguments are evaluated left to right, so the loader is resolved before the icons, and a
    // failure in the loader provider means the icons are never asked.
    return provideMonitorStateFrom(iconLoaderProvider.get(), iconsProvider.get());
  }

  public static MonitorStateFactory create(Provider<IconLoader> iconLoaderProvider, Provider<Icons> iconsProvider) {
    return new MonitorStateFactory(iconLoaderProvider, iconsProvider);
  }

  public static IconSet provideMonitorStateFrom(IconLoader iconLoader, Icons icons) {
    // A new object is never null, so this check always passes; a failure here can only come from
    // the IconSet constructor.
    return Preconditions.checkNotNullFromProvides(new IconSet(iconLoader, icons));
  }
}
