package com.alvero.snapshot2;

import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.ad.model.TimeUnit2;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.collections.primitive.IntSet;
import com.alvero.collections.primitive.LongList;
import com.alvero.controller.FieldReader;
import com.alvero.controller.ProfilerController;
import com.alvero.exceptions.ExceptionStore;
import com.alvero.heap.convert.HprofLoader;
import com.alvero.heap.convert.PhdReader;
import com.alvero.heap.convert.SnapshotWriter;
import com.alvero.heap.stats.DumpFormat;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heapsnapshot.HeapSnapshotLoader;
import com.alvero.i.callstats.CallTimes;
import com.alvero.i.callstats.CpuInterval;
import com.alvero.monitor2.MonitorCollector;
import com.alvero.obfuscator.ObfuscationMapping;
import com.alvero.ui.FilterManager;
import com.alvero.ui.AppDirs;
import com.alvero.util.FileUtils;
import com.alvero.util.IndexedTable;
import com.alvero.util.Logger2.Log;
import com.alvero.util.RecordArray;
import com.alvero.util.RecordEntry;
import com.alvero.util.RecordList;
import com.alvero.util.Settings;
import com.alvero.util.SnapshotFiles;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data of one snapshot or of one live session.
 *
 * <p>Everything is kept in twenty record categories, numbered as SnapshotWriter writes them. The
 * same record stream is read from a snapshot file (readRecords, called by HprofLoader) and from
 * the profiled application (readFields), so a live session and its snapshot hold the same data:
 * <pre>
 *   0 strings            String: the string pool; id 0 is no string
 *   1 threadCounters     ThreadCounters per thread id: count = name, depth = group name (string
 *                        ids), maxDepth = sampled flag, recordId = thread index used by call tree
 *                        rows, startTime = thread object id, flags, totalTime = start time,
 *                        maxTime = end time
 *   2 methods            ClassStats per method id (see ClassStats)
 *   3 tfiValues          call tree rows: PackedIds.packKey(thread index, frame)
 *   4 monitors           ObjectStats per monitor record (see MonitorCollector)
 *   5 cpuProfile         time (ns) and invocation count per call tree row
 *   6 instanceCounts     TimeStats per class: count = class name, depth = instances,
 *                        totalTime = shallow size
 *   7 frames             per frame: parent, code point, first child, next sibling (-1 = none)
 *   8 selected methods   method ids, no payload
 *   9 captures           ValueStats per captured snapshot: rowCount = file name string
 *  10 allocInfos         Span per allocation record
 *  11 generations        SizeStats per object generation
 *  12 counters           Counter: property name (count) and value (myValue) string ids
 *  13 telemetry          ThreadSnapshot per telemetry sample: buckets[0] processor count,
 *                        buckets[1..10] property values (getPropertyValue), buckets[11] uptime
 *                        in tenths of a second; starts[k]/ends[k] low and high int of telemetry
 *                        series k (getTelemetryValue; a series named N is in the slot that the
 *                        property series.N gives); entries the thread states, CallSite
 *                        lineNumber = thread id, methodId = stack frame, state = flags,
 *                        timestamp = thread CPU time (ns)
 *  14 exceptions         RowCounts per exception record (see ExceptionStore)
 *  15 events             IndexBuffer per event row (rows are numbered from 1): count = table id,
 *                        offset = event key, indices = the column slots of the row's table
 *  16 codePoints         IndexRange per code point: startIndex = method id, endIndex = line
 *  17 callCounts         invocation count per method id
 *  18 allocPoints        per allocation site: LongIds.packKey(frame, class name string id)
 *  19 allocObjectCounts  object count per allocation site
 * </pre>
 *
 * <p>Record stream (a category record is what SnapshotWriter.writeCategory writes): a tag byte,
 * then for tag 2 an int category, an int row count and per row an int index, an int tag (0 null,
 * 1 value) and for tag 1 the category's payload; for tag 3 an int table id and the table
 * description (EventTable.getDescription) as a string. Strings are an int byte count (-1 for
 * null) and UTF-8 bytes. readFields reads such records until tag 0. Event tables have ids from
 * FIRST_TABLE_ID.
 */
public class SnapshotDatabase implements RecordSource<ThreadSnapshot>, FieldReader {
  public static final int CATEGORY_COUNT = 20;
  public static final int FIRST_TABLE_ID = 32;
  public static final int TABLE_LIMIT = 128;
  /**
   * The telemetry series id of the collections of all collectors.
   */
  public static final int ALL_GC_COLLECTIONS = 1000;

  private static final int TAG_NULL = 0;
  private static final int TAG_VALUE = 1;

  private static final ArrayList<SnapshotDatabase> ourOpenDatabases = new ArrayList<>();

  /**
   * A telemetry series of a group of values, such as the collections of one garbage collector.
   */
  public static final class TelemetryGroup {
    @NotNull
    public final String myName;
    public final int groupId;

    public TelemetryGroup(@NotNull String name, int groupId) {
      this.myName = name;
      this.groupId = groupId;
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof TelemetryGroup && ((TelemetryGroup) o).groupId == groupId && ((TelemetryGroup) o).myName.equals(myName);
    }

    @Override
    public int hashCode() {
      return groupId;
    }

    @Override
    public String toString() {
      return myName;
    }
  }

  /**
   * What the loaded data supports.
   */
  public final class Capabilities {
    public boolean hasCallTimes() {
      return cpuProfile.isNotEmpty();
    }
  }

  /**
   * A memory pool whose used and committed sizes are the telemetry series kindLow and kindHigh.
   */
  private final class MemoryPool implements PoolDescriptor {
    @NotNull
    private final String name;
    private final int kind;

    MemoryPool(@NotNull String name, int kind) {
      this.name = name;
      this.kind = kind;
    }

    @Override
    public boolean isTotal() {
      return false;
    }

    @NotNull
    @Override
    public String getName() {
      return name;
    }

    @Override
    public int getKindLow() {
      return kind;
    }

    @Override
    public int getKindHigh() {
      return kind + 1;
    }

    @Override
    public long getTotalSize() {
      int last = getLastIndex();
      return last < 0 ? -1 : getTelemetryValue(last, kind + 1);
    }

    /**
     * getHeapPools makes new descriptors on each call; views keep them as map keys.
     */
    @Override
    public boolean equals(Object o) {
      return o instanceof MemoryPool && ((MemoryPool) o).kind == kind && ((MemoryPool) o).name.equals(name);
    }

    @Override
    public int hashCode() {
      return kind;
    }

    @Override
    public String toString() {
      return name;
    }
  }

  @NotNull
  private final FilterManager mySource;
  @Nullable
  private final File myFile;
  @Nullable
  private final ProfilerController myController;
  @NotNull
  private final ReadOptions myOptions;
  @Nullable
  private SnapshotHeader myHeader;
  @Nullable
  private HeapSnapshot myMemoryPart;
  @Nullable
  private CallTimes myObserver;
  @NotNull
  private ProfilingMode myCpuMode = ProfilingMode.NONE;
  @NotNull
  private final ArrayList<String> myMessages = new ArrayList<>();
  @NotNull
  private final CopyOnWriteArrayList<RowConsumer> myListeners = new CopyOnWriteArrayList<>();
  @NotNull
  private final CopyOnWriteArrayList<Visitor<ThreadSnapshot>> myVisitors = new CopyOnWriteArrayList<>();
  @NotNull
  private RadioOption myRadioOption = RadioOption.DEFAULT;
  @NotNull
  private TimeUnit2 myTimeFilter = TimeUnit2.UPTIME;
  private volatile boolean myDisposed;

  public final RecordList<String> strings = new RecordList<>();
  public final RecordList<ThreadCounters> threadCounters = new RecordList<>();
  public final RecordList<ClassStats> methods = new RecordList<>();
  public final LongList tfiValues = new LongList();
  public final RecordList<ObjectStats> monitors = new RecordList<>();
  public final TwoLongBuffers cpuProfile = new TwoLongBuffers();
  public final RecordList<TimeStats> instanceCounts = new RecordList<>();
  public final ReferenceIndex frames = new ReferenceIndex(1024);
  public final RecordList<Boolean> selectedMethods = new RecordList<>();
  public final IndexedTable<ValueStats> captures = new IndexedTable<>(16);
  public final RecordList<Span> allocInfos = new RecordList<>();
  public final IndexedTable<SizeStats> generations = new IndexedTable<>(16);
  public final RecordList<Counter> counters = new RecordList<>();
  public final RecordArray<ThreadSnapshot> telemetry = new RecordArray<>();
  public final RecordList<RowCounts> exceptions = new RecordList<>();
  public final RecordList<IndexBuffer> events = new RecordList<>();
  public final RecordList<IndexRange> codePoints = new RecordList<>();
  public final NonZeroLongBuffer callCounts = new NonZeroLongBuffer();
  public final LongList allocPoints = new LongList();
  public final NonZeroLongBuffer allocObjectCounts = new NonZeroLongBuffer();

