package com.alvero.component;

import com.alvero.util.Logger2.Log;

import org.jetbrains.annotations.NotNull;

/**
 * Starts a session that runs without AppLauncher, as the headless commands do: the UI scale is
 * set up, nothing else.
 */
public final class SessionManager {
  private final @NotNull SessionComponent session;

  public SessionManager(final @NotNull SessionComponent session) {
    this.session = session;
  }

  public void start() {
    session.getParent().getUiScale().init();
    Log.info("Session started; mode=" + session.getParent().getMode());
  }
}
