package com.alvero.controller;

import org.jetbrains.annotations.NotNull;

/**
 * A snapshot file on the profiled application's host (request 105601).
 */
public final class TransferableSnapshot {
  public static final TransferableSnapshot[] EMPTY = new TransferableSnapshot[0];

  /**
   * The path on the remote host.
   */
  @NotNull public final String name;
  /**
   * The index in the snapshot file name, as SnapshotFiles numbers them.
   */
  public final int index;
  /**
   * Creation time, ms since the epoch.
   */
  public final long time;
  /**
   * File size in bytes.
   */
  public final long size;

  public TransferableSnapshot(@NotNull String name, int index, long time, long size) {
    this.name = name;
    this.index = index;
    this.time = time;
    this.size = size;
  }
}
