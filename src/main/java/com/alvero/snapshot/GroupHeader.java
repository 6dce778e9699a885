package com.alvero.snapshot;

import org.jetbrains.annotations.NotNull;

/**
 * The row above the snapshot files of one profiling session.
 */
public final class GroupHeader implements SnapshotNode {
  public final long sessionId;
  @NotNull
  public final String label;

  public GroupHeader(long sessionId, @NotNull String label) {
    this.sessionId = sessionId;
    this.label = label;
  }
}
