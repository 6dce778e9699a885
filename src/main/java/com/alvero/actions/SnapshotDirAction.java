/*
 * Opens the snapshot directory that AppDirs reports and shows its path as the action's
 * description.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.component.SessionComponent;
import com.alvero.ui.AppDirs;
import com.alvero.ui.FileOpener;

import org.jetbrains.annotations.NotNull;

/**
 * Opens the folder that captured snapshots are written to.
 */
public final class SnapshotDirAction extends ToolbarAction {
  public SnapshotDirAction(@NotNull SessionComponent session) {
    setText2("Open Snapshot Directory");
    // The path is read once here, while perform asks AppDirs again on every run.
    setDescription(AppDirs.getSnapshotDir().getPath());
  }

  @Override
  public void perform(@NotNull DataContext context) {
    FileOpener.open(AppDirs.getSnapshotDir());
  }
}