  /**
   * Event key to event row.
   */
  public final IndexMap rowIndex = new IndexMap();
  /**
   * Event keys in order of start time.
   */
  public int[] sortedRows = new int[0];
  /**
   * Per event key, the 1-based number of its row in its table (EventTable.getParentIndex).
   */
  public final IntList tableSizes = new IntList();
  /**
   * Names of the root tables that are full, their recording stopped (EventTable.isKnown); the
   * record stream names none.
   */
  public final HashSet<String> fullTopTableNames = new HashSet<>();
  /**
   * Event row to the rows of child tables that refer to it.
   */
  public final IntKeyedMap<IntSet> reverseLinks = new IntKeyedMap<>();
  /**
   * Thread stack traces of an HPROF dump, by thread serial.
   */
  public final IntKeyedMap<OutOfMemoryCheck> threadRecords = new IntKeyedMap<>();
  /**
   * CPU time (ns) by thread id, from the last telemetry sample.
   */
  public final IntLongMap cpuTimes = new IntLongMap();
  /**
   * Wait time (ns) by thread id.
   */
  public final IntLongMap cpuCounts = new IntLongMap();
  /**
   * Ids of the threads that have not finished (end time 0); ProfiledThread.isIdle reads them as
   * the live threads.
   */
  public final IntSet roots = new IntSet();
  /**
   * Events grouped by thread id and frame, for the call tree.
   */
  public final EventTable2 jeeRecords = new EventTable2();
  @NotNull
  public final LambdaClassResolver lookups = new LambdaClassResolver(this);

  @NotNull
  private EventTable[] myTables = new EventTable[TABLE_LIMIT];
  @NotNull
  private final HashMap<Integer, String> myPendingTables = new HashMap<>();
  @NotNull
  private final HashMap<String, Integer> myStringIds = new HashMap<>();
  private int myFrameCount = 1;
  @Nullable
  private MethodInfo[] myMethodCache;
  @Nullable
  private IntKeyedMap<ProfiledThread> myThreads;
  @Nullable
  private ProfiledThread myDefaultThread;
  @NotNull
  private final int[] myCounts = new int[CATEGORY_COUNT];
  @NotNull
  private final int[] myRevisions = new int[CATEGORY_COUNT];
  private final HashMap<Integer, Integer> myNamedSeries = new HashMap<>();
  private int myNamedSeriesRevision = -1;
  private int myLoadedEventRows;
  private int myGeneration;
  @Nullable
  private ColumnAggregates myStats;
  @Nullable
  private ExceptionStore myExceptionStore;
  @Nullable
  private MonitorCollector myMonitorCollector;
  @NotNull
  private final MarkerPool<ObjectKey> myCursorPool;
  private final Object myLock = new Object();

  /**
   * Opens the snapshot file, or starts an empty database for the live session of controller.
   * fullAccess is the caller's capture permission (the database keeps none).
   */
  public SnapshotDatabase(@NotNull FilterManager source, @Nullable File file, @Nullable ProfilerController controller,
                          @NotNull ReadOptions options, boolean fullAccess) {
    mySource = source;
    myFile = file;
    myController = controller;
    myOptions = options;
    myCursorPool = createCursorPool();
    initRoot();
    if (file != null) {
      load(file);
    }
    synchronized (ourOpenDatabases) {
      ourOpenDatabases.add(this);
    }
  }

  public SnapshotDatabase(@NotNull FilterManager source, @NotNull File file, boolean fullAccess) {
    this(source, file, null, ReadOptions.defaults(), fullAccess);
  }

  /**
   * An empty database, filled by its creator (a comparison of two snapshots).
   */
  public SnapshotDatabase(@NotNull FilterManager source) {
    mySource = source;
    myFile = null;
    myController = null;
    myOptions = ReadOptions.defaults();
    myCursorPool = createCursorPool();
    initRoot();
  }

  @NotNull
  private MarkerPool<ObjectKey> createCursorPool() {
    return new MarkerPool<ObjectKey>(this) {
      @NotNull
      @Override
      protected ObjectKey createMarker() {
        return new ObjectKey(identifier, getCursorCapacity());
      }

      @Override
      protected boolean acceptsCapacity(int capacity) {
        return capacity == getCursorCapacity();
      }
    };
  }

  private int getCursorCapacity() {
    return getFrameCount() + 1;
  }

  private void initRoot() {
    frames.addRecord(0, -1, 0, -1, -1);
    myFrameCount = 1;
  }

  /**
   * Reads the file with the reader its header's format calls for.
   */
  private void load(@NotNull File file) {
    SnapshotHeader header = SnapshotHeader.open(file);
    header.validate();
    myHeader = header;
    try {
      switch (header.format) {
        case HPROF_VANILLA:
        case HPROF_ALVERO:
          myMemoryPart = new HprofLoader(this, myOptions).getMemPart();
          break;
        case PHD:
          myMemoryPart = new PhdReader(this).getMemPart();
          break;
        case NODE_JS:
          myMemoryPart = new HeapSnapshotLoader(this).getMemPart();
          break;
        default:
          throw new UnexpectedTypeException(header.format);
      }
    }
    catch (IOException e) {
      throw new SnapshotException(file, e);
    }
    completeLoading();
  }

  // ---------------------------------------------------------------- files and formats

  @Nullable
  public File getSnapshotFile() {
    return myFile;
  }

  @NotNull
  public File getSnapshotFileOrFail() {
    if (myFile == null) throw new IllegalStateException("no snapshot file");
    return myFile;
  }

  @NotNull
  public File getFile() {
    return getSnapshotFileOrFail();
  }

  @NotNull
  public SnapshotHeader getHeader() {
    if (myHeader == null) throw new IllegalStateException("no snapshot header");
    return myHeader;
  }

  @Nullable
  private DumpFormat getFormat() {
    return myHeader != null ? myHeader.format : null;
  }

  @Nullable
  public DumpFormat getSnapshotType() {
    return getFormat();
  }

  /**
   * The last record category of the snapshot format; a record of unknown length in a snapshot
   * file runs until this category has been read.
   */
  public int getSnapshotVersion() {
    return CATEGORY_COUNT - 1;
  }

  public boolean isHprofVanilla() {
    return getFormat() == DumpFormat.HPROF_VANILLA;
  }

  /**
   * A plain HPROF dump, made without the profiler's agent.
   */
  public boolean isHprof() {
    return isHprofVanilla();
  }

  public boolean isPhd() {
    return getFormat() == DumpFormat.PHD;
  }

  /**
   * HPROF CPU samples count hits, not time.
   */
  public boolean isLegacyFormat() {
    return myHeader != null && myHeader.isLegacyFormat();
  }

  /**
   * A live session tells it as a snapshot captured from it would (flag 0x4000 or 0x8000).
   */
  @NotNull
  public SnapshotHeader.AttachMode getAttachMode() {
    if (myHeader != null) return myHeader.getAttachMode();
    if (myController != null) {
      return myController.supportsExtendedSampling() ? SnapshotHeader.AttachMode.ATTACHED : SnapshotHeader.AttachMode.LOADED_ON_START;
    }
    return SnapshotHeader.AttachMode.UNKNOWN;
  }

  @Nullable
  public String getPlatform() {
    return myHeader != null ? myHeader.platform : null;
  }

  public static boolean isTableIndexValid(int index) {
    return index >= FIRST_TABLE_ID && index < TABLE_LIMIT;
  }

  /**
   * The file name and, when the header can be read, what created the file.
   */
  @NotNull
  public static String describeFile(@NotNull File file) {
    try {
      return file.getName() + " (" + SnapshotHeader.open(file).getCreatedBy() + ")";
    }
    catch (RuntimeException e) {
      return file.getName();
    }
  }

  @NotNull
  public static SnapshotDatabase[] getOpenDatabases() {
    synchronized (ourOpenDatabases) {
      return ourOpenDatabases.toArray(new SnapshotDatabase[0]);
    }
  }

  public void dispose() {
    synchronized (ourOpenDatabases) {
      ourOpenDatabases.remove(this);
    }
    myListeners.clear();
    myVisitors.clear();
    myDisposed = true;
  }

  /**
   * Whether the snapshot has been closed; long calculations over it stop then.
   */
  public boolean isDisposed() {
    return myDisposed;
  }

