package com.alvero.youmonitor;

import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.attributes.ErrorInfo;
import com.alvero.youmonitor.events.EventNode;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One event of a log: its type, time span, thread, attributes and place in the event tree. Times
 * are on the run's clock; an end of -1 means the event has not ended.
 */
public abstract class LogEvent implements EventNode {
  @NotNull
  public static final LogEvent[] TYPE = new LogEvent[0];

  @NotNull
  private final String type;
  private long startTime;
  private long endTime = -1;
  @NotNull
  protected final Attributes attributes = new Attributes();

  @Nullable
  public LogEvent parent;
  /**
   * The thread that logged the event.
   */
  public int causalThreadId = -1;
  @Nullable
  public String myLogId;
  /**
   * The log ended before the event did.
   */
  public boolean unfinished;
  public boolean running;
  public boolean hasRunningChild;
  @Nullable
  public ErrorInfo error;
  public boolean hasError;
  /**
   * The failure a test reported when it ended.
   */
  @Nullable
  public ErrorInfo failure;

  @NotNull
  private final ArrayList<LogEvent> children = new ArrayList<>();

  protected LogEvent(@NotNull String type, long startTime, @Nullable Attributes attributes) {
    this.type = type;
    this.startTime = startTime;
    if (attributes != null) {
      this.attributes.putAll(attributes);
    }
  }

  @NotNull
  public final String getType() {
    return type;
  }

  @NotNull
  public final Attributes getAttributes() {
    return attributes;
  }

  @NotNull
  public final String getLogId() {
    return myLogId != null ? myLogId : "";
  }

  @Override
  public final long getStartTime() {
    return startTime;
  }

  public final long getTime() {
    return startTime;
  }

  public final void setStart(long startTime) {
    this.startTime = startTime;
  }

  public final long getEndTime() {
    return endTime;
  }

  public final void setEndTime(long endTime) {
    this.endTime = endTime;
  }

  /**
   * Zero while the event has no end.
   */
  @Override
  public final long getDuration() {
    return endTime < startTime ? 0 : endTime - startTime;
  }

  /**
   * The event's end was logged.
   */
  public void finish(long endTime) {
    this.endTime = endTime;
    unfinished = false;
  }

  /**
   * Completes the event once its parent is known: an event without an end ends with its parent,
   * and one the log left open is still running.
   */
  public void finish() {
    LogEvent parent = this.parent;
    if (endTime < startTime && parent != null) {
      endTime = Math.max(startTime, parent.getEndTime());
    }
    running = unfinished;
  }

  /**
   * Attributes of an "m" line.
   */
  public void addAttributes(@NotNull Attributes attributes) {
    this.attributes.putAll(attributes);
  }

  /**
   * Attributes of the "e" line that ended the event.
   */
  public void addEndAttributes(@NotNull Attributes attributes) {
    this.attributes.putAll(attributes);
    ErrorInfo failure = attributes.getObject("failure");
    if (failure != null) {
      this.failure = failure;
    }
  }

  public void setError(@NotNull ErrorInfo error) {
    this.error = error;
  }

  /**
   * The name attribute, or the event type.
   */
  @NotNull
  public String getTitle() {
    return attributes.getStringOrDefault("name", type);
  }

  @NotNull
  public final List<LogEvent> getChildren() {
    return children;
  }

  public final void attachToParent() {
    if (parent != null) {
      parent.children.add(this);
    }
  }

  public final void detachFromParent() {
    if (parent != null) {
      parent.children.remove(this);
    }
  }

  public final void clearChildren() {
    children.clear();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "{" + getTitle() + "; log=" + myLogId + "; start=" + startTime + "; end=" + endTime + "}";
  }
}
