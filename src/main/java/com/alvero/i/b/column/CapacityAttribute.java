package com.alvero.i.b.column;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;

import org.jetbrains.annotations.NotNull;

public class CapacityAttribute extends NamedAttribute
{
  private final int attIndex;

  public CapacityAttribute(@NotNull ClassInfo list)
  {
    super("capacity", list, "capacity");
    this.attIndex = list.indexOfInstanceField("att");
  }

  /**
   * The field name, label and lookup key are all "capacity".
   */
  public long readCapacity(@NotNull HeapSnapshot snapshot, int number) {
    return readLong(snapshot, number);
  }

  public boolean hasAttribute(@NotNull HeapSnapshot snapshot, int att)
  {
    // False when the "att" lookup failed or the reference is 0. The att parameter is the object
    // number, not a field index.
    return (this.attIndex != -1) && (snapshot.referenceAt(att, 1 + this.attIndex) != 0);
  }
}
