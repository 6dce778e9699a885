package com.alvero.ui;

import com.alvero.snapshot2.ProfiledThread;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How a profiled thread is named in the views: its name and id, with its icon and details where
 * there is room.
 */
public final class ThreadLabels {
  private ThreadLabels() {
  }

  /**
   * "main tid=1".
   */
  @NotNull
  public static String describe(@NotNull ProfiledThread thread) {
    return thread.getName() + " tid=" + thread.id;
  }

  public static void appendThread(@NotNull ProfiledThread thread, @NotNull TextOutput out, @Nullable Icon icon) {
    if (icon != null) {
      out.appendIcon(icon);
      out.appendGap(Spacing.GAP_SMALL);
    }
    out.appendText(thread.getName());
    out.appendGap(Spacing.GAP_SMALL);
    out.append("tid=" + thread.id, TextStyles.SECONDARY);
  }

  public static void describe(@NotNull ProfiledThread thread, @NotNull TextOutput out, @NotNull Icons icons) {
    appendThread(thread, out, thread.sampled ? icons.threadSampledIcon : icons.threadIcon);
    ThreadFormatter.appendDetails(thread, out);
  }
}