  /**
   * Writes this database as a snapshot file in the snapshot directory and returns the file.
   */
  @NotNull
  public File createSnapshotFile(@NotNull String name, @NotNull String sessionName, @Nullable String platform,
                                 @Nullable String agentVersion, long startTime, int index, long sessionId,
                                 long snapshotFlags) {
    File file = SnapshotFiles.createSnapshotFile(name, AppDirs.getSnapshotDir(), sessionName, index, ".snapshot");
    try {
      new SnapshotWriter(this, file, sessionName, platform, agentVersion, startTime, sessionId, snapshotFlags);
    }
    catch (IOException e) {
      throw new SnapshotException(file, e);
    }
    return file;
  }

  // ---------------------------------------------------------------- session

  @NotNull
  public FilterManager getSource() {
    return mySource;
  }

  @NotNull
  public ObfuscationMapping getNameResolver() {
    return myOptions.options;
  }

  @Nullable
  public ProfilerController getController() {
    return myController;
  }

  @NotNull
  public ProfilerController getControllerOrFail() {
    if (myController == null) throw new IllegalStateException("not a live session");
    return myController;
  }

  /**
   * A live session whose application is no longer connected.
   */
  public boolean isDetached() {
    return myController != null && !myController.isConnected();
  }

  @Nullable
  public CallTimes getObserver() {
    return myObserver;
  }

  @NotNull
  public CallTimes getObserverOrFail() {
    if (myObserver == null) throw new IllegalStateException("no call times");
    return myObserver;
  }

  public void setObserver(@Nullable CallTimes observer) {
    myObserver = observer;
  }

  @NotNull
  public Capabilities getCapabilities() {
    return new Capabilities();
  }

  public void addWarning(@NotNull String message) {
    Log.warn(message);
    synchronized (myMessages) {
      myMessages.add(message);
    }
  }

  public void addMessage(@NotNull String message, @Nullable String detail) {
    addWarning(detail != null ? message + ": " + detail : message);
  }

  @NotNull
  public ArrayList<String> getMessages() {
    synchronized (myMessages) {
      return new ArrayList<>(myMessages);
    }
  }

  public void addListener(@NotNull RowConsumer listener) {
    myListeners.add(listener);
  }

  public void removeListener(@NotNull RowConsumer listener) {
    myListeners.remove(listener);
  }

  @Override
  public void acceptStart(@NotNull Visitor<ThreadSnapshot> visitor) {
    myVisitors.add(visitor);
    visitor.onStart(this);
  }

  @Override
  public void acceptEnd(@NotNull Visitor<ThreadSnapshot> visitor) {
    myVisitors.remove(visitor);
    visitor.onStop(this);
  }

  // ---------------------------------------------------------------- reading records

  /**
   * Reads one category record body (row count and rows) as SnapshotWriter.writeCategory writes
   * it.
   */
  public void readRecords(@NotNull DataReader reader, int category) {
    if (category < 0 || category >= CATEGORY_COUNT) {
      throw new IllegalArgumentException("unknown record category " + category);
    }
    int count = reader.readLength();
    synchronized (myLock) {
      for (int i = 0; i < count; i++) {
        int index = reader.readInt();
        boolean present = reader.readInt() == TAG_VALUE;
        readRow(reader, category, index, present);
      }
      myRevisions[category]++;
      updateCount(category);
    }
  }

  private void readRow(@NotNull DataReader r, int category, int index, boolean present) {
    switch (category) {
      case 0:
        strings.put(index, present ? r.readNullableString() : null);
        if (present) {
          String s = strings.get(index);
          if (s != null) myStringIds.putIfAbsent(s, index);
        }
        break;
      case 1:
        if (present) {
          defineThread(index, r.readInt(), r.readInt(), r.readInt(), r.readInt(), r.readLong(), r.readInt(), r.readLong(), r.readLong());
        }
        else {
          threadCounters.put(index, null);
          myThreads = null;
        }
        break;
      case 2:
        if (present) {
          int nameId = r.readInt();
          int signatureId = r.readInt();
          setMethod(index, r.readInt(), nameId, signatureId, r.readInt(), r.readInt(), r.readInt());
        }
        else {
          methods.put(index, null);
          myMethodCache = null;
        }
        break;
      case 3:
        setLong(tfiValues, index, present ? ByteUtils.composeLong(r.readInt(), r.readInt()) : 0);
        break;
      case 4: {
        ObjectStats s = null;
        if (present) {
          s = new ObjectStats();
          s.allocations = r.readInt();
          s.allocatedBytes = r.readInt();
          s.maxDepth = r.readInt();
          s.depth = r.readInt();
          s.timestamp = r.readLong();
          s.myCount = r.readLong();
        }
        monitors.put(index, s);
        break;
      }
      case 5:
        if (present) {
          cpuProfile.set(index, r.readLong(), r.readLong());
        }
        else {
          cpuProfile.set(index, 0, 0);
        }
        break;
      case 6: {
        TimeStats s = null;
        if (present) {
          s = new TimeStats();
          s.count = r.readInt();
          s.depth = r.readInt();
          s.totalTime = r.readLong();
        }
        instanceCounts.put(index, s);
        break;
      }
      case 7:
        if (present) {
          frames.addRecord(index, r.readInt(), r.readInt(), r.readInt(), r.readInt());
          myFrameCount = Math.max(myFrameCount, index + 1);
        }
        break;
      case 8:
        selectedMethods.put(index, present ? Boolean.TRUE : null);
        break;
      case 9: {
        ValueStats s = null;
        if (present) {
          s = new ValueStats();
          s.rowCount = r.readInt();
          s.byteCount = r.readLong();
          // Ordinal, as for telemetry samples: getRecords(count) starts after count rows.
          s.value = index + 1;
        }
        captures.put(index, s);
        break;
      }
      case 10: {
        Span s = null;
        if (present) {
          s = new Span();
          s.start = r.readLong();
          s.end = r.readLong();
          s.step = r.readLong();
        }
        allocInfos.put(index, s);
        break;
      }
      case 11: {
        SizeStats s = null;
        if (present) {
          s = new SizeStats();
          s.count = r.readInt();
          s.totalSize = r.readLong();
        }
        generations.put(index, s);
        break;
      }
      case 12: {
        Counter c = null;
        if (present) {
          c = new Counter();
          c.count = r.readInt();
          c.myValue = r.readInt();
        }
        counters.put(index, c);
        break;
      }
      case 13:
        telemetry.put(index, present ? readSample(r, index) : null);
        break;
      case 14: {
        RowCounts c = null;
        if (present) {
          c = new RowCounts();
          c.classCount = r.readInt();
          c.instanceCount = r.readInt();
          c.arrayCount = r.readInt();
          c.totalCount = r.readInt();
          c.myCount = r.readLong();
        }
        exceptions.put(index, c);
        break;
      }
      case 15: {
        IndexBuffer b = null;
        if (present) {
          b = new IndexBuffer();
          b.count = r.readInt();
          b.offset = r.readInt();
          int length = r.readLength();
          b.indices = new int[length];
          for (int i = 0; i < length; i++) {
            b.indices[i] = r.readInt();
          }
        }
        events.put(index, b);
        // A row sent again (its table was cleared): the derived rows are built anew.
        if (index < myLoadedEventRows) myLoadedEventRows = 0;
        break;
      }
      case 16: {
        IndexRange c = null;
        if (present) {
          c = new IndexRange();
          c.startIndex = r.readInt();
          c.endIndex = r.readInt();
        }
        codePoints.put(index, c);
        break;
      }
      case 17:
        callCounts.set(index, present ? r.readLong() : 0);
        break;
      case 18:
        setLong(allocPoints, index, present ? ByteUtils.composeLong(r.readInt(), r.readInt()) : 0);
        break;
      case 19:
        allocObjectCounts.set(index, present ? r.readLong() : 0);
        break;
      default:
        throw new UnexpectedTypeException(category);
    }
  }

  @NotNull
  private static ThreadSnapshot readSample(@NotNull DataReader r, int index) {
    int seriesCount = r.readLength();
    int stateCount = r.readInt();
    ThreadSnapshot sample = new ThreadSnapshot(seriesCount, Math.max(stateCount, 0), stateCount >= 0);
    for (int j = 0; j < sample.buckets.length; j++) {
      sample.buckets[j] = r.readInt();
    }
    for (int j = 0; j < seriesCount; j++) {
      sample.starts[j] = r.readInt();
      sample.ends[j] = r.readInt();
    }
    for (int j = 0; j < sample.entries.length; j++) {
      int line = r.readInt();
      int method = r.readInt();
      int state = r.readInt();
      sample.entries[j] = new CallSite(line, method, state, r.readLong());
    }
    // Ordinal of the sample, so that iterators can start after a given row count.
    sample.value = index + 1;
    return sample;
  }

