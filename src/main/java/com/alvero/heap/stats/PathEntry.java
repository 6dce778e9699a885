/*
 * Represents a file path as a cacheable item with a numeric id. The constructor splits the path at
 * its last slash or backslash into a file name and a parent path. Equality, hashing and ordering
 * use only the id, and against an AppDomain a PathEntry always sorts after. Path entries are never
 * excluded.
 */
package com.alvero.heap.stats;

import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PathEntry
  extends CacheableItem
{
  public static final PathEntry UNKNOWN = new PathEntry("UNKNOWN", -1L);
  public static final PathEntry[] EMPTY = new PathEntry[0];
  @NotNull
  private final String path;
  private final long id;
  @NotNull
  private final String fileName;
  @Nullable
  private final String parentPath;
  
  public PathEntry(@NotNull String path, long id)
  {
    this.path = path;
    
    // Replacing backslashes keeps the length, so the position applies to the original string. For
    // example, "C:\app\bin\x.dll" gives position 10 and file name "x.dll".
    int slashPos = this.path.replace('\\', '/').lastIndexOf('/');
    fileName = (slashPos != -1 ? this.path.substring(slashPos + 1) : this.path);
    

    slashPos = this.path.replace('\\', '/').lastIndexOf('/');
    // With no separator, the parent is null and the file name is the whole path. The parent keeps
    // the original separators, so the example above gives "C:\app\bin".
    parentPath = (slashPos != -1 ? this.path.substring(0, slashPos) : null);
    

    this.id = id;
  }
  
  @Override
  public boolean isExcluded()
  {
    return false;
  }
  
  public String getPath()
  {
    return path;
  }
  
  @NotNull
  public String getFileName()
  {
    return fileName;
  }
  
  @Nullable
  public String getParentPath()
  {
    return parentPath;
  }
  
  public long getId()
  {
    return id;
  }
  
  public final int compareById(@NotNull CacheableItem other)
  {
    // Mirrors AppDomain.compareDomainId, which puts every AppDomain before any PathEntry.
    if ((other instanceof AppDomain)) {
      return 1;
    }
    return MathUtil.compare(id, ((PathEntry)other).id);
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (!(o instanceof PathEntry)) {
      return false;
    }
    return id == ((PathEntry)o).id;
  }
  
  @Override
  public int hashCode()
  {
    return Long.hashCode(id);
  }
  

  @Override
  public int compareTo(@NotNull CacheableItem o)
  {
    return compareById(o);
  }
}
