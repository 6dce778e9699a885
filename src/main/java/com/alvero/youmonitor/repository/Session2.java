/*
 * Builds one monitoring session out of the log files added to it. A single call to load parses
 * every log and merges the events of all logs into one parent tree. It then reduces the events to
 * those reachable from top-level events, works out the session time span, the error and running
 * flags and the overall status, and builds the summary tree. Last, it turns each log's telemetry
 * into per-log details and per-machine aggregates. The getters read what load filled in, and
 * getTree fails if load has not yet finished.
 */
package com.alvero.youmonitor.repository;

import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.Logger2;
import com.alvero.util.MathUtil;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.TestTreeUtils;
import com.alvero.youmonitor.abort.AbortEvent;
import com.alvero.youmonitor.error.ErrorEvent;
import com.alvero.youmonitor.timeout.TimeoutEvent;
import com.alvero.youmonitor.cancel.CancelEvent;
import com.alvero.youmonitor.events.AliasEvent;
import com.alvero.youmonitor.model.ProcessEvent;
import com.alvero.youmonitor.events.RootEvent;
import com.alvero.youmonitor.model.RunEvent;
import com.alvero.youmonitor.model.SystemInfo;
import com.alvero.youmonitor.model.ThreadEvent;
import com.alvero.youmonitor.telemetry.LogDetails;
import com.alvero.youmonitor.telemetry.LogStats;
import com.alvero.youmonitor.telemetry.Telemetry;
import com.alvero.youmonitor.drop.DropEvent;
import com.alvero.youmonitor.parsing.LogParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
public class Session2 {
  @NotNull
  private LoadState state = LoadState.NOT_LOADED;
  @NotNull
  private final String id;
  @NotNull
  private final ArrayList<LogFile> logs = new ArrayList<>();
  /**
   * Both times use -1 for "not set yet"; load widens them to the earliest start and latest end
   * over all remaining events.
   */
  private long startTime = -1;
  private long endTime = -1;

  @NotNull
  private final ArrayList<LogEvent> events = new ArrayList<>();
  @NotNull
  private final HashMap<String, RunEvent> processes = new HashMap<>();
  @NotNull
  private final HashMap<String, SystemInfo> machines = new HashMap<>();
  @NotNull
  private final HashMap<String, LogDetails> logDetails = new HashMap<>();
  @NotNull
  private final HashMap<String, LogDetails> aggregates = new HashMap<>();
  @NotNull
  private Status status = Status.UNKNOWN;

  @Nullable
  private TestSummary tree;
  @Nullable
  private RootEvent rootEvent;
  /**
   * The index is 1-based; setIndex rejects zero and negatives, and getName uses it as a fallback
   * label.
   */
  private int index = 1;
  private long byteCount;

  public Session2(@NotNull final String id) {
    this.id = id;
  }

  public final @NotNull String getId() {
    return id;
  }

  public long getByteCount() {
    return byteCount;
  }

  public @NotNull ArrayList<? extends LogFile> getLogs() {
    return logs;
  }

  public void addLog(@NotNull final LogFile log) {
    logs.add(log);
  }

  public @NotNull LoadState getLoadState() {
    return state;
  }

  public final @NotNull Status getStatus() {
    return status;
  }

  public void setStatus(@NotNull final Status status) {
    this.status = status;
  }

  public final long getStartTime() {
    return startTime;
  }

  public void setStartTime(final long startTime) {
    this.startTime = startTime;
  }

  public final long getEndTime() {
    return endTime;
  }

  /**
   * Clamped at zero, so an unset span (-1 to -1) or an end before the start, such as start 100 and
   * end 40, gives 0.
   */
  public final long getDuration() {
    return Math.max(0, getEndTime() - getStartTime());
  }

  public final long toRelativeTime(final long time) {
    return time - getStartTime();
  }

  /**
   * The tree is assigned only near the end of load, so calling this earlier fails.
   */
  public @NotNull TestSummary getTree() {
    if (tree == null) Assertions.fail();
    return tree;
  }

  public final @NotNull ArrayList<? extends LogEvent> getEvents() {
    return this.events;
  }

  final void addEvents(@NotNull final List<? extends LogEvent> events) {
    this.events.addAll(events);
  }

  public final int getIndex() {
    return index;
  }

  public final void setIndex(final int index) {
    if (index <= 0) Assertions.fail();
    this.index = index;
  }

  public final @Nullable RunEvent getProcess(@NotNull final String logId) {
    return processes.get(logId);
  }

  public final @NotNull Collection<? extends RunEvent> getProcesses() {
    return processes.values();
  }