  private static void setLong(@NotNull LongList list, int index, long value) {
    while (list.size() <= index) {
      list.add(0L);
    }
    list.set(index, value);
  }

  /**
   * Reads the records sent by the profiled application (see the class comment) until tag 0.
   */
  @Override
  public void readFields(@NotNull DataInputStream dis) throws IOException {
    StreamReader reader = new StreamReader(dis);
    try {
      while (true) {
        int tag = dis.readUnsignedByte();
        if (tag == 0) {
          break;
        }
        if (tag == 2) {
          readRecords(reader, reader.readInt());
        }
        else if (tag == 3) {
          int index = reader.readInt();
          String description = reader.readString();
          synchronized (myLock) {
            myPendingTables.put(index, description);
          }
        }
        else {
          throw new IOException("unexpected record tag " + tag);
        }
      }
    }
    catch (StreamReader.Failure e) {
      throw e.cause;
    }
  }

  /**
   * The row count this database holds in the category; the application sends the rows from
   * there on.
   */
  @Override
  public int getField(int index) {
    return index >= 0 && index < CATEGORY_COUNT ? myCounts[index] : 0;
  }

  /**
   * DataReader over the stream of a live session.
   */
  private static final class StreamReader implements DataReader {
    static final class Failure extends RuntimeException {
      final IOException cause;

      Failure(IOException cause) {
        super(cause);
        this.cause = cause;
      }
    }

    @NotNull
    private final DataInputStream in;
    private long position;

    StreamReader(@NotNull DataInputStream in) {
      this.in = in;
    }

    @Override
    public int readInt() {
      try {
        position += 4;
        return in.readInt();
      }
      catch (IOException e) {
        throw new Failure(e);
      }
    }

    @Override
    public long readLong() {
      try {
        position += 8;
        return in.readLong();
      }
      catch (IOException e) {
        throw new Failure(e);
      }
    }

    @Override
    public int readLength() {
      int result = readInt();
      if (result < 0) throw new Failure(new IOException("invalid length " + result));
      return result;
    }

    @NotNull
    @Override
    public String readString() {
      String result = readNullableString();
      if (result == null) throw new Failure(new IOException("null string"));
      return result;
    }

    @Nullable
    @Override
    public String readNullableString() {
      int length = readInt();
      if (length < 0) return null;
      byte[] bytes = new byte[length];
      try {
        in.readFully(bytes);
      }
      catch (IOException e) {
        throw new Failure(e);
      }
      position += length;
      return new String(bytes, StringUtils.CHARSET);
    }

    @Override
    public void skip(long bytes) throws IOException {
      long left = bytes;
      while (left > 0) {
        int n = in.skipBytes((int) Math.min(left, Integer.MAX_VALUE));
        if (n <= 0) throw new EOFException();
        left -= n;
      }
      position += bytes;
    }

    @Override
    public long getPosition() {
      return position;
    }
  }

  private void updateCount(int category) {
    int count;
    switch (category) {
      case 3: count = tfiValues.size(); break;
      case 5: count = cpuProfile.size(); break;
      case 7: count = myFrameCount; break;
      case 17: count = callCounts.getLastIndex() + 1; break;
      case 18: count = allocPoints.size(); break;
      case 19: count = allocObjectCounts.getLastIndex() + 1; break;
      default: count = tableByIndex(category).size(); break;
    }
    myCounts[category] = count;
  }

  /**
   * The record list of a category that is kept as one; the others have their own fields.
   */
  @NotNull
  public RecordList tableByIndex(int category) {
    switch (category) {
      case 0: return strings;
      case 1: return threadCounters;
      case 2: return methods;
      case 4: return monitors;
      case 6: return instanceCounts;
      case 8: return selectedMethods;
      case 9: return captures;
      case 10: return allocInfos;
      case 11: return generations;
      case 12: return counters;
      case 13: return telemetry;
      case 14: return exceptions;
      case 15: return events;
      case 16: return codePoints;
      default: throw new UnexpectedTypeException(category);
    }
  }

  @NotNull
  public int[] getTableCounts() {
    synchronized (myLock) {
      return myCounts.clone();
    }
  }

  public void copyTableCounts(@NotNull int[] target) {
    synchronized (myLock) {
      System.arraycopy(myCounts, 0, target, 0, Math.min(target.length, myCounts.length));
    }
  }

  public int getCountOf(int category) {
    return myCounts[category];
  }

  public int getRowCount(int category) {
    return myCounts[category];
  }

  /**
   * Grows each time records of the category are read.
   */
  public int getRevision(int category) {
    return myRevisions[category];
  }

  /**
   * Grows when the data read so far becomes void, so readers start again.
   */
  public int getGeneration() {
    return myGeneration;
  }

  /**
   * Builds what is derived from the records once a file is read.
   */
  public void completeLoading() {
    defineTables();
    synchronized (myLock) {
      for (int i = 0; i < CATEGORY_COUNT; i++) {
        updateCount(i);
      }
    }
    rebuildDerived();
    // A file tells how CPU was profiled by its data: invocation counts come from tracing, counts
    // without times from call counting.
    if (myCpuMode == ProfilingMode.NONE) {
      boolean counted = false;
      for (int i = 0; i < cpuProfile.size() && !counted; i++) {
        counted = cpuProfile.secondValueAt(i) != 0;
      }
      if (cpuProfile.isNotEmpty()) {
        myCpuMode = counted && !isHprofVanilla() ? ProfilingMode.TRACING : ProfilingMode.SAMPLING;
      }
      else if (!callCounts.isEmpty()) {
        myCpuMode = ProfilingMode.CALL_COUNTING;
      }
    }
  }

  /**
   * Called on the event dispatch thread after the application sent new records: derives what the
   * new rows need and tells the listeners, with the row counts read before (tableCounts).
   */
  public void loadTables(@NotNull int[] tableCounts) {
    boolean reset = false;
    for (int i = 0; i < CATEGORY_COUNT && i < tableCounts.length; i++) {
      if (myCounts[i] < tableCounts[i]) reset = true;
    }
    if (reset) {
      myGeneration++;
      for (Visitor<ThreadSnapshot> visitor : myVisitors) {
        visitor.onReset(this);
      }
    }
    rebuildDerived();
    if (myController != null) {
      myCpuMode = ProfilingMode.fromFlags(myController.getCachedStatus());
    }
    for (RowConsumer listener : myListeners) {
      listener.accept(tableCounts);
    }
  }

  private void rebuildDerived() {
    synchronized (myLock) {
      rebuildEventRows();
      myThreads = null;
      myMethodCache = null;
      myStats = null;
      rebuildThreadTimes();
    }
  }

  private void rebuildThreadTimes() {
    cpuTimes.clear();
    roots.clear();
    for (int id = 0; id < threadCounters.size(); id++) {
      ThreadCounters t = threadCounters.get(id);
      if (t != null && t.maxTime == 0) roots.add(id);
    }
    int last = getLastIndex();
    if (last < 0) return;
    ThreadSnapshot sample = telemetry.get(last);
    for (CallSite site : sample.entries) {
      cpuTimes.put(site.lineNumber, site.timestamp);
    }
  }

  // ---------------------------------------------------------------- event tables

  /**
   * Defines a table from its description (see EventTable.getDescription).
   */
  public void defineTable(int index, @NotNull String signature) {
    if (!isTableIndexValid(index)) throw new IllegalArgumentException("invalid table index: " + index);
    String[] lines = signature.split("\n");
    EventTable table = new EventTable(this, index, lines[0]);
    int columnCount = lines.length > 1 ? Integer.parseInt(lines[1].trim()) : 0;
    for (int i = 0; i < columnCount; i++) {
      table.addColumn(lines[2 + 2 * i], Integer.parseInt(lines[3 + 2 * i].trim()));
    }
    table.createDurationColumn();
    synchronized (myLock) {
      myTables[index] = table;
      myStats = null;
    }
  }

  /**
   * Defines the tables whose descriptions the application has sent.
   */
  public void defineTables() {
    HashMap<Integer, String> pending;
    synchronized (myLock) {
      pending = new HashMap<>(myPendingTables);
      myPendingTables.clear();
    }
    ArrayList<Integer> ids = new ArrayList<>(pending.keySet());
    Collections.sort(ids);
    for (int id : ids) {
      if (getTableOrNull(id) == null) {
        defineTable(id, pending.get(id));
      }
    }
  }

