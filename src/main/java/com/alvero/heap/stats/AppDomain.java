/*
 * Represents an application domain as a cacheable item identified by a numeric id, with a display
 * name and an application path that AppDomainPaths may fill in later. Equality, hashing and
 * ordering all use only the id. In a mixed ordering with PathEntry, domains come first. Domains
 * always report themselves as excluded.
 */
package com.alvero.heap.stats;

import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AppDomain
  extends CacheableItem
{
  /**
   * Shared placeholder for an unresolved domain, with id -1.
   */
  public static final AppDomain UNKNOWN = new AppDomain("UNKNOWN", -1L);
  @NotNull
  private final String myName;
  private final long domainId;
  @Nullable
  public String appPath;
  
  public AppDomain(@NotNull String name, long domainId)
  {
    myName = name;this.domainId = domainId;
  }
  
  @NotNull
  public String getName()
  {
    return myName;
  }
  
  @Override
  public boolean isExcluded()
  {
    return true;
  }
  
  public final int compareDomainId(@NotNull CacheableItem other)
  {
    // Any PathEntry compares as greater, and PathEntry.compareById returns 1 in the mirror case,
    // so the two orderings agree.
    if ((other instanceof PathEntry)) {
      return -1;
    }
    return MathUtil.compare(domainId, ((AppDomain)other).domainId);
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AppDomain)) {
      return false;
    }
    return domainId == ((AppDomain)o).domainId;
  }
  
  @Override
  public int hashCode()
  {
    return Long.hashCode(domainId);
  }
  
  @Override
  public int compareTo(@NotNull CacheableItem o)
  {
    return compareDomainId(o);
  }
}
