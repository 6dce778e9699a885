/*
 * Forwards ChunkSink's buffered writes and its class lookups to one NativeHeapSnapshot.
 * ChunkSink's add methods fill a chunk per kind of data; when a chunk holds 4096 entries, or flush
 * is called, its write calls the matching set method here, which passes the arrays and count on to
 * the snapshot unchanged.
 */
package com.alvero.heap.convert;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.NativeHeapSnapshot;

import org.jetbrains.annotations.NotNull;

/**
 * The sink of one reader thread: it collects the thread's writes in its own chunks and hands them
 * to the snapshot in batches.
 */
final class SnapshotChunkSink extends ChunkSink {
  @NotNull
  private final NativeHeapSnapshot heap;

  SnapshotChunkSink(@NotNull NativeHeapSnapshot heap) {
    // The object count comes from the snapshot, so indices written through this sink fall in the
    // snapshot's range.
    super(heap.objectCount);
    this.heap = heap;
  }

  @Override
  public void markIndices(int[] indices, int indexCount) {
    heap.markIndices(indices, indexCount);
  }

  @Override
  public void setArrayLengths(int[] indices, int[] entries, int count) {
    heap.setArrayLengths(indices, entries, count);
  }

  @Override
  public void setGenerations(int[] indices, int[] entries, int count) {
    heap.setGenerations(indices, entries, count);
  }

  @Override
  public void setCrc32(int[] indices, int[] entries, int count) {
    heap.setCrc32(indices, entries, count);
  }

  @Override
  public void setOids(int[] indices, long[] entries, int count) {
    heap.setOids(indices, entries, count);
  }

  @Override
  public void setPrimitiveDataPositions(int[] indices, long[] entries, int count) {
    heap.setPrimitiveDataPositions(indices, entries, count);
  }

  @Override
  public void setRefs(int[] indices, int[] entries, int[] entries2, int count) {
    heap.setRefs(indices, entries, entries2, count);
  }

  @Override
  public void setShallowSizes(int[] indices, long[] entries, int count) {
    heap.setShallowSizes(indices, entries, count);
  }

  @Override
  public void setAllocators(int[] indices, int[] entries, int[] entries2, long[] entries3, int count) {
    heap.setAllocators(indices, entries, entries2, entries3, count);
  }

  /**
   * Unlike the chunked kinds, this write goes to the snapshot at once, so it is visible before any
   * flush.
   */
  @Override
  public void setClassId(int index, int classId) {
    heap.setClassId(index, classId);
  }

  @Override
  public ClassInfo getClassInfo(int classId) {
    return heap.getClassInfo(classId);
  }

  @Override
  public boolean isClassObject(int index) {
    return heap.isClassObject(index);
  }

  @Override
  public boolean isMarked(int index) {
    // Pending markUniform entries live in markLock until it fills; flushing first keeps isMarked
    // from missing a mark added moments ago.
    markLock.flush();
    return heap.isMarked(index);
  }
}
