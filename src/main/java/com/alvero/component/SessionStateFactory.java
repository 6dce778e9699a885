/*
 * Supplies a new DisposableRegistry on each get() through ServiceModule.provideSessionState.
 * Having no dependencies, the factory itself is one shared instance, created lazily when create()
 * first loads the holder class.
 */
package com.alvero.component;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SessionStateFactory implements Factory<DisposableRegistry> {
  @Override
  public DisposableRegistry get() {
    return provideSessionState();
  }

  public DisposableRegistry provideSessionState() {
    return provideSessionStateFrom();
  }

  public static SessionStateFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static DisposableRegistry provideSessionStateFrom() {
    return Preconditions.checkNotNullFromProvides(ServiceModule.provideSessionState());
  }

  private static final class InstanceHolder {
    private static final SessionStateFactory INSTANCE = new SessionStateFactory();
  }
}
