/*
 * Holds one monitor record: the waiting and owning threads as role-tagged endpoints, plus the
 * class, frame, time and count. getEndpoint picks one of these as the grouping key for a tree
 * level, so entries with equal endpoints fall into one node.
 */
package com.alvero.monitor2;

import com.alvero.obfuscator.ClassRef;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.util.MathUtil;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.heap.stats.ClassKey;

import org.jetbrains.annotations.NotNull;

public final class MonitorEntry {
  final MonitorEndpoint waiter;
  private final MonitorEndpoint owner;
  private final ClassKey classRef;
  final CallFrame frame;
  final long time;
  final long myCount;

  /**
   * A null classRef leaves the CLASS grouping key null.
   */
  public MonitorEntry(final @NotNull ProfiledThread waiter, final @NotNull ProfiledThread owner, final ClassRef classRef, final CallFrame frame, final long time, final long myCount) {
    this.classRef = classRef == null ? null : ClassKey.forClass(classRef);
    this.frame = frame;
    this.time = time;
    this.myCount = myCount;
    // When a thread owns what it waits on, one WAITING endpoint serves as both waiter and owner,
    // which makes isSameEndpoint true; otherwise the waiter is BLOCKED and the owner is BLOCKER.
    if (waiter.equals(owner)) {
      this.waiter = new MonitorEndpoint(waiter, MonitorEndpoint.Role.WAITING);
      this.owner = this.waiter;

    }
    else {
      this.waiter = new MonitorEndpoint(waiter, MonitorEndpoint.Role.BLOCKED);
      this.owner = new MonitorEndpoint(owner, MonitorEndpoint.Role.BLOCKER);
    }
  }

  public boolean isSameEndpoint() {
    // Reference comparison works because the constructor shares one object only in the same-thread
    // case.
    return waiter == owner;
  }

  public Object getEndpoint(final Grouping level) {
    switch (level) {
      case WAITER: return waiter;
      case OWNER: return owner;
      case CLASS: return classRef;
    }
    // Thrown for any Grouping value that has no case above.
    throw new UnexpectedTypeException(level);
  }

  /**
   * Endpoints are equal only when both thread and role match, so one thread seen as BLOCKER and as
   * BLOCKED gives two separate keys; ordering compares the thread only.
   */
  public static final class MonitorEndpoint implements Comparable {
    @NotNull
    public final ProfiledThread monitor;
    @NotNull
    public final Role role;

    public static enum Role {
      BLOCKER,
      BLOCKED,
      WAITING
    }

    public MonitorEndpoint(final @NotNull ProfiledThread monitor, final @NotNull Role role) {
      this.monitor = monitor;
      this.role = role;
    }

    public int compareMonitor(final @NotNull MonitorEndpoint other)
    {
      return monitor.compareTo(other.monitor);
    }

    @Override
    public boolean equals(final Object obj) {
      if (this == obj) {
        return true;
      }
      if (!(obj instanceof MonitorEndpoint)) {
        return false;
      }
      final MonitorEndpoint monitorEndpoint = (MonitorEndpoint)obj;
      if (role != monitorEndpoint.role) return false;
      if (!monitor.equals(monitorEndpoint.monitor)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      return MathUtil.hash(monitor, role);
    }

    @Override
    public int compareTo(final @NotNull Object other) {
      // The cast is unchecked, so a non-endpoint argument raises ClassCastException.
      final MonitorEndpoint monitorEndpoint = (MonitorEndpoint)other;
      return compareMonitor(monitorEndpoint);
    }
  }
}