  public final @Nullable RootEvent getRootEvent() {
    return rootEvent;
  }

  public final void setRootEvent(@Nullable final RootEvent rootEvent) {
    this.rootEvent = rootEvent;
  }

  /**
   * Falls back to "#" plus the index when there is no root event or its name is null or empty; for
   * example, index 3 gives "#3".
   */
  public final @NotNull String getName() {
    final RootEvent rootEvent = getRootEvent();
    final String name = rootEvent != null ? rootEvent.getName() : null;
    if (name == null || name.isEmpty()) return "#" + getIndex();
    return name;
  }

  public final @Nullable SystemInfo getMachine(@NotNull final String machineId) {
    return machines.get(machineId);
  }

  public final @NotNull Collection<? extends SystemInfo> getMachines() {
    return machines.values();
  }

  public final int getPid(@NotNull final String logId) {
    final RunEvent entry = getProcess(logId);
    return entry != null ? entry.getPid() : -1;
  }

  /**
   * A thread id of -1 means no thread and yields null; thread 1 is named "Main" whenever the
   * owning process has no name for it.
   */
  public final @Nullable String getThreadName(@NotNull final String logId, final int threadId) {
    if (threadId == -1) return null; // no thread
    String threadName = null;
    final RunEvent process = getProcess(logId);
    if (process != null) {
      threadName = process.getThreadName(threadId);
    }
    if (threadName == null && threadId == 1) {
      threadName = "Main";
    }
    return threadName;
  }

  /**
   * @return the log details of the event. May be absent for some type of event
   */
  public @Nullable LogDetails getDetails(@NotNull final LogEvent event) {
    // Process events never have details. Other events are looked up by log id, and an entry exists
    // only when load got non-null details from that log's telemetry.
    if (event instanceof ProcessEvent) return null;
    return logDetails.get(event.getLogId());
  }

  public final @NotNull Collection<? extends LogDetails> getAggregates() {
    return aggregates.values();
  }

  public final @Nullable LogDetails getAggregate(@NotNull final String machineId) {
    return aggregates.get(machineId);
  }

  public final @Nullable LogStats getAggregateStats(@NotNull final String machineId) {
    final LogDetails details = getAggregate(machineId);
    return details != null ? details.getStats() : null;
  }

  /**
   * Returns a new list. The comparator negates MathUtil.compare on durations, so the sort reverses
   * that method's order.
   */
  public final <K extends LogEvent> @NotNull ArrayList<K> getEventsOf(@NotNull final Class<K> type) {
    final ArrayList<K> result = new ArrayList<>();
    for (final LogEvent event : getEvents()) {
      if (type.isInstance(event)) result.add(type.cast(event));
    }
    result.sort((e1, e2) -> -MathUtil.compare(e1.getDuration(), e2.getDuration()));
    return result;
  }

  /**
   * Unlike getEventsOf, this builds no list and keeps the stored event order.
   */
  public final <K extends LogEvent> void forEachEvent(@NotNull final Class<K> type, @NotNull final Consumer<? super K> action) {
    for (final LogEvent event : getEvents()) {
      if (type.isInstance(event)) action.accept(type.cast(event));
    }
  }

