/*
 * Holds two name sets, the columns chosen to be shown and the columns chosen for grouping, and
 * derives the grouped list as their intersection.
 */
package com.alvero.ak.alarms;

import java.util.ArrayList;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

final class ColumnSelection {
  private final HashSet<String> ownColumns = new HashSet<>();
  private final HashSet<String> groupColumns = new HashSet<>();
  /**
   * Built lazily and reset only by clear, which copyFrom also calls. addOwn and addGroup leave it
   * as it is.
   */
  private ArrayList<String> groupedCache;

  public ColumnSelection() { }

  public void copyFrom(ColumnSelection stack) {
    clear();
    ownColumns.addAll(stack.ownColumns);
    groupColumns.addAll(stack.groupColumns);
  }

  public void clear() {
    ownColumns.clear();
    groupColumns.clear();
    groupedCache = null;
  }

  public boolean containsOwn(@NotNull String columnName) {
    return ownColumns.contains(columnName);
  }

  public void addOwn(@NotNull String columnName) {
    ownColumns.add(columnName);
  }

  public boolean containsGroup(@NotNull String columnName) {
    return groupColumns.contains(columnName);
  }

  public void addGroup(@NotNull String name) {
    groupColumns.add(name);
  }

  public boolean hasGroupedColumns() {
    return !getGroupedColumns().isEmpty();
  }

  /**
   * A group name counts only if the own set also has it. For example, group {a, b} with own {b, c}
   * yields [b], in HashSet iteration order.
   */
  public ArrayList<String> getGroupedColumns() {
    if (groupedCache == null) {
      groupedCache = new ArrayList<>();
      for (String name: groupColumns) {
        if (ownColumns.contains(name)) {
          groupedCache.add(name);
        }
      }
    }
    return groupedCache;
  }
}