  @Nullable
  public EventTable getTableOrNull(int index) {
    return index >= 0 && index < TABLE_LIMIT ? myTables[index] : null;
  }

  /**
   * The table with the id; it must be defined.
   */
  @NotNull
  public EventTable getTable(int index) {
    EventTable table = getTableOrNull(index);
    if (table == null) throw new IllegalArgumentException("no table " + index);
    return table;
  }

  /**
   * One past the last of the tables defined from FIRST_TABLE_ID on without a gap.
   */
  public int getTableLimit() {
    int limit = FIRST_TABLE_ID;
    while (limit < TABLE_LIMIT && myTables[limit] != null) limit++;
    return limit;
  }

  @NotNull
  public EventTable[] getTables() {
    ArrayList<EventTable> result = new ArrayList<>();
    for (EventTable table : myTables) {
      if (table != null) result.add(table);
    }
    return result.toArray(EventTable.EMPTY);
  }

  /**
   * The table with the full name, e.g. "SQL.Statement".
   */
  @Nullable
  public EventTable findTable(@NotNull String fullName) {
    for (EventTable table : getTables()) {
      if (table.getFullName().equals(fullName)) return table;
    }
    return null;
  }

  @Nullable
  public EventTable getMessageTable() {
    return findTable("Message");
  }

  private void rebuildEventRows() {
    int size = events.size();
    if (myLoadedEventRows == 0) {
      rowIndex.clear();
      tableSizes.clear();
      reverseLinks.clear();
      jeeRecords.clear();
      for (EventTable table : myTables) {
        if (table != null) table.objectIndices.clear();
      }
    }
    for (int row = Math.max(myLoadedEventRows, 1); row < size; row++) {
      IndexBuffer b = events.get(row);
      if (b == null) continue;
      EventTable table = getTableOrNull(b.count);
      if (table == null) continue;
      rowIndex.put(b.offset, row);
      table.objectIndices.add(row);
      while (tableSizes.size() <= b.offset) tableSizes.add(0);
      tableSizes.set(b.offset, table.objectIndices.size());
      ForeignKeyField parent = table.getParent();
      if (parent != null) {
        int master = rowIndex.get(getEventValue(table, row, parent.myIndex));
        if (master != 0) {
          IntSet children = reverseLinks.get(master);
          if (children == null) {
            children = new IntSet();
            reverseLinks.put(master, children);
          }
          children.add(row);
        }
      }
      addJeeRecord(table, row);
    }
    if (size > myLoadedEventRows) {
      myLoadedEventRows = Math.max(size, 1);
      sortRows();
    }
  }

  private void addJeeRecord(@NotNull EventTable table, int row) {
    if (table.frameColumn == null || !table.hasEndColumn()) return;
    int frame = table.getFrameValue(row);
    if (!CallFrame.isNonRoot(frame)) return;
    addToInterval(jeeRecords, table, table.getPrimaryValue(row), frame, row);
  }

  /**
   * Adds the row to the interval of its table among the events of the thread and frame.
   */
  private static void addToInterval(@NotNull EventTable2 target, @NotNull EventTable table, int thread, int frame, int row) {
    ArrayList<CpuInterval> intervals = target.get(thread, frame);
    CpuInterval interval = null;
    if (intervals != null) {
      for (CpuInterval candidate : intervals) {
        if (candidate.table == table) interval = candidate;
      }
    }
    if (interval == null) {
      interval = new CpuInterval(table);
      target.add(thread, frame, interval);
    }
    interval.add(row);
  }

  private void sortRows() {
    IntList keys = new IntList();
    for (EventTable table : myTables) {
      if (table == null) continue;
      for (int i = 0; i < table.objectIndices.size(); i++) {
        keys.add(getRowKey(table.objectIndices.get(i)));
      }
    }
    Integer[] boxed = new Integer[keys.size()];
    for (int i = 0; i < boxed.length; i++) boxed[i] = keys.get(i);
    Arrays.sort(boxed, (a, b) -> {
      int rowA = rowIndex.get(a), rowB = rowIndex.get(b);
      int c = Long.compare(getTableForRow(rowA).getStartTime(rowA), getTableForRow(rowB).getStartTime(rowB));
      return c != 0 ? c : Integer.compare(rowA, rowB);
    });
    int[] result = new int[boxed.length];
    for (int i = 0; i < result.length; i++) result[i] = boxed[i];
    sortedRows = result;
  }

  @Nullable
  private IndexBuffer getRowBuffer(int row) {
    return row > 0 && row < events.size() ? events.get(row) : null;
  }

  public int getRowKey(int row) {
    IndexBuffer b = getRowBuffer(row);
    return b != null ? b.offset : 0;
  }

  /**
   * The id of the row among the table rows: its event key (rowIndex maps it back).
   */
  public int getRowTableId(int row) {
    return getRowKey(row);
  }

  private int getTableId(int row) {
    IndexBuffer b = getRowBuffer(row);
    return b != null ? b.count : 0;
  }

  @NotNull
  public TableRowIndex getRowInfo(int row) {
    return new TableRowIndex(getTableId(row), getRowKey(row));
  }

  @Nullable
  public EventTable getTableForRow(int row) {
    return getTableOrNull(getTableId(row));
  }

  /**
   * The table of the event row.
   */
  @NotNull
  public EventTable getTableOrFail(int row) {
    EventTable table = getTableForRow(row);
    if (table == null) throw new IllegalArgumentException("no event row " + row);
    return table;
  }

  /**
   * The int in the first slot of the column.
   */
  public int getEventValue(@NotNull EventTable table, int row, int column) {
    IndexBuffer b = getRowBuffer(row);
    if (b == null || column < 0) return 0;
    int slot = table.getColumns().get(column).cachedIndex;
    return slot < b.indices.length ? b.indices[slot] : 0;
  }

  /**
   * The long in the two slots of the column, low int first.
   */
  public long getEventLong(@NotNull EventTable table, int row, int column) {
    IndexBuffer b = getRowBuffer(row);
    if (b == null || column < 0) return 0;
    int slot = table.getColumns().get(column).cachedIndex;
    if (slot + 1 >= b.indices.length) return 0;
    return ByteUtils.composeLong(b.indices[slot], b.indices[slot + 1]);
  }

  @NotNull
  public IndexCursor getRowIterator(@NotNull EventTable table) {
    return new IndexCursor(table.objectIndices);
  }

  @NotNull
  public IndexCursor getRowIteratorFor(@NotNull EventTable table, @Nullable AbstractObjectFilter filter) {
    return filter == null ? getRowIterator(table) : new IndexCursor(filter.indicesOf(table));
  }

  /**
   * The keys of the table's rows.
   */
  @NotNull
  public RowIterator getRowSequence(@NotNull EventTable table) {
    IndexCursor cursor = getRowIterator(table);
    return new RowIterator() {
      @Override
      public boolean hasNext() {
        return cursor.hasNext();
      }

      @Override
      public int nextRow() {
        return getRowKey(cursor.next());
      }
    };
  }

  /**
   * Column sums over the rows that pass the filter; the unfiltered ones are kept.
   */
  @NotNull
  public ColumnAggregates getStats(@Nullable AbstractObjectFilter filter) {
    if (filter != null) {
      return filter.getCursor();
    }
    ColumnAggregates stats = myStats;
    if (stats == null) {
      stats = new ColumnAggregates(this, null);
      myStats = stats;
    }
    return stats;
  }

  /**
   * Fills events with the event groups of the threads and times the filter passes.
   */
  public void collectJeeRecords(@NotNull EventTable2 target, @Nullable ThreadFilter filter) {
    for (EventTable table : getTables()) {
      if (table.frameColumn == null || !table.hasEndColumn()) continue;
      IndexCursor cursor = getRowIterator(table);
      while (cursor.hasNext()) {
        int row = cursor.next();
        int thread = table.getPrimaryValue(row);
        if (filter != null && !filter.containsSample(table.getStartTime(row) / 1000000L, thread)) continue;
        int frame = table.getFrameValue(row);
        if (!CallFrame.isNonRoot(frame)) continue;
        addToInterval(target, table, thread, frame, row);
      }
    }
  }

  // ---------------------------------------------------------------- strings and properties

  @Nullable
  public String getString(int id) {
    return id > 0 && id < strings.size() ? strings.get(id) : null;
  }

