package com.alvero.ui;

import com.alvero.snapshot2.ProfiledThread;

import org.jetbrains.annotations.NotNull;

/**
 * Text about a profiled thread shown after an object that belongs to it.
 */
public final class ThreadFormatter {
  private ThreadFormatter() {
  }

  /**
   * Appends the thread's group and its CPU time, each when known: " group main CPU 120 ms".
   */
  public static void appendDetails(@NotNull ProfiledThread thread, @NotNull TextOutput out) {
    String group = thread.getGroupName();
    if (!group.isEmpty()) {
      out.appendGap(Spacing.GAP_SMALL);
      out.append("group " + group, TextStyles.SECONDARY);
    }
    long cpuMs = thread.getCpuMs();
    if (cpuMs >= 0) {
      out.appendGap(Spacing.GAP_SMALL);
      out.append("CPU " + cpuMs + " ms", TextStyles.SECONDARY);
    }
  }
}
