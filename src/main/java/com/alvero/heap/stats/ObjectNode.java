/*
 * A bit set over every object id in a HeapSnapshot, with queries on the reachability of the marked
 * objects and a class index that is built lazily. The reachability checks walk the set bits and
 * look up each object's level in the snapshot. close hands the marker back to the snapshot, so
 * instances fit try-with-resources.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.BitMarker;
import com.alvero.snapshot2.BitMarkerIterator;

import org.jetbrains.annotations.NotNull;

public final class ObjectNode extends BitMarker implements AutoCloseable {

  private final HeapSnapshot memPart;
  /**
   * Volatile, so the unsynchronized first read in getClassNode sees an index that another thread
   * has fully built and published.
   */
  private volatile ClassTreeIndex classNode;

  public ObjectNode(final @NotNull String propName, final HeapSnapshot memPart) {
    super(propName, memPart.getObjectCount());
    this.memPart = memPart;
  }

  public final int getCount() {
    return countSet();
  }

  public final ObjectNode getParent() {
    return memPart.copyOf(this);
  }

  public HeapSnapshot getMemPart() {
    return memPart;
  }

  /**
   * True only for a non-empty set in which every object is UNREACHABLE or FINALIZER; an empty set
   * gives false.
   */
  public final boolean isUnreachableOnly() {
    if (isEmpty()) {
      return false;
    }
    for (final BitMarkerIterator iterator = iterator(); iterator.advance();) {
      final ReachabilityLevel rc = memPart.getReferenceKind(iterator.getMyValue());
      if (rc != ReachabilityLevel.UNREACHABLE && rc != ReachabilityLevel.FINALIZER) {
        return false;
      }
    }
    return true;
  }

  /**
   * Stricter than isUnreachableOnly, because a FINALIZER object also makes this false.
   */
  public final boolean isUnreachable() {
    if (isEmpty()) {
      return false;
    }
    for (final BitMarkerIterator iterator = iterator(); iterator.advance();) {
      if (memPart.getReferenceKind(iterator.getMyValue()) != ReachabilityLevel.UNREACHABLE) {
        return false;
      }
    }
    return true;
  }

  public boolean isRoot() {
    return this.equals(memPart.getStrongSet());
  }

  public @NotNull ClassTreeIndex getClassNode() {
    if (classNode != null) {
      return classNode;
    }
    else {
      // Double-checked locking: the second test stops two threads from both building the index.
      synchronized(this) {
        if (classNode != null) {
          return classNode;
        }
        // Uses an index the snapshot already holds for this set if there is one; otherwise it
        // builds one from the class keys of the marked objects.
        final ClassTreeIndex result = memPart.getTreeIndex(this);
        if (result != null) {
          classNode = result;
        } else {
          classNode = new ClassTreeIndex(memPart.getClassKeysOf(this));
        }
      }
      return classNode;
    }
  }

  @Override
  public void close() {
    memPart.releaseMarker(this);
  }
}