  /**
   * The id of the string, added to the pool when missing and add is set; -1 when missing and add
   * is not set.
   */
  public int getStringIndex(@Nullable String s, boolean add) {
    if (s == null) return 0;
    synchronized (myLock) {
      Integer id = myStringIds.get(s);
      if (id != null) return id;
      if (!add) return -1;
      int newId = Math.max(strings.size(), 1);
      strings.put(newId, s);
      myStringIds.put(s, newId);
      myCounts[0] = strings.size();
      return newId;
    }
  }

  public int internString(@Nullable String s, boolean add) {
    return getStringIndex(s, add);
  }

  @NotNull
  public Counter getCounter(int index) {
    return getOrAdd(counters, 12, index, Counter::new);
  }

  /**
   * The record at index in the list of the category; a new one from factory is stored when there
   * is none.
   */
  @NotNull
  private <T> T getOrAdd(@NotNull RecordList<T> list, int category, int index, @NotNull Supplier<T> factory) {
    synchronized (myLock) {
      T value = list.get(index);
      if (value == null) {
        value = factory.get();
        list.put(index, value);
        myCounts[category] = list.size();
      }
      return value;
    }
  }

  /**
   * The value of the property, or null.
   */
  @Nullable
  public String getStringForName(@NotNull String name) {
    int nameId = getStringIndex(name, false);
    if (nameId <= 0) return null;
    for (RecordEntry entry : counters) {
      Counter counter = (Counter) entry.getValue();
      if (counter.count == nameId) return getString(counter.myValue);
    }
    return null;
  }

  /**
   * The property name, or when it is missing the property fallbackName.
   */
  @Nullable
  public String getStringOr(@NotNull String name, @NotNull String fallbackName) {
    String value = getStringForName(name);
    return value != null ? value : getStringForName(fallbackName);
  }

  @Nullable
  public String getProperty(@NotNull Settings.Property property) {
    return getStringForName(property.getName());
  }

  /**
   * The property parsed as an int, 0 when missing.
   */
  public int getIntProperty(@NotNull String name) {
    return StringUtils.parseInt(getStringForName(name), 0);
  }

  public void dumpProperties(@NotNull StringBuilder sb) {
    for (RecordEntry entry : counters) {
      Counter counter = (Counter) entry.getValue();
      sb.append(getString(counter.count)).append('=').append(getString(counter.myValue)).append('\n');
    }
  }

  /**
   * Appends the strings, or only those containing filter.
   */
  public void dumpStrings(@NotNull StringBuilder sb, @Nullable String filter) {
    for (int i = 1; i < strings.size(); i++) {
      String s = strings.get(i);
      if (s != null && (filter == null || s.contains(filter))) {
        sb.append(i).append(": ").append(s).append('\n');
      }
    }
  }

  @NotNull
  public String getDatabaseStatistics() {
    StringBuilder sb = new StringBuilder();
    int[] counts = getTableCounts();
    for (int i = 0; i < counts.length; i++) {
      sb.append("category ").append(i).append(": ").append(counts[i]).append(" rows\n");
    }
    sb.append("frames: ").append(getFrameCount()).append('\n');
    sb.append("tables: ").append(getTables().length).append('\n');
    return sb.toString();
  }

  // ---------------------------------------------------------------- methods and code points

  /**
   * Stores the method record; names are string ids.
   */
  public void setMethod(int index, int classNameId, int nameId, int signatureId, int extraClassId, int extraInfoId, int flags) {
    ClassStats m = new ClassStats();
    m.depth = classNameId;
    m.instances = nameId;
    m.shallowSize = signatureId;
    m.retainedCount = extraClassId;
    m.retainedSize = extraInfoId;
    m.classWeight = flags;
    synchronized (myLock) {
      methods.put(index, m);
      myCounts[2] = methods.size();
      myMethodCache = null;
    }
  }

  /**
   * Reserves the next method id and returns it; ids start at 1.
   */
  public int addMethodSlot() {
    synchronized (myLock) {
      int index = Math.max(methods.size(), 1);
      methods.put(index, new ClassStats());
      myCounts[2] = methods.size();
      return index;
    }
  }

  /**
   * Makes the method cache include the methods stored so far, and the frame count the frames
   * recorded straight into frames.
   */
  public void load() {
    myFrameCount = Math.max(myFrameCount, frames.getMaxIndex());
    myCounts[7] = myFrameCount;
    myMethodCache = null;
    getMethodCacheArray();
  }

  public void resetMethodCache() {
    myMethodCache = null;
  }

  /**
   * Methods by id; slots without a record are null.
   */
  @NotNull
  public MethodInfo[] getMethodCacheArray() {
    MethodInfo[] cache = myMethodCache;
    if (cache == null || cache.length < methods.size()) {
      synchronized (myLock) {
        cache = new MethodInfo[methods.size()];
        for (int i = 1; i < cache.length; i++) {
          ClassStats m = methods.get(i);
          if (m != null) {
            cache[i] = new MethodInfo(this, i, StringUtils.nullToEmpty(getString(m.depth)),
                                      StringUtils.nullToEmpty(getString(m.instances)),
                                      StringUtils.orDefault(getString(m.shallowSize), "()"),
                                      StringUtils.nullToEmpty(getString(m.retainedCount)),
                                      getString(m.retainedSize), m.classWeight);
          }
        }
        myMethodCache = cache;
      }
    }
    return cache;
  }

  @Nullable
  public MethodInfo getMethodAt(int methodId) {
    MethodInfo[] cache = getMethodCacheArray();
    return methodId > 0 && methodId < cache.length ? cache[methodId] : null;
  }

  public long getInvocationCount(@NotNull MethodInfo method) {
    return callCounts.get(method.getIndex());
  }

  public boolean isSelectedMethod(int methodId) {
    return methodId > 0 && methodId < selectedMethods.size() && selectedMethods.get(methodId) != null;
  }

  /**
   * The code point (method and line) added to the database unless table already knows it.
   */
  public int internCodePoint(@NotNull CodePointTable table, int methodId, int line) {
    long key = LongIds.packKey(methodId, line);
    int id = table.get(key);
    if (id > 0) return id;
    synchronized (myLock) {
      id = Math.max(codePoints.size(), 1);
      IndexRange range = new IndexRange();
      range.startIndex = methodId;
      range.endIndex = line;
      codePoints.put(id, range);
      myCounts[16] = codePoints.size();
    }
    table.put(key, id);
    return id;
  }

  /**
   * Puts the code points of the database into table.
   */
  public void saveCodePoints(@NotNull CodePointTable table) {
    for (int id = 1; id < codePoints.size(); id++) {
      IndexRange range = codePoints.get(id);
      if (range != null) table.put(LongIds.packKey(range.startIndex, range.endIndex), id);
    }
  }

  @NotNull
  public IndexRange getOrAddRange(int codePoint) {
    return getOrAdd(codePoints, 16, codePoint, IndexRange::new);
  }

  // ---------------------------------------------------------------- frames

  public int getFrameCount() {
    return myFrameCount;
  }

  /**
   * Adds a frame with no parent, code point, child or sibling and returns its index.
   */
  public int addFrameSlot() {
    synchronized (myLock) {
      int index = myFrameCount++;
      frames.addRecord(index, -1, 0, -1, -1);
      myCounts[7] = myFrameCount;
      return index;
    }
  }

  /**
   * Makes sure the frame exists, adding empty frames up to it.
   */
  public void resetFrame(int frame) {
    while (myFrameCount <= frame) {
      addFrameSlot();
    }
  }

  public int getFrameParent(int frame) {
    return frame >= 0 && frame < myFrameCount ? frames.getForwardRef(frame) : -1;
  }

  public int getFrameCodePoint(int frame) {
    return frame >= 0 && frame < myFrameCount ? frames.getRefCount(frame) : 0;
  }

  public int getFrameFirstChild(int frame) {
    return frame >= 0 && frame < myFrameCount ? frames.getBackRef(frame) : -1;
  }

  public int getFrameNextSibling(int frame) {
    return frame >= 0 && frame < myFrameCount ? frames.getWeakRef(frame) : -1;
  }

  public void setFrameParent(int frame, int parent) {
    frames.addForwardRef(frame, parent);
  }

  public void setFrameCodePoint(int frame, int codePoint) {
    frames.setRefCount(frame, codePoint);
  }

  public void setFrameFirstChild(int frame, int child) {
    frames.addBackRef(frame, child);
  }

  public void setFrameNextSibling(int frame, int sibling) {
    frames.addWeakRef(frame, sibling);
  }

  /**
   * The frame of a stack id: stacks are kept as their top frames.
   */
  public int getFrameTop(int stackId) {
    return stackId;
  }

  public int getCaller(int frame) {
    return getFrameParent(frame);
  }

