/*
 * Reads telemetry rows incrementally: each readDelta call returns a cursor starting at the row
 * count recorded by the previous call, and sets the flag when the database generation changed so
 * the caller rereads from row 0.
 */
package com.alvero.ak.telemetry;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotIterator;
import com.alvero.util.BoolFlag;

import org.jetbrains.annotations.NotNull;

public final class DeltaReader {
  @NotNull
  private final SnapshotDatabase myDb;
  private int lastGeneration;
  private int lastRowCount;

  public DeltaReader(@NotNull final SnapshotDatabase db) {
    this.myDb = db;
    lastGeneration = db.getGeneration();
  }

  public SnapshotIterator readDelta(@NotNull final BoolFlag resetFlag) {
    final int generation = myDb.getGeneration();
    // A stored generation of -1 is never reported as a reset, even though the generation differs.
    resetFlag.set(lastGeneration != generation && lastGeneration != -1);
    // after a reset, read from the beginning again
    final int start = resetFlag.get() ? 0 : lastRowCount;
    lastGeneration = generation;
    // The count is taken after the cursor start is chosen, so the next call begins where this
    // one's data ended.
    lastRowCount = myDb.getRowCount(13);
    return myDb.telemetryCursor(start);
  }
}
