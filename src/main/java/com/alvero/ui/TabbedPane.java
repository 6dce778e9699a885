package com.alvero.ui;

import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;

import java.awt.Component;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The views of one open snapshot, one tab each.
 */
public class TabbedPane extends TabContainer {
  public final @NotNull SessionComponent session;
  private final @NotNull SnapshotDatabase database;

  public TabbedPane(@NotNull SessionComponent session, @NotNull SnapshotDatabase database) {
    this.session = session;
    this.database = database;
    // The actions of the snapshot's views find it from the focused component.
    ContextUtil.putValue(this, DataKeys.TabbedKey, () -> this);
  }

  /**
   * A view opened from an action is shown at once.
   */
  @Override
  public void insertTab(@Nullable String title, @Nullable Icon icon, Component component, @Nullable String tip, int index) {
    super.insertTab(title, icon, component, tip, index);
    setSelectedIndex(index);
  }

  public final @NotNull SnapshotDatabase getDatabase() {
    return database;
  }
}
