package com.alvero.controller;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A thread of the profiled application with the lock it waits for (request 101300), as deadlock
 * detection reads it.
 */
public final class ClassDescriptor {
  public final long id;
  @NotNull public final String name;
  /**
   * The lock the thread waits for, or null.
   */
  @Nullable public final String lockName;
  /**
   * Id of the thread holding that lock, -1 when there is none.
   */
  public final long parentId;
  /**
   * Thread.State ordinal.
   */
  public final int state;
  /**
   * The thread waits for a lock it holds itself.
   */
  public final boolean selfReferencing;
  @NotNull public final MemberDescriptor[] stackTrace;

  public ClassDescriptor(long id, @NotNull String name, @Nullable String lockName, long parentId, int state,
                         boolean selfReferencing, @NotNull MemberDescriptor[] stackTrace) {
    this.id = id;
    this.name = name;
    this.lockName = lockName;
    this.parentId = parentId;
    this.state = state;
    this.selfReferencing = selfReferencing;
    this.stackTrace = stackTrace;
  }
}