  public final void load() {
    // Only the first call does any work; any later call returns at once.
    if (state != LoadState.NOT_LOADED) return;

    // At least one log must have been added.
    if (logs.size() == 0) Assertions.fail();

    // These maps live only for this load: telemetry by log id, event-to-target-id tags, and events
    // indexed by id across all logs.
    final HashMap<String, Telemetry> telemetryMap = new HashMap<>();
    final HashMap<LogEvent, String> links = new HashMap<>();
    final HashMap<String, LogEvent> byId = new HashMap<>();
    for (final LogFile log : logs) {
      final LogParser parser = new LogParser(log);
      // A version mismatch is logged as a warning and any other failure as an error; both skip the
      // log, so byteCount counts only logs that parsed.
      try {
        parser.parse();
        byteCount += parser.getByteCount();
      } catch (LogVersionException incompatible) {
        Logger2.Log.warn("skipping incompatible log; id=" + log.getId() + "; message=" + incompatible.getMessage());
        continue; // skip processing stage
      } catch (Throwable e) {
        Logger2.Log.error("Cannot read log; id=" + log.getId(), e);
        continue; // skip processing stage
      }

      final RunEvent root = parser.getRun();
      // Without a run event a log adds no process, machine, telemetry or events.
      if (root == null) {
        Logger2.Log.warn("skipping log without the root event; id=" + log.getId());
        continue;
      }

      final SystemInfo machine = root.systemInfo;
      // The first SystemInfo seen for a machine id is kept; processes are keyed by log id.
      machines.putIfAbsent(machine.machineId, machine);
      processes.put(log.getId(), root);

      final Telemetry telemetry = parser.getTelemetry();
      telemetryMap.put(log.getId(), telemetry);

      for (final LogEvent event: parser.getEvents()) {
        // The parser's owner is used only when no parent is set yet. Alias events stay out of the
        // list, but they can still be parents until they are skipped below.
        if (event.parent == null) {
          event.parent = parser.getOwner(event);
        }
        if (!(event instanceof AliasEvent)) {
          this.events.add(event);
        }
      }
      this.events.add(root);
      parser.forEachIdEvent(byId::put);
      parser.forEachEventTag(links::put);
    }

    // Tag links are resolved after every log is read, so a tag can point at an event from another
    // log; an id that is not found leaves the parent unchanged.
    for (final Map.Entry<LogEvent, String> link : links.entrySet()) {
      final LogEvent parent = byId.get(link.getValue());
      if (parent != null) {
        link.getKey().parent = parent;
      }
    }

    // shift alias based references, find links Thread:Process
    final ArrayList<ThreadEvent> mainThreads = new ArrayList<>();
    // Walks past chains of alias parents to the nearest non-alias ancestor, or to null.
    for (final LogEvent event : events) {
      while (event.parent instanceof AliasEvent) {
        event.parent = event.parent.parent;
      }
      // Collects every ThreadEvent; the later ProcessEvent check shows that process events are
      // among them.
      if (event instanceof ThreadEvent) {
        mainThreads.add((ThreadEvent)event);
      }
    }

    // cleanup main threads
    final HashMap<LogEvent, LogEvent> changes = new HashMap<>();
      // When a thread's parent process has the same pid, the thread takes over that process's time
      // span and parent, and the process is recorded for replacement. Process events themselves
      // get thread id -1, so getThreadName returns null for them.
      for (final ThreadEvent main : mainThreads) {
      if (main.parent instanceof ProcessEvent) {
        final ProcessEvent process = (ProcessEvent)main.parent;
        if (main.pid == process.pid) {
          main.setStart(process.getStartTime());
          main.setEndTime(process.getEndTime());
          main.parent = process.parent;
          changes.put(process, main);
        }
      }
      if (main instanceof ProcessEvent) {
        main.threadId = -1;
      }
    }
    // Other children of a replaced process are moved under the thread that took its place; every
    // map value is a ThreadEvent, so the cast holds.
    for (final LogEvent event : events) {
      final LogEvent parent = event.parent;
      if (!(parent instanceof ProcessEvent)) continue;
      final ThreadEvent thread = (ThreadEvent)changes.get(parent);
      if (thread != null) {
        event.parent = thread;
      }
    }
    events.removeAll(changes.keySet());

    // compute global session time
    for (final LogEvent event : events) {
      // Only events that have a parent are finished. For example, spans 100–250 and 80–200 give a
      // session start of 80 and an end of 250.
      if (event.parent != null) {
        event.finish();
      }
      final long start = event.getStartTime();
      setStartTime(startTime != -1 ? Math.min(startTime, start) : start);
      final long end = event.getEndTime();
      endTime = endTime != -1 ? Math.max(endTime, end) : end;
    }

    // Throws if no event is top-level or if the walk reaches any event twice.
    validateTree(events);
    TestTreeUtils.sortByVisit(events);

    // Gathers every event reachable through children from a top-level event. The size difference
    // counts the unreachable events, which are dropped; if nothing was dropped, the list is kept
    // as it was.
    final ArrayList<LogEvent> usedEvents = new ArrayList<>();
    for (final LogEvent event : events) {
      if (event.parent == null) {
        collectEvents(event, usedEvents);
      }
    }
    final int toRemove = events.size() - usedEvents.size();
    if (toRemove > 0) {
      Logger2.Log.info("Cleanup: removed " + toRemove + " events");
      events.clear();
      events.addAll(usedEvents);
      TestTreeUtils.sortByVisit(events);
    }

    // update parent error status
    RootEvent rootEvent = null;
    // The first RootEvent in this order becomes the session root. Each event marks only its direct
    // parent, so a mark reaches higher ancestors only if the child comes before its parent in the
    // list. A parent with a running child loses its own running flag and gets hasRunningChild
    // instead.
    for (final LogEvent event : events) {
      if (rootEvent == null && event instanceof RootEvent) {
        rootEvent = (RootEvent)event;
      }
      final LogEvent parent = event.parent;
      if ((event.error != null || event.hasError) && parent != null) {
        parent.hasError = true;
      }
      if ((event.running || event.hasRunningChild) && parent != null) {
        parent.running = false;
        parent.hasRunningChild = true;
      }
    }

    setRootEvent(rootEvent);

    // calculate aggregate
    computeStatus();

    state = LoadState.LOADED;

    // compute details
    this.tree = new TestSummary(this);

    // aggregate details
    final HashMap<String, ArrayList<LogDetails>> aggMap = new HashMap<>();
    // Each log's telemetry is converted relative to the session start, using its machine's CPU
    // count, or 1 if the machine is unknown. Logs whose details come back null are left out of
    // both maps.
    for (final Map.Entry<String, Telemetry> entry : telemetryMap.entrySet()) {
      String logId = entry.getKey();
      final RunEvent process = getProcess(logId);
      // Telemetry and processes are stored together for the same log id, so a process is expected
      // here.
      if (process == null) Assertions.fail();
      final String machineId = process.systemInfo.machineId;
      final SystemInfo machine = getMachine(machineId);
      final int cpuCount = machine != null ? machine.getCpuCount() : 1;
      final Telemetry telemetry = entry.getValue();
      final LogDetails details = LogDetails.create(telemetry, getStartTime(), cpuCount);
      if (details == null) continue;

      logDetails.put(logId, details);

      final ArrayList<LogDetails> list = aggMap.computeIfAbsent(machineId, $ -> new ArrayList<>());
      list.add(details);
    }

    // calculate aggregates
    for (Map.Entry<String, ArrayList<LogDetails>> entry : aggMap.entrySet()) {
      final String machineId = entry.getKey();
      final SystemInfo machine = getMachine(machineId);
      final int cpuCount = machine != null ? machine.getCpuCount() : 1;
      final LogDetails aggregate = LogDetails.aggregate(entry.getValue(), getStartTime(), getEndTime(), cpuCount);
      aggregates.put(machineId, aggregate);
    }
  }

