package com.alvero.snapshot;

/**
 * A row of the snapshot list: a snapshot file or the header of a group of files.
 */
public interface SnapshotNode {
  SnapshotNode[] EMPTY = new SnapshotNode[0];
}
