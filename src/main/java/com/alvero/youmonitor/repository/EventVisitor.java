package com.alvero.youmonitor.repository;

import com.alvero.youmonitor.LogEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Walks a list of events as a tree, depth first: the events without a parent first, each followed
 * by its children, in list order. The walk links every event into its parent's children.
 */
public abstract class EventVisitor {
  @NotNull
  protected abstract Result visit(@NotNull LogEvent event);

  public final void walk(@NotNull List<? extends LogEvent> events) {
    for (LogEvent event : events) {
      event.clearChildren();
    }
    for (LogEvent event : events) {
      event.attachToParent();
    }
    for (LogEvent event : events) {
      if (event.parent == null && walk(event) == Result.BREAK) {
        return;
      }
    }
  }

  @NotNull
  private Result walk(@NotNull LogEvent event) {
    Result result = visit(event);
    if (result != Result.CONTINUE) {
      return result;
    }
    for (LogEvent child : event.getChildren().toArray(LogEvent.TYPE)) {
      if (walk(child) == Result.BREAK) {
        return Result.BREAK;
      }
    }
    return Result.CONTINUE;
  }
}