  /**
   * Walks the events. When a RootEvent is reached, its status is recorded and the visitor returns
   * BREAK. Abort, error, timeout, cancel and drop events that carry an error set the fallback to
   * FAILED, and their children are skipped. A non-null root status wins; otherwise the fallback
   * applies, which stays SUCCESS when no such error was found.
   */
  final void computeStatus() {
    final Holder<Status> rootStatus = new Holder<>();
    final Holder<Status> first = new Holder<>(Status.SUCCESS);
    new EventVisitor() {
      @Override
      protected @NotNull Result visit(@NotNull final LogEvent event) {
        if (event instanceof RootEvent) {
          rootStatus.set(((RootEvent)event).getStatus());
          return Result.BREAK;
        } else if ((event instanceof AbortEvent) || (event instanceof ErrorEvent) ||
            (event instanceof TimeoutEvent) || (event instanceof CancelEvent) ||
            (event instanceof DropEvent)) {
          if (event.error != null) {
            first.set(Status.FAILED);
          }
          return Result.NEXT_SIBLING;
        }
        return Result.CONTINUE;
      }
    }.walk(events);
    status = rootStatus.get() != null ? rootStatus.get() : first.requireValue();
  }

  /**
   * An empty list passes. Otherwise at least one event must have a null parent, and the walk
   * throws as soon as any event is visited a second time.
   */
  private static void validateTree(@NotNull final ArrayList<LogEvent> events) {
    if (events.isEmpty()) return;

    boolean hasTop = false;
    for (final LogEvent event : events) {
      if (event.parent == null) {
        hasTop = true;
        break;
      }
    }
    if (!hasTop) throw new RuntimeException("no top event");

    final HashSet<LogEvent> set = new HashSet<>();
    new EventVisitor() {
      @Override
      protected @NotNull Result visit(@NotNull final LogEvent event) {
        if (!set.contains(event)) {
          set.add(event);
        } else {
          throw new RuntimeException("cycle with " + event);
        }
        return Result.CONTINUE;
      }
    }.walk(events);
  }

  /**
   * Children are copied to an array before the children are cleared, since clearing would empty
   * the collection being walked. Events are added in post-order, children before their parent,
   * with one recursion level per tree level.
   */
  private void collectEvents(@NotNull final LogEvent top, @NotNull final ArrayList<LogEvent> out) {
    final LogEvent[] children = top.getChildren().toArray(LogEvent.TYPE);
    top.detachFromParent();
    top.clearChildren();

    for (final LogEvent event: children) {
      collectEvents(event, out);
    }
    out.add(top);
  }

}
