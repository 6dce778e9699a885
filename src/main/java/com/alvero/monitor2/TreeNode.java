/*
 * A node in the monitor tree: a group of entries with its depth and grouping key, and time and
 * count totals that are either given or summed from the entries. toKeyString turns the key and
 * depth into a string whose prefix marks the key type.
 */
package com.alvero.monitor2;

import com.alvero.monitor2.MonitorEntry.MonitorEndpoint;
import com.alvero.heap.stats.ClassKey;
import com.alvero.snapshot2.CallFrame;
import com.alvero.util.Checks;
import com.alvero.util.UnexpectedTypeException;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TreeNode {
  public static final TreeNode[] EMPTY = new TreeNode[0];

  public final @NotNull ArrayList<MonitorEntry> entries;
  public final int depth;
  public final @NotNull Object key;
  final long time;
  final long myCount;

  /**
   * totals must hold exactly time then count. When null, the totals are sums over the entries, so
   * entries with times 40 and 60 and counts 2 and 3 give 100 and 5.
   */
  public TreeNode(final @NotNull ArrayList<MonitorEntry> entries, final int depth, final @NotNull Object key, final @Nullable long[] totals) {
    this.entries = entries;
    this.depth = depth;
    this.key = key;
    if (totals != null) {
      if (totals.length != 2) {
        Checks.fail();
      }
      time = totals[0];
      myCount = totals[1];
      return;
    }

    long time = 0;
    long count = 0;
    for (final MonitorEntry entry : this.entries) {
      time += entry.time;
      count += entry.myCount;
    }
    this.time = time;
    this.myCount = count;
  }

  public String toKeyString() {
    if (key instanceof MonitorEndpoint) {
      final MonitorEndpoint endpoint = (MonitorEndpoint)key;
      // Depth is part of the string, so the same key at two depths yields two distinct strings;
      // the role is written by its ordinal.
      return "t:" + endpoint.monitor.id + ";" + endpoint.role.ordinal() + ";" + depth;
    }
    else if (key instanceof CallFrame) {
      return "c:" + ((CallFrame)key).getIndex() + ";" + depth;
    }
    else if (key instanceof ClassKey) {
      return "n:" + ((ClassKey)key).getClassFile().getFullName() + ";" + depth;
    }
    else {
      // Any other key type, including the root's StringValue, ends here.
      throw new UnexpectedTypeException(key);
    }
  }
}
