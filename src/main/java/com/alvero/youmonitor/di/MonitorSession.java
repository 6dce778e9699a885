package com.alvero.youmonitor.di;

import com.alvero.util.Logger2.Log;

import org.jetbrains.annotations.NotNull;

/**
 * Starts a monitor component as SessionManager starts a session: the UI scale is set up.
 */
public final class MonitorSession {
  private final @NotNull MonitorComponent component;

  public MonitorSession(final @NotNull MonitorComponent component) {
    this.component = component;
  }

  public void start() {
    component.getParent().getLicenseRegistry().init();
    Log.info("Monitor session started; mode=" + component.getParent().getMode());
  }
}
