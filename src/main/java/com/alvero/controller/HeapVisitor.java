package com.alvero.controller;

import org.jetbrains.annotations.NotNull;

/**
 * Listener of a ProfilerController: disconnected when its connection ends, statusChanged with the
 * old and the new agent status when the status changes.
 */
public interface HeapVisitor {
  void disconnected(@NotNull ProfilerController controller);
  void statusChanged(@NotNull ProfilerController controller, long oldStatus, long newStatus);
}
