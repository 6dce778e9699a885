/*
 * Shows a per-object long under the label "capacity" through the inherited readLong, and
 * separately reports whether the object's "att" reference field is set.
 */
package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public class CapacityAttribute extends NamedAttribute
{
  private final int attIndex;

  public CapacityAttribute(@NotNull ClassInfo classInfo)
  {
    super("capacity", classInfo, "capacity");
    // A failed lookup gives -1, which makes hasAttribute return false for every object.
    this.attIndex = classInfo.indexOfInstanceField("att");
  }

  public long readCapacity(@NotNull HeapSnapshot snapshot, int objectId) {
    return readLong(snapshot, objectId);
  }

  /**
   * The reference is read at 1 + field index, the same offset the other reference reads in this
   * package use.
   */
  public boolean hasAttribute(@NotNull HeapSnapshot snapshot, int objectId)
  {
    // False when the "att" lookup failed or the reference is 0.
    return (this.attIndex != -1) && (snapshot.referenceAt(objectId, 1 + this.attIndex) != 0);
  }
}
