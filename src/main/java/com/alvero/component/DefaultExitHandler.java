package com.alvero.component;

import org.jetbrains.annotations.NotNull;

/**
 * The session's exit handler. Before the process ends, pending settings are saved and everything
 * registered for disposal is disposed.
 */
public final class DefaultExitHandler implements ExitHandler {
  private final @NotNull SessionComponent session;

  public DefaultExitHandler(final @NotNull SessionComponent session) {
    this.session = session;
  }

  @Override
  public void beforeExit() {
    AppComponent app = session.getParent();
    SaveScheduler saveScheduler = app.getSaveScheduler();
    saveScheduler.stopBackgroundSaving();
    saveScheduler.saveAll();
    app.getSessionState().dispose();
  }
}