  public int getFrameMethodIndex(int frame) {
    IndexRange range = codePoints.get(getFrameCodePoint(frame));
    return range != null ? range.startIndex : 0;
  }

  /**
   * The line of the frame's code point: where its caller called it.
   */
  public int getCodePointLineCount(int frame) {
    IndexRange range = codePoints.get(getFrameCodePoint(frame));
    return range != null ? range.endIndex : 0;
  }

  public int getLine(int frame) {
    return getCodePointLineCount(frame);
  }

  @Nullable
  public MethodInfo getMethodOrNull(int frame) {
    if (frame <= 0 || frame >= myFrameCount) return null;
    return getMethodAt(getFrameMethodIndex(frame));
  }

  @NotNull
  public MethodInfo getMethodChecked(int frame) {
    MethodInfo method = getMethodOrNull(frame);
    if (method == null) throw new IllegalArgumentException("frame " + frame + " has no method");
    return method;
  }

  @Nullable
  public MethodInfo getMethod(int frame) {
    return getMethodOrNull(frame);
  }

  @Nullable
  public MethodInfo findMethod(int frame) {
    return getMethodOrNull(frame);
  }

  /**
   * The frames from stackId to the root, each with the line it is at: the line its callee was
   * called from; 0 for stackId itself.
   */
  @NotNull
  public IndexMap getParentChain(int stackId) {
    IndexMap result = new IndexMap();
    int line = 0;
    for (int frame = stackId; frame > 0; frame = getFrameParent(frame)) {
      result.put(frame, line);
      line = getCodePointLineCount(frame);
    }
    return result;
  }

  /**
   * How many frames lie from the frame to the root, the frame included.
   */
  public int countFrameDepth(int frame) {
    int depth = 0;
    for (int f = frame; f > 0; f = getFrameParent(f)) depth++;
    return depth;
  }

  /**
   * A recursive row: its method also stands on a frame above it, whose time already holds this
   * row's time.
   */
  public boolean isIgnoredRow(int frame) {
    MethodInfo method = getMethodOrNull(frame);
    for (int f = getFrameParent(frame); f > 0 && method != null; f = getFrameParent(f)) {
      if (getMethodOrNull(f) == method) return true;
    }
    return false;
  }

  // ---------------------------------------------------------------- cursors over frames

  /**
   * A cleared frame set; give it back with releaseCursor.
   */
  @NotNull
  public ObjectKey getCursor() {
    return myCursorPool.acquire();
  }

  @NotNull
  public ObjectKey acquireCursor(@NotNull ObjectKey source) {
    return myCursorPool.acquireCopyOf(source);
  }

  public void releaseCursor(@NotNull ObjectKey cursor) {
    if (cursor.getCapacity() == getCursorCapacity()) {
      myCursorPool.release(cursor);
    }
  }

  // ---------------------------------------------------------------- call tree rows

  /**
   * The row of the thread and frame; with create, a missing row is added.
   */
  public int getValueIndex(int threadIndex, int frame, boolean create) {
    long key = PackedIds.packKey(threadIndex, frame);
    synchronized (myLock) {
      int row = tfiValues.indexOf(key);
      if (row >= 0 || !create) return row;
      row = Math.max(tfiValues.size(), 1);
      setLong(tfiValues, row, key);
      myCounts[3] = tfiValues.size();
      return row;
    }
  }

  public long getRowValue(int row) {
    return row >= 0 && row < tfiValues.size() ? tfiValues.get(row) : 0;
  }

  /**
   * The thread index of the call tree row.
   */
  public int getRowFlags(int row) {
    return PackedIds.keyIndex(getRowValue(row));
  }

  /**
   * The frame of the call tree row.
   */
  public int getRowType(int row) {
    return PackedIds.keyThread(getRowValue(row));
  }

  @NotNull
  public ProfilingMode getCpuProfilingMode() {
    return myCpuMode;
  }

  /**
   * A comparison shows CPU results only when both snapshots have them, and counts only when both
   * count.
   */
  public void mergeCpuModes(@NotNull ProfilingMode mode1, @NotNull ProfilingMode mode2) {
    if (mode1.isNone() || mode2.isNone()) {
      myCpuMode = ProfilingMode.NONE;
    }
    else if (mode1 == mode2) {
      myCpuMode = mode1;
    }
    else {
      myCpuMode = mode1.isCallCounting() || mode2.isCallCounting() ? ProfilingMode.CALL_COUNTING : ProfilingMode.SAMPLING;
    }
  }

  // ---------------------------------------------------------------- threads

  /**
   * Stores the thread record (see the class comment for the fields).
   */
  public void defineThread(int id, int nameId, int groupNameId, int sampled, int threadIndex, long objectId,
                           int flags, long startTime, long endTime) {
    ThreadCounters t = new ThreadCounters();
    t.count = nameId;
    t.depth = groupNameId;
    t.maxDepth = sampled;
    t.recordId = threadIndex;
    t.startTime = objectId;
    t.flags = flags;
    t.totalTime = startTime;
    t.maxTime = endTime;
    synchronized (myLock) {
      threadCounters.put(id, t);
      myCounts[1] = threadCounters.size();
      myThreads = null;
    }
  }

  public void addThread(int id, int nameId, int groupNameId, int sampled, int threadIndex, long objectId,
                        int flags, long startTime, long endTime) {
    defineThread(id, nameId, groupNameId, sampled, threadIndex, objectId, flags, startTime, endTime);
  }

  @NotNull
  private IntKeyedMap<ProfiledThread> getThreadMap() {
    IntKeyedMap<ProfiledThread> map = myThreads;
    if (map == null) {
      synchronized (myLock) {
        map = new IntKeyedMap<>();
        for (int id = 0; id < threadCounters.size(); id++) {
          ThreadCounters t = threadCounters.get(id);
          if (t == null) continue;
          ProfiledThread thread = new ProfiledThread(this, id);
          thread.nameIndex = t.depth;
          thread.maxDepth = t.recordId;
          thread.startTime = t.totalTime;
          thread.endTime = t.maxTime;
          thread.sampled = t.maxDepth != 0;
          map.put(id, thread);
        }
        myThreads = map;
      }
    }
    return map;
  }

  @Nullable
  public ProfiledThread getThread(int id) {
    return getThreadMap().get(id);
  }

  /**
   * The thread, or a thread 0 standing for an unknown one.
   */
  @NotNull
  public ProfiledThread getThreadOrDefault(int id) {
    ProfiledThread thread = getThread(id);
    if (thread != null) return thread;
    if (myDefaultThread == null) {
      myDefaultThread = new ProfiledThread(this, 0);
    }
    return myDefaultThread;
  }

  @NotNull
  public ProfiledThread[] getThreads() {
    ProfiledThread[] result = getThreadMap().toArray(new ProfiledThread[0]);
    Arrays.sort(result, Objects.requireNonNull((a, b) -> Integer.compare(a.id, b.id)));
    return result;
  }

  @NotNull
  public String getThreadName(int id) {
    ThreadCounters t = id >= 0 && id < threadCounters.size() ? threadCounters.get(id) : null;
    String name = t != null ? getString(t.count) : null;
    return name != null ? name : "<unknown thread " + id + ">";
  }

  /**
   * Thread index of the call tree rows to thread id.
   */
  @NotNull
  public IndexMap getThreadIdMap() {
    IndexMap result = new IndexMap();
    for (ProfiledThread thread : getThreads()) {
      result.put(thread.maxDepth, thread.id);
    }
    return result;
  }

  public boolean hasInstanceSizes() {
    return !cpuTimes.isEmpty();
  }

  public boolean hasAllocationTime() {
    return !cpuCounts.isEmpty();
  }

  // ---------------------------------------------------------------- memory

  @Nullable
  public HeapSnapshot getMemoryPart() {
    return myMemoryPart;
  }

  @NotNull
  public HeapSnapshot getMemoryPartOrFail() {
    if (myMemoryPart == null) throw new IllegalStateException("no memory snapshot");
    return myMemoryPart;
  }

  public boolean hasMemoryPart() {
    return myMemoryPart != null;
  }

  @NotNull
  public AllocationMode getAllocationRecordingMode() {
    long flags = myController != null ? myController.getCachedStatus() : myHeader != null ? myHeader.snapshotFlags : 0;
    return AllocationMode.fromFlags(flags);
  }

  public boolean isAllocationRecording() {
    return getAllocationRecordingMode().isStackRecording();
  }

  public boolean hasAllocationData() {
    return !getAllocationRecordingMode().isNone() || !allocObjectCounts.isEmpty();
  }

  /**
   * How long allocations were recorded, in seconds.
   */
  public long getAllocationDurationSec() {
    return getUptimeMs() / 1000;
  }

