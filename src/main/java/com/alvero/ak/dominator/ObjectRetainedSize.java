/*
 * Groups the marked members of an ObjectNode by the PathEntry frame of each index, and also
 * credits each member's raw retained size to the single owner that the snapshot's getDomainOf
 * gives for that frame.
 */
package com.alvero.ak.dominator;

import com.alvero.heap.stats.CacheableItem;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.PathEntry;
import com.alvero.util.Checks;

import org.jetbrains.annotations.NotNull;

public final class ObjectRetainedSize extends RetainedSizeCalculator<CacheableItem> {

  public ObjectRetainedSize(ObjectNode mem) {
    super(mem);
  }

  @NotNull
  public PathEntry objectAt(int i) {
    return memory.getFrame(i);
  }

  @NotNull
  protected CacheableItem[] referencesOf(@NotNull final CacheableItem obj, @NotNull final ObjectNode parent) {
    // Only a PathEntry can be looked up; any other item reaches Checks.fail.
    if (!(obj instanceof PathEntry)) {
      Checks.fail();
    }
    final CacheableItem owner = parent.getMemPart().getDomainOf((PathEntry) obj);
    return new CacheableItem[] {owner};
  }

  @Override
  @NotNull
  protected CacheableItem[] children(@NotNull CacheableItem obj, @NotNull ObjectNode parent) {
    return referencesOf(obj, parent);
  }

  @Override
  @NotNull
  public CacheableItem nodeAt(int i) {
    return objectAt(i);
  }

}
