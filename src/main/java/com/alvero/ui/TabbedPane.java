package com.alvero.ui;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import org.jetbrains.annotations.NotNull;

/**
 * The views of one open snapshot, one tab each.
 */
public class TabbedPane extends TabContainer {
  public final @NotNull SessionComponent session;
  private final @NotNull SnapshotDatabase database;

  public TabbedPane(@NotNull SessionComponent session, @NotNull SnapshotDatabase database) {
    this.session = session;
    this.database = database;
  }

  public final @NotNull SnapshotDatabase getDatabase() {
    return database;
  }
}