  public long getAllocObjectCount(int allocationSite) {
    return allocObjectCounts.get(allocationSite);
  }

  @NotNull
  public String getGenerationName(int generation) {
    String name = getStringForName("generation.name." + generation);
    return name != null ? name : "#" + generation;
  }

  /**
   * When the objects of the generation were created, as a time range.
   */
  @NotNull
  public String getGenerationRange(int generation) {
    Span span = generation >= 0 && generation < allocInfos.size() ? allocInfos.get(generation) : null;
    if (span == null) return "";
    return StringUtils.formatTime(span.start) + " - " + StringUtils.formatTime(span.end);
  }

  @NotNull
  public ExceptionStore getInstanceInfos() {
    ExceptionStore store = myExceptionStore;
    if (store == null) {
      store = new ExceptionStore(this);
      myExceptionStore = store;
    }
    return store;
  }

  @NotNull
  public MonitorCollector getClassInfos() {
    MonitorCollector collector = myMonitorCollector;
    if (collector == null) {
      collector = new MonitorCollector(this);
      myMonitorCollector = collector;
    }
    return collector;
  }

  // ---------------------------------------------------------------- telemetry

  @Override
  public int getFirstIndex() {
    int limit = telemetry.size();
    for (int i = 0; i < limit; i++) {
      if (telemetry.get(i) != null) return i;
    }
    return -1;
  }

  @Override
  public int getLastIndex() {
    for (int i = telemetry.size() - 1; i >= 0; i--) {
      if (telemetry.get(i) != null) return i;
    }
    return -1;
  }

  @NotNull
  @Override
  public ThreadSnapshot getRecord(int index) {
    ThreadSnapshot sample = telemetry.get(index);
    if (sample == null) throw new IllegalArgumentException("no telemetry sample " + index);
    return sample;
  }

  /**
   * The uptime of the sample in ms.
   */
  @Override
  public long getRecordTime(int index) {
    ThreadSnapshot sample = telemetry.get(index);
    return sample != null ? sample.percent() : 0;
  }

  public long getUptimeMs(int index) {
    return getRecordTime(index);
  }

  public long getClockMs(int index) {
    return getStartTime() + getRecordTime(index);
  }

  /**
   * When the session started, in ms since the epoch.
   */
  @Override
  public long getStartTime() {
    if (myHeader != null && myFile != null) {
      return SnapshotHeader.getCreationTime(myFile, myHeader);
    }
    String value = getStringForName("yk.startTime");
    return value != null ? StringUtils.parseLong(value, 0L) : 0L;
  }

  @Override
  public long getUptimeMs() {
    int last = getLastIndex();
    return last < 0 ? 0 : getRecordTime(last);
  }

  /**
   * The end of the recorded data in ns: the last telemetry sample or the last event start,
   * whichever is later.
   */
  public long getUptimeNs() {
    long result = getUptimeMs() * 1000000L;
    if (sortedRows.length > 0) {
      int row = rowIndex.get(sortedRows[sortedRows.length - 1]);
      EventTable table = getTableForRow(row);
      if (table != null) result = Math.max(result, table.getStartTime(row));
    }
    return result;
  }

  /**
   * The value of telemetry series seriesId in the sample, -1 when the sample lacks it. Series
   * ALL_GC_COLLECTIONS is the sum of the collections of both collectors (series 7 and 8). A
   * negative id -k is the series named by string k: the property "series." + name gives its slot.
   */
  public long getTelemetryValue(int index, int seriesId) {
    ThreadSnapshot sample = index >= 0 && index < telemetry.size() ? telemetry.get(index) : null;
    if (sample == null) return -1;
    if (seriesId == ALL_GC_COLLECTIONS) {
      long young = getTelemetryValue(index, 7);
      long old = getTelemetryValue(index, 8);
      return young < 0 ? old : young + Math.max(old, 0);
    }
    if (seriesId < 0) seriesId = getNamedSeriesSlot(-seriesId);
    if (seriesId < 0 || seriesId >= sample.starts.length) return -1;
    return ByteUtils.composeLong(sample.starts[seriesId], sample.ends[seriesId]);
  }

  private int getNamedSeriesSlot(int nameId) {
    synchronized (myNamedSeries) {
      if (myNamedSeriesRevision != myRevisions[12]) {
        myNamedSeries.clear();
        myNamedSeriesRevision = myRevisions[12];
      }
      Integer slot = myNamedSeries.get(nameId);
      if (slot == null) {
        String name = getString(nameId);
        slot = name == null ? -1 : StringUtils.parseInt(getStringForName("series." + name), -1);
        myNamedSeries.put(nameId, slot);
      }
      return slot;
    }
  }

  /**
   * The property value k of the last telemetry sample, -1 without telemetry.
   */
  public long getPropertyValue(int k) {
    int last = getLastIndex();
    if (last < 0 || k < 0 || k >= 11) return -1;
    return telemetry.get(last).buckets[k];
  }

  public long getCounterValue(int k) {
    return getPropertyValue(k);
  }

  public int getProcessorCount() {
    return (int) getPropertyValue(0);
  }

  @NotNull
  public SnapshotIterator getTelemetryIterator() {
    return new SnapshotIterator(telemetry, 0);
  }

  /**
   * The samples from the given row count on.
   */
  @NotNull
  public SnapshotIterator telemetryCursor(int start) {
    return new SnapshotIterator(telemetry, start);
  }

  /**
   * The captured snapshots from the given row on.
   */
  @NotNull
  public RecordIterator<ValueStats> getRecords(int offset) {
    return new RecordIterator<>(captures, offset);
  }

  @Nullable
  public String getTelemetryUnavailableReason() {
    if (getLastIndex() >= 0) return null;
    return myController != null ? "Telemetry is not available yet" : "The snapshot contains no telemetry";
  }

  @NotNull
  @Override
  public RadioOption getOptions() {
    return myRadioOption;
  }

  @Override
  public void setOptions(@NotNull RadioOption radioOption) {
    myRadioOption = radioOption;
    fireReset();
  }

  private void fireReset() {
    for (Visitor<ThreadSnapshot> visitor : myVisitors) {
      visitor.onReset(this);
    }
  }

  @NotNull
  public RadioOption getRadioOption() {
    return getOptions();
  }

  @NotNull
  @Override
  public TimeUnit2 getFilter() {
    return myTimeFilter;
  }

  @Override
  public void setFilter(@NotNull TimeUnit2 timeUnit2) {
    myTimeFilter = timeUnit2;
    fireReset();
  }

  /**
   * Pools named by the properties pool.N.name, heap pools marked by pool.N.heap=true; pool N uses
   * telemetry series 100 + 2N (used) and 101 + 2N (committed), in KB.
   */
  @NotNull
  private PoolDescriptor[] getPools(boolean heap) {
    ArrayList<PoolDescriptor> result = new ArrayList<>();
    for (int i = 0; ; i++) {
      String name = getStringForName("pool." + i + ".name");
      if (name == null) break;
      if (Boolean.parseBoolean(getStringForName("pool." + i + ".heap")) == heap) {
        result.add(new MemoryPool(name, 100 + 2 * i));
      }
    }
    return result.toArray(new PoolDescriptor[0]);
  }

  @NotNull
  public PoolDescriptor[] getHeapPools() {
    return getPools(true);
  }

  @NotNull
  public PoolDescriptor[] getNonHeapPools() {
    return getPools(false);
  }

  /**
   * The collectors named by the properties collector.name.1 (young) and collector.name.2 (old),
   * with their collection counts as telemetry series 7 and 8.
   */
  @NotNull
  public TelemetryGroup[] getGcCounters() {
    ArrayList<TelemetryGroup> result = new ArrayList<>();
    for (int id = 7; id <= 8; id++) {
      String name = getStringForName("collector.name." + (id - 6));
      if (name != null) result.add(new TelemetryGroup(name, id));
    }
    return result.toArray(new TelemetryGroup[0]);
  }

  /**
   * Collections of all collectors: telemetry series ALL_GC_COLLECTIONS.
   */
  @NotNull
  public TelemetryGroup getAllGcCounters() {
    return new TelemetryGroup("All collectors", ALL_GC_COLLECTIONS);
  }

  @NotNull
  public ArrayList<String> getCollectors() {
    ArrayList<String> result = new ArrayList<>();
    for (TelemetryGroup group : getGcCounters()) {
      result.add(group.myName);
    }
    return result;
  }

  @Override
  public String toString() {
    return "SnapshotDatabase{" + (myFile != null ? myFile.getName() : myController != null ? "live" : "merged") + "}";
  }
}
