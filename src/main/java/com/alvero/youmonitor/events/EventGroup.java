package com.alvero.youmonitor.events;

import org.jetbrains.annotations.NotNull;

/**
 * A node that stands for several events; its children are shown with the times they have within
 * the group.
 */
public interface EventGroup extends EventNode {
  long getChildStartTime(@NotNull EventNode child);

  long getChildDuration(@NotNull EventNode child);
}
