/*
 * Base for items whose index comes from the snapshot's cacheables registry the first time it is
 * asked for; the index is then kept on the instance.
 */
package com.alvero.heap.stats;

import com.alvero.ak.dominator.RetainedNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class CacheableItem
  implements RetainedNode, Comparable<CacheableItem>
{
  @Nullable
  private Integer cachedIndex;
  
  @Override
  public int index(@NotNull HeapSnapshot snapshot)
  {
    if (cachedIndex != null) {
      return cachedIndex.intValue();
    }
    // Only the first call registers the item; later calls return the stored index without
    // consulting the registry.
    cachedIndex = Integer.valueOf(snapshot.cacheables.register(this));
    return cachedIndex.intValue();
  }
}
