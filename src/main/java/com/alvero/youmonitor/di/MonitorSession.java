package com.alvero.youmonitor.di;

import com.alvero.ui.config.ConfigHolder;
import com.alvero.util.Logger2.Log;

import java.awt.EventQueue;

import org.jetbrains.annotations.NotNull;

/**
 * Starts a monitor component as SessionManager starts a session: the UI scale is set up; then the
 * area's window is shown and becomes the running UI that its actions read from ConfigHolder.
 */
public final class MonitorSession {
  private final @NotNull MonitorComponent component;

  public MonitorSession(final @NotNull MonitorComponent component) {
    this.component = component;
  }

  public void start() {
    component.getParent().getUiScale().init();
    Log.info("Monitor session started; mode=" + component.getParent().getMode());
    EventQueue.invokeLater(() -> {
      ConfigHolder.instance = component.getEventDispatcher();
      component.getEventDispatcher().getFrame().setVisible(true);
    });
  }
}
