/*
 * Supplies runtime facts about the profiled process, such as counters, pid, start time, uptime,
 * agent version, GC names and environment, from one of two sources. For a vanilla HPROF snapshot,
 * a TelemetryReader pulls static field values of the agent's classes out of the heap once at
 * construction. Otherwise each getter reads the snapshot database's own telemetry, properties,
 * header or named strings. Every public getter picks its source by whether the reader exists and
 * returns -1, 0 or null when a value is unavailable. GC names and the sorted environment text are
 * computed on first request and cached.
 */
package com.alvero.ak.telemetry;

import com.alvero.controller.ProfilerController;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.collections.IntMarkSet;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.ObjectGcNames;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Logger2.Log;
import com.alvero.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RuntimeInfo {
  /**
   * 1024; memory counters from the heap telemetry are divided by it, so 2_097_152 becomes 2048.
   */
  private static final int KIB = 1 << 10;
  @NotNull final SnapshotDatabase myDb;
  @Nullable private final TelemetryReader telemetry;
  @Nullable private String gcBeanNames;
  @Nullable private String environment;

  public RuntimeInfo(@NotNull SnapshotDatabase db) {
    myDb = db;
    // The reader is built eagerly, only for vanilla HPROF snapshots; every getter below branches
    // on whether it exists.
    telemetry = db.isHprofVanilla() ? new TelemetryReader(db.getMemoryPartOrFail()) : null;
  }

  /**
   * @return -1 when value in not available
   */
  public int getIntValue(int objectId, int type) {
    // In the telemetry branch objectId is ignored and the type is looked up in the reader's map; a
    // stored counter may itself be -1 when its field was missing.
    if (telemetry != null) {
      Long value = telemetry.intValues.get(type);
      return value == null ? -1 : value.intValue();
    } else {
      // Otherwise a negative object id yields -1 and the database value is narrowed to int.
      return objectId < 0 ? -1 : (int) myDb.getTelemetryValue(objectId, type);
    }
  }

  /**
   * @return -1 when value in not available
   */
  public long getLongValue(int type) {
    if (telemetry != null) {
      Long value = telemetry.longValues.get(type);
      return value == null ? -1 : value.longValue();
    } else {
      // A negative last index in the database yields -1 instead of a property read.
      return myDb.getLastIndex() < 0 ? -1 : myDb.getPropertyValue(type);
    }
  }

  /**
   * @return 0 when value in not available
   */
  public long getStartTimeMs() {
    return telemetry != null ? telemetry.startTimeMs : myDb.getStartTime();
  }

  /**
   * @return -1 when value in not available
   */
  public long getUptimeMs() {
    return telemetry != null ? telemetry.uptimeMs : myDb.getUptimeMs();
  }

  /**
   * @return -1 when value in not available
   */
  public long getProcessorCount() {
    if (telemetry != null) {
      return telemetry.processorCount;
    } else {
      return myDb.getLastIndex() < 0 ? -1 : myDb.getProcessorCount();
    }
  }

  @Nullable
  public String getAgentVersion() {
    if (telemetry != null) return telemetry.agentVersion;

    // A connected controller's version takes precedence over the one stored in the snapshot
    // header.
    ProfilerController controller = myDb.getController();
    if (controller != null) return controller.getAgentVersion();
    else return myDb.getHeader().agentVersion;
  }

  /**
   * Remote agent version
   */
  @Nullable
  public String getRemoteAgentVersion() {
    // Only a non-HPROF snapshot with no controller reports a header value; both other cases give
    // null.
    if (myDb.isHprofVanilla()) return null;
    else if (myDb.getController() != null) return null;
    else return myDb.getHeader().getRemoteAgentVersion();
  }

  @Nullable
  private String collectGcBeanNames() {
    ArrayList<String> list;
    if (telemetry != null) {
      list = telemetry.getGcBeanNameList();
      // A null list from the reader propagates as null; the database list is used as is.
      if (list == null) return null;
    } else {
      list = myDb.getCollectors();
    }
    Log.info("GC bean names: " + list);
    // An empty list gives null rather than an empty description.
    if (list.isEmpty()) return null;
    return ObjectGcNames.describeGc(list);
  }

  @Nullable
  public String getGcBeanNames() {
    String ret = this.gcBeanNames;
    if (ret != null) return ret;
    ret = collectGcBeanNames();
    // Only non-null results are cached, so a failed lookup is repeated, and logged again, on every
    // call.
    if (ret != null) this.gcBeanNames = ret;
    return ret;
  }

  /**
   * @return -1 when value in not available
   */
  public int getPid() {
    // Outside telemetry the pid is stored as a string and parsed with -1 as the default.
    return telemetry != null ? telemetry.pid : StringUtils.parseIntOrDefault(myDb.getStringForName("yk.pid"), -1);
  }

  @Nullable
  public String getLogFilePath() {
    return telemetry != null ? telemetry.logFilePath : myDb.getStringForName("yk.logFilePath");
  }

  @Nullable
  public String getEnvironmentAsString() {
    if (environment != null) return environment;

    String value = telemetry != null ? telemetry.environmentAsString : myDb.getStringForName("yk.env");
    if (value == null) return null;
    // Lines are sorted case-insensitively before joining, so lines b=1 and A=2 come back with A=2
    // first; the sorted text is cached, but a null value is not.
    String[] lines = value.split("\n");
    Arrays.sort(lines, String::compareToIgnoreCase);
    String result = StringUtils.joinLines(lines);
    environment = result;
    return result;
  }

  @Nullable
  public String getWorkingDirectory() {
    if (telemetry != null) return telemetry.workingDirectory;
    return myDb.getStringForName("yk.workingDirectory");
  }

  /**
   * Reads static values recorded by the agent's own classes in an HPROF heap, resolving each by
   * class id and field name; a class id of 0 makes every field read fall back to its default.
   */
  static class TelemetryReader {
    @NotNull private final HeapSnapshot constantPool;
    private final int telemetryValuesClassId;
    private final int telemetryThreadClassId;

    @NotNull private final HashMap<Integer, Long> intValues = new HashMap<>();
    @NotNull private final HashMap<Integer, Long> longValues = new HashMap<>();
    final int processorCount;
    final int pid;
    @Nullable final String logFilePath;
    @Nullable final String environmentAsString;
    @Nullable final String workingDirectory;
    final long startTimeMs;
    @Nullable final String agentVersion;
    final long uptimeMs;

    public TelemetryReader(@NotNull HeapSnapshot constantPool) {
      this.constantPool = constantPool;
      int coreClassId = constantPool.findClassId("com.alvero.runtime.Core");
      telemetryThreadClassId = constantPool.findClassId("com.alvero.runtime.TelemetryThread");
      telemetryValuesClassId = constantPool.findClassId("com.alvero.probes.triggers.TelemetryValues");
      int constantsId = constantPool.findClassId("com.alvero.Constants");
      agentVersion = getStringField(constantsId, "APP_FULL_NAME");

      pid = (int) getLongField(coreClassId, "ourPid", -1);
      logFilePath = getStringField(coreClassId, "ourLogFilePath");
      environmentAsString = getStringField(coreClassId, "ourEnvironmentAsString");
      workingDirectory = getStringField(coreClassId, "ourWorkingDirectory");
      startTimeMs = getLongField(coreClassId, "ourStartTimeMs", 0);
      uptimeMs = getLongField(telemetryValuesClassId, "ourUptimeMs", -1);
      processorCount = (int) getLongField(telemetryThreadClassId, "ourProcessorCount", -1);

      // Each such counter is read under two field spellings and the larger wins; since a missing
      // field reads as -1, values -1 and 1200 give 1200.
      intValues.put(10, Math.max(getLongCounter("ourCpuTimeMs"), getLongCounter("ourCPUTimeMs")));
      intValues.put(6,
          getLongCounter("ourDaemonThreadCount"));
      intValues.put(SnapshotDatabase.ALL_GC_COLLECTIONS, Math.max(getLongCounter("ourGcTotalCollectionCount"),
          getLongCounter("ourGCTotalCollectionCount")));
      intValues.put(9, Math.max(getLongCounter("ourGcTotalCollectionTimeMs"),
          getLongCounter("ourGCTotalCollectionTimeMs")));
      // Memory counters are scaled to KiB; the map keys are the same type codes that getIntValue
      // and getLongValue receive.
      intValues.put(1, getScaledCounter("ourHeapMemoryCommitted", KIB));
      intValues.put(0, getScaledCounter("ourHeapMemoryUsed", KIB));
      intValues.put(5,
          getLongCounter("ourLiveThreadCount"));
      intValues.put(4, getLongCounter("ourLoadedClassCount"));
      intValues.put(3, getScaledCounter("ourNonHeapMemoryCommitted", KIB));
      intValues.put(2, getScaledCounter("ourNonHeapMemoryUsed", KIB));

      longValues.put(4, Math.max(getLongCounter("ourTotalStartedThreadCount"),
          getLongCounter("ourCreatedThreadCount")));
      longValues.put(6, getScaledCounter("ourHeapMemoryMax", KIB));
      longValues.put(1, getScaledCounter("ourNonHeapMemoryMax", KIB));
      longValues.put(3, getLongCounter("ourPeakThreadCount"));
      longValues.put(2, getLongCounter("ourUnloadedClassCount"));
    }

    private int getIntField(int objectId, @NotNull String fieldName, int defaultValue) {
      HeapSnapshot db = constantPool;
      if (objectId == 0) return defaultValue;
      int fieldIndex = db.getClassInfo(objectId).indexOfExtraField(fieldName);
      if (fieldIndex < 0) return defaultValue;
      // The primitive at the field's slot is read as a long and truncated to int.
      return (int) db.readPrimitiveAt(objectId, fieldIndex);
    }

    private long getLongField(int objectId, @NotNull String fieldName, long defaultValue) {
      HeapSnapshot db = constantPool;
      if (objectId == 0) return defaultValue;
      int fieldIndex = db.getClassInfo(objectId).indexOfExtraField(fieldName);
      if (fieldIndex < 0) return defaultValue;
      return db.readPrimitiveAt(objectId, fieldIndex);
    }

    @Nullable
    private String getStringField(int objectId, @NotNull String fieldName) {
      // The field holds an object id; only a positive id is read as a string, while 0 or a missing
      // field gives null.
      int stringId = getIntField(objectId, fieldName, 0);
      if (stringId > 0) return constantPool.readString(stringId, true);
      else return null;
    }

    private long getLongCounter(@NotNull String name) {
      return getScaledCounter(name, 1);
    }

    private long getScaledCounter(@NotNull String name, int divisor) {
      long value = getLongField(telemetryValuesClassId, name, -1);
      // Only positive values are divided, with integer division, so 1500 / 1024 is 1; 0 and the -1
      // default pass through, keeping -1 as the not-available marker.
      return value > 0 ? value / divisor : value;
    }

    @Nullable
    ArrayList<String> getGcBeanNameList() {
      HeapSnapshot db = constantPool;
      // Without the TelemetryThread class there is no instance to scan.
      if (telemetryThreadClassId == 0) {
        Log.info("GC bean names cannot be retrieved: TelemetryThread class not found");
        return null;
      }

      ArrayList<String> names = new ArrayList<>();

      // Scans every object in the heap for an instance of TelemetryThread.
      BitMarkerIterator it = db.getObjectsSet().iterator();
      while (it.advance()) {
        int objectId = it.getMyValue();
        int classId = db.getClassId(objectId);
        if (classId != telemetryThreadClassId) continue;

        // An instance with no such field, a null array or no element iterator is skipped and
        // scanning continues; only one that reaches the element loop ends the search.
        int fieldIndex = db.getClassInfo(classId).indexOfInstanceField("myCollectorNames");
        if (fieldIndex < 0) {
          Log.warn("names field not found");
          continue;
        }

        // Reference slots are addressed one past the field index.
        int arrayId = db.referenceAt(objectId, 1 + fieldIndex);
        if (arrayId == 0) {
          Log.warn("names field is 0");
          continue;
        }

        FlowAnalysis flowAnalysis = db.getClassInfoOf(arrayId).getFlowAnalysis();
        if (flowAnalysis == null) {
          Log.warn("no iterator for names field");
          continue;
        }

        // Elements are walked through the array class's FlowAnalysis records; ids that aren't
        // valid objects, or strings without characters, are skipped.
        IntMarkSet fit = flowAnalysis.records(db, arrayId);
        while (fit.moveNext()) {
          int stringId = fit.currentId();
          if (!db.isValidObject(stringId)) {
            Log.warn("unexpected element in names");
            continue;
          }

          String name = db.readString(stringId, true);
          if (name == null) {
            Log.warn("no chars for the element");
            continue;
          }

          names.add(name);
        }
        break; // only the first TelemetryThread instance is read
      }

      if (names.isEmpty()) {
        Log.warn("GC bean names: not found");
        return null;
      }
      // More than two names is treated as unexpected and discarded, so callers get one or two
      // names or null.
      if (names.size() > 2) {
        Log.warn("GC bean names: unexpected count: " + names);
        return null;
      }
      return names;
    }
  }
}
