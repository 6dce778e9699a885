package com.alvero.component;

import org.jetbrains.annotations.NotNull;

/**
 * The exit handler of a session or monitor component. Before the process ends, pending settings
 * are saved and everything registered for disposal is disposed.
 */
public final class DefaultExitHandler implements ExitHandler {
  private final @NotNull AppComponent app;

  public DefaultExitHandler(final @NotNull SessionComponent session) {
    this(session.getParent());
  }

  public DefaultExitHandler(final @NotNull AppComponent app) {
    this.app = app;
  }

  @Override
  public void beforeExit() {
    SaveScheduler saveScheduler = app.getSaveScheduler();
    saveScheduler.stopBackgroundSaving();
    saveScheduler.saveAll();
    app.getDisposableRegistry().dispose();
  }
}
