/*
 * Reads one log file through the nested EventCollector, a LogReader subclass, and turns each
 * decoded record into model events, telemetry samples and definitions, or updates to the run.
 * Every record after the run record has its raw time rebased onto the run's start time. Per-thread
 * stacks of open events give new events their parent: "s" records push, "e" records finish an
 * event and pop its starting thread's stack, and "m" records add attributes. Resolved ids and
 * cause ids are kept in maps that forEachIdEvent and forEachEventTag expose. After reading,
 * parse() closes whatever is still open at the latest time seen and sets the run's end time, so
 * the getters reflect a run only after parse() has completed.
 */
package com.alvero.youmonitor.parsing;

import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.util.Assertions;
import com.alvero.util.InvalidDataException;
import com.alvero.util.StringUtils;
import com.alvero.util.io.CountingInputStream;
import com.alvero.util.Logger2.Log;
import com.alvero.youmonitor.EventParserType;
import com.alvero.youmonitor.LogEvent;
import com.alvero.youmonitor.attributes.Attributes;
import com.alvero.youmonitor.attributes.ErrorInfo;
import com.alvero.youmonitor.attributes.StackTrace;
import com.alvero.youmonitor.attributes.CommandLine;
import com.alvero.youmonitor.model.UntypedEvent;
import com.alvero.youmonitor.repository.LogFile;
import com.alvero.youmonitor.repository.LogVersionException;
import com.alvero.youmonitor.repository.LogFormatException;
import com.alvero.youmonitor.model.JavaInfo;
import com.alvero.youmonitor.model.ProcessInfo;
import com.alvero.youmonitor.model.ProcessEvent;
import com.alvero.youmonitor.model.RunEvent;
import com.alvero.youmonitor.model.SystemInfo;
import com.alvero.youmonitor.model.ThreadEvent;
import com.alvero.youmonitor.telemetry.Telemetry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.function.BiConsumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LogParser {
  private final @NotNull LogFile logFile;
  private @Nullable RunEvent run;
  /**
   * Keyed by causal thread id, each stack holds the events opened by "s" records on that thread
   * and not yet ended; its top becomes the parent of the next event on that thread.
   */
  private final @NotNull IntKeyedMap<Stack<IndexIterator>> openStacks = new IntKeyedMap<>();
  /**
   * Keyed by resolved id, so "e" and "m" records can find their start record even when it is not
   * on top of a stack; a later record with the same id replaces the earlier entry.
   */
  private final @NotNull HashMap<String, IndexIterator> idToEntry = new HashMap<>();
  private final @NotNull HashMap<LogEvent, String> eventToTag = new HashMap<>();

  /**
   * Both stay -1 until the run record sets them; every later time is computed from this pair.
   */
  private long runStartTime = -1;
  private long runRawTime = -1;
  /**
   * Greatest rebased time seen so far; parse() uses it as the end time of the run and of any event
   * left open.
   */
  private long lastTime = Long.MIN_VALUE;

  /**
   * Thread starts are kept by the started thread's id so getOwner can walk from an event's thread
   * to the event that spawned it.
   */
  private final @NotNull IntKeyedMap<ThreadEvent> threads = new IntKeyedMap<>();
  /**
   * Holds only processes still running; processExit removes the entry for its pid.
   */
  private final @NotNull IntKeyedMap<ProcessEvent> processes = new IntKeyedMap<>();

  private final @NotNull Telemetry telemetry = new Telemetry();

  private final @NotNull ArrayList<LogEvent> events = new ArrayList<>();

  /**
   * Set only after a successful parse(); stays 0 otherwise.
   */
  private long byteCount;

  public LogParser(@NotNull LogFile logFile) {
    this.logFile = logFile;
  }

  /**
   * after parse() it contains telemetry of the run
   */
  @NotNull
  public Telemetry getTelemetry() {
    return telemetry;
  }

  /**
   * after parse() it contains events from the run
   */
  @NotNull
  public ArrayList<? extends LogEvent> getEvents() {
    // Returns the internal list itself, so the caller sees and shares this parser's list.
    return events;
  }

  public void forEachIdEvent(@NotNull BiConsumer<String, LogEvent> callback) {
    for (Map.Entry<String, IndexIterator> entry : idToEntry.entrySet()) {
      // Order follows the HashMap, not the order of records in the log.
      callback.accept(entry.getKey(), entry.getValue().event);
    }
  }

  public void forEachEventTag(@NotNull BiConsumer<LogEvent, String> callback) {
    for (Map.Entry<LogEvent, String> entry : eventToTag.entrySet()) {
      callback.accept(entry.getKey(), entry.getValue());
    }
  }

  @Nullable
  public RunEvent getRun() {
    return run;
  }

  private static final class IndexIterator {
    private final @NotNull LogEvent event;
    private final @NotNull String type;

    private IndexIterator(@NotNull LogEvent event, @NotNull String type) {
      this.event = event;
      this.type = type;
    }
  }

  final class EventCollector extends LogReader {
    @Override
    protected @NotNull String resolveId(@NotNull String id) {
      // Ids starting with "$" are prefixed with the log file's id; for example "$7" in a log whose
      // id is "a" becomes "a$7", while other ids pass through unchanged.
      if (id.startsWith("$")) {
        return logFile.getId() + id;
      }
      else {
        return id;
      }
    }

    @Override
    protected void onEvent(@NotNull String tag,
                           @NotNull String eventType,
                           long time,
                           int threadId,
                           @Nullable String id,
                           @Nullable String causeId,
                           @Nullable ErrorInfo error,
                           @NotNull Attributes attributes) {
      // A null result means the record was consumed without producing an event, such as telemetry,
      // exits, unknown tags or unmatched ends.
      LogEvent event = createEvent(tag, eventType, id, time, threadId, error, attributes);
      if (event == null) {
        return;
      }

      //noinspection ConstantConditions
      if (!StringUtils.isEmpty(id)) {
        // The entry is stored for any tag that carries an id, together with the record's type,
        // which end and modify records must match.
        idToEntry.put(id, new IndexIterator(event, eventType));
      }

      //noinspection ConstantConditions
      if (!StringUtils.isEmpty(causeId)) {
        eventToTag.put(event, causeId);
      }

      event.myLogId = logFile.getId();
    }

    @Nullable
    private LogEvent createEvent(@NotNull String tag,
                                 @NotNull String eventType,
                                 @Nullable String id,
                                 long time,
                                 int threadId,
                                 @Nullable ErrorInfo error,
                                 @NotNull Attributes attributes) {
      // Only the tags "e", "s", "m" and "p" are handled; any other tag is logged and the record is
      // skipped.
      if (!"e".equals(tag) && !"s".equals(tag) && !"m".equals(tag) && !"p".equals(tag)) {
        Log.warn("Unknown tag; tag=" + tag);
        return null;
      }

      // Only one run record is expected, and its raw time must not be negative, because every
      // later time is measured against it.
      if ("run".equals(eventType)) {
        if (run != null) {
          Assertions.fail();
        }

        runStartTime = attributes.getLong("startTime");
        ProcessInfo processInfo = attributes.getObject("process");
        SystemInfo systemInfo = attributes.getObject("system");
        JavaInfo javaInfo = attributes.getObject("java");

        runRawTime = time;
        if (runRawTime < 0) {
          Assertions.fail();
        }
        run = new RunEvent(runStartTime, systemInfo, processInfo, javaInfo);
        run.causalThreadId = threadId;
        return run;
      }

      if (run == null) {
        Assertions.fail();
      }
      if (runStartTime < 0) {
        Assertions.fail();
      }

      // Example: startTime 1000, run raw time 50, record raw time 80 gives 1000 + (80 - 50) =
      // 1030.
      long timeFromStart = runStartTime + (time - runRawTime);

      lastTime = Math.max(lastTime, timeFromStart);

      if ("tele".equals(eventType)) {
        telemetry.addSample(timeFromStart, attributes);
        return null;
      }
      else if ("teleDef".equals(eventType)) {
        String uid = attributes.getString("uid");
        String guid = attributes.getString("guid");
        String type = attributes.getString("name");
        // Definitions without a "ratio" attribute get a scale ratio of 1.
        long scaleRatio = attributes.getLongOrDefault("ratio", 1);
        telemetry.addDefinition(uid, guid, type, scaleRatio);
        return null;
      }
      else {
        // The thread's stack is created on first use, before the exit records below return, so
        // every thread seen here gets a stack.
        Stack<IndexIterator> stack = openStacks.get(threadId);
        if (stack == null) {
          stack = new Stack<>();
          openStacks.put(threadId, stack);
        }

        if ("jvmExit".equals(eventType)) {
          return null;
        }

        if ("shutdownExit".equals(eventType)) {
          run.exitCode = attributes.getInt("exitCode");
          run.exitStack = (StackTrace) attributes.getValue("stack");
          return null;
        }

        if ("threadStart".equals(eventType)) {
          // The started thread's parent is the innermost open event on the thread that started it.
          // This event goes into threads, not into the events list.
          LogEvent parent = stack.isEmpty() ? null : stack.peek().event;
          int startedThreadId = attributes.getInt("id");
          ThreadEvent event = new ThreadEvent(timeFromStart, startedThreadId, parent);
          event.causalThreadId = threadId;
          threads.put(startedThreadId, event);
          run.setThreadName(startedThreadId, attributes.getString("name"));
          return event;
        }

        if ("processStart".equals(eventType)) {
          CommandLine cmdLine = attributes.getObject("cmd");
          LogEvent parent = stack.isEmpty() ? null : stack.peek().event;
          int pid = attributes.getInt("pid");
          ProcessEvent event = new ProcessEvent(timeFromStart, pid, cmdLine, parent);
          event.causalThreadId = threadId;
          processes.put(pid, event);
          // Process starts are added to the events list and also kept in processes so that a later
          // processExit can close them.
          events.add(event);
          return event;
        }

        if ("processExit".equals(eventType)) {
          int pid = attributes.getInt("pid");
          int exitCode = attributes.getInt("exitCode");
          // An exit whose pid has no recorded start returns null, so nothing else happens.
          ProcessEvent process = processes.remove(pid);
          if (process != null) {
            process.setEndTime(timeFromStart);
            process.exitCode = exitCode;
          }
          return process;
        }

        LogEvent event = null;
        if ("e".equals(tag) || "m".equals(tag)) {
          // The id lookup comes first; a record without a known id falls back to the top of its
          // own thread's stack.
          IndexIterator e = idToEntry.get(id);
          if (e == null) {
            if (stack.isEmpty()) {
              Log.warn(describePosition() + "; tag=" + tag + "; event stack is empty; type=" + eventType);
              return null;
            }
            e = stack.peek();
          }

          String type = e.type;
          if (!type.equals(eventType)) {
            // A mismatched "testngMethod" end with status STATUS_SKIP is dropped without a
            // warning; every other mismatch is logged and skipped.
            if ("e".equals(tag) && eventType.equals("testngMethod") && "STATUS_SKIP".equals(attributes.getOptionalString("status"))) {
              return null;
            }
            Log.warn(describePosition() + ": tag=" + tag + ": event type mismatch: found " + type + ", expected " + eventType);
            return null;
          }

          LogEvent logEvent = e.event;
          if ("e".equals(tag)) {
            // The stack popped is the one of the thread that started the event, which may differ
            // from the thread of the end record.
            Stack<IndexIterator> startStack = openStacks.get(logEvent.causalThreadId);
            if (startStack != null && !startStack.empty()) {
              startStack.pop();
            }

            // The end time is set before the end attributes are merged.
            logEvent.finish(timeFromStart);
            logEvent.addEndAttributes(attributes);
          }
          else {
            logEvent.addAttributes(attributes);
          }

          if (error != null) {
            logEvent.setError(error);
          }

          return logEvent;
        }

        if (!"".equals(eventType)) {
          // Parser types are tried in array order and the first non-null result wins; if none
          // matches, the whole parse fails with LogFormatException.
          for (EventParserType<?> t : LogReader.getEventParserTypes()) {
            event = t.createEvent(eventType, attributes, timeFromStart);
            if (event != null) {
              break;
            }
          }
          if (event == null) {
            throw new LogFormatException("unknown type: " + eventType);
          }
        }
        else {
          // Records whose event key is an empty string become untyped events.
          event = new UntypedEvent(timeFromStart);
        }

        if (!stack.isEmpty()) {
          event.parent = stack.peek().event;
        }

        // Only start records are pushed; "p" records get a parent but never become parents
        // themselves.
        if ("s".equals(tag)) {
          stack.push(new IndexIterator(event, eventType));
        }

        event.causalThreadId = threadId;
        events.add(event);
        return event;
      }
    }

    @NotNull
    String describePosition() {
      //noinspection ConstantConditions
      return logFile.getId() + " (" + getLine() + ")";
    }
  }

  /**
   * Call once per instance, because the maps and lists accumulate across calls.
   */
  public final void parse() {
    EventCollector collector = new EventCollector();
    try (CountingInputStream reader = new CountingInputStream(logFile.openStream())) {
      collector.read(reader);

      // closes all non-ended events
      openStacks.forEachValue((stack) -> {
        for (IndexIterator entry : stack) {
          // Everything still on a stack has no end record, so it is given the last time seen and
          // flagged unfinished.
          entry.event.setEndTime(lastTime);
          entry.event.unfinished = true;
        }
        return true;
      });

      if (run == null) {
        Assertions.fail();
      }
      //noinspection ConstantConditions
      run.setEndTime(lastTime);

      byteCount = reader.getByteCount();
    }
    catch (LogVersionException e) {
      // Version errors are rethrown unchanged so callers can tell them apart from malformed data;
      // any other failure is wrapped with the current line number.
      throw e;
    }
    catch (Throwable e) {
      throw new InvalidDataException(logFile.getId() + " is not a valid log. Error at line " + collector.getLine(), e);
    }
  }

  public final long getByteCount() {
    return byteCount;
  }

  /**
   * If the event's thread was started by a logged threadStart, the event that started it is
   * returned. If that start had no open parent, the search repeats from the thread that did the
   * starting. When the thread was never started in the log, the run is returned. Example: thread 5
   * was started from thread 1 with no open event, and thread 1 has no start record, so the run is
   * returned.
   */
  public @NotNull LogEvent getOwner(@NotNull LogEvent event) {
    int threadId = event.causalThreadId;
    ThreadEvent thread = threads.get(threadId);
    if (thread == null) {
      if (run == null) {
        Assertions.fail();
      }
      return run;
    }
    else {
      LogEvent logEvent = thread.parent;
      return logEvent == null ? getOwner(thread) : logEvent;
    }
  }
}
