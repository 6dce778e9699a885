/*
 * A named pair of include and exclude string lists. Entries are added one at a time and read back
 * as arrays.
 */
package com.alvero.heap.stats;

import com.alvero.util.ArrayUtils;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class NameLists {
  private final String name;
  private final ArrayList<String> includes;
  private final ArrayList<String> excludes;

  /**
   * Both lists start empty. The add methods do not check for duplicates or null, so both are
   * stored as given.
   */
  public NameLists(@NotNull String name) {
    this.name = name;
    includes = new ArrayList<String>();
    excludes = new ArrayList<String>();
  }

  public void addInclude(String include) {
    includes.add(include);
  }

  public void addExclude(String exclude) {
    excludes.add(exclude);
  }

  /**
   * A new array is built from the list on every call.
   */
  public String[] getIncludes() {
    return ArrayUtils.toStringArray(includes);
  }

  public String[] getExcludes() {
    return ArrayUtils.toStringArray(excludes);
  }

  public String getName() {
    return name;
  }
}
