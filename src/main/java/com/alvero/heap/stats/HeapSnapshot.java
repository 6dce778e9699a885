/*
 * Wraps a heap snapshot whose object graph lives in native storage reached through nativeHandle,
 * and adds Java-side caches and derived data: the class and loader id of each object, root flags
 * and root names, the reachable, strong and finalizer sets, retained sizes from the dominator
 * tree, and per-frame allocation totals. The constructor builds these in a fixed order because
 * later steps read earlier results, and it creates MemStats last from the finished object.
 * Primitive values, arrays and strings are read from the snapshot file through one
 * RandomAccessFile, and each such read is synchronized on the instance because the seek and the
 * read share its file pointer and buffers. Temporary object sets come from a pool and are handed
 * back with releaseMarker.
 */
package com.alvero.heap.stats;

import com.alvero.Natives;
import com.alvero.collections.primitive.GroupedMap;
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntObjectProcedure;
import com.alvero.collections.primitive.IntByteMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.collections.primitive.ValueVisitor;
import com.alvero.heapsnapshot.SnapshotNodes;
import com.alvero.snapshot2.BitMarker;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.ByteUtils;
import com.alvero.snapshot2.MarkerPool;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotException;
import com.alvero.snapshot2.Span;
import com.alvero.heap.convert.HeapView;
import com.alvero.heap.convert.ReferenceFilter;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.Assertions;
import com.alvero.util.BoolFlag;
import com.alvero.util.ChunkStats;
import com.alvero.util.FileUtils;
import com.alvero.util.IndexedTable;
import com.alvero.collections.primitive.IntArray;
import com.alvero.collections.primitive.IntGroupMap;
import com.alvero.util.MathUtil;
import com.alvero.util.NativeBootstrap;
import com.alvero.util.ObjectUtil;
import com.alvero.util.ProfilerException;
import com.alvero.util.RecordEntry;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.Logger2.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Per-object queries take an object id from 1 to getObjectCount() - 1. Id 0 stands for "no object"
 * in references, in dominators and in class lookups, so loops over objects start at 1.
 */
public final class HeapSnapshot {

  /**
   * Read once when the class loads, from setting yk.dominators, which defaults to true. When it is
   * false, the constructor skips the native dominator pass and stores each object's shallow size
   * as its retained size.
   */
  public static final boolean DOMINATORS_ENABLED = Settings.getBoolean("yk.dominators", true);

  public static final String CLASS_VALUE_MAP = "classValueMap";
  /**
   * Several of these constants are used as plain numbers elsewhere in the class. KIND_ZERO serves
   * as dimension index 0, as a zero byte and as "no dominator". KIND_C is the count given to the
   * class-0 group, and KIND_D is the threshold of two used when grouping.
   */
  public static final int KIND_A = 0;
  public static final int KIND_B = 1;
  public static final int KIND_C = 1;
  public static final int KIND_D = 2;
  public static final int KIND_E = 3;
  public static final int KIND_F = 4;
  public static final int KIND_G = 5;
  public static final int KIND_ZERO = 0;
  private static final String READ_ERROR_TEXT = "<Error reading from snapshot>";
  /**
   * When true, a local root tied to a mapped thread row is attached as a reference of that row
   * object instead of being recorded as a root, and getNodeFlags can strip the local root bits.
   */
  public final boolean localFlagsEnabled;
  /**
   * A 1024-byte buffer shared by readStringPart under the instance lock. Its length is also the
   * cutoff for reading a Latin-1 string in a single pass.
   */
  private final byte[] byteBuffer = new byte[1024];
  /**
   * Ids of all class objects. The constructor asserts that each one is non-zero and pre-fills its
   * loader in classAndLoaderCache.
   */
  private final int[] classIds;
  private final com.alvero.ak.dominator.RetainedSizeContext retainedContext;
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final MemStats memStats;
  private final int objectCount;
  /**
   * Per-object byte of root-type bits. Each root key ORs its type bit in, so an object that is a
   * root of several types carries several bits.
   */
  private final IntByteMap markFlags;
  final FileHolder fileHolder;
  @NotNull
  private final DualIndexMap classAndLoaderCache;
  @Nullable
  private final IntSet extraRefs;
  @Nullable
  private final WebAppIndex webAppIndex;
  @Nullable
  private CodePointIndex codePointIndex;
  @Nullable
  public final SnapshotNodes externalIndex;
  /**
   * Filled either by propagateRetainedSizes or, without dominators, with the shallow sizes. It
   * starts empty for objectCount objects.
   */
  private final CompressedSizeTable retainedSizes;
  private final CompressedSizeTable shallowSizes;
  /**
   * Objects flagged in this marker have their array data shortened to a single element by
   * readBytes when spot is true, and are counted as having no zero elements by countZeroes.
   */
  private final BitMarker weakFlagged;
  /**
   * Reachability sets that getReferenceKind checks in order: reachableSet, then strongSet, then
   * finalizerSet. objectsSet's capacity is the upper bound of several per-object loops.
   */
  private final ObjectNode finalizerSet;
  private final ObjectNode strongSet;
  private final ObjectNode reachableSet;
  private final ObjectNode objectsSet;
  /**
   * Maps a class signature to its class id. findClassId stores -1 here for a signature it did not
   * find, so repeated misses skip the scan.
   */
  private final IdentityMap<String> classIdCache = new IdentityMap<>();
  @NotNull
  public final IntKeyedMap<String> classNames = new IntKeyedMap<>();
  /**
   * Passed to every Natives call. The constructor asserts that it is non-zero.
   */
  private final long nativeHandle;
  private final Object handleLock;
  /**
   * Per-frame totals indexed by frame id. They are allocated only when the database records
   * allocation stacks and stay null otherwise, which is why the matching getters return 0 in that
   * mode.
   */
  private final long[] allocSizes;
  private final long[] allocCounts;
  private final long[] allocRetainedSizes;
  private final long[] retainedArrayA;
  private final long[] retainedArrayB;
  private final long[] retainedArrayC;
  /**
   * An 8192-byte chunk buffer used by countZeroes under the instance lock.
   */
  private final byte[] scratchBuffer = new byte[8192];
  @NotNull
  private final SizeCalculator sizeCalculator;
  private ClassTreeIndex classGroup;
  private ClassTreeIndex rootClassGroup;
  /**
   * Resolves a class signature to its id the first time it is needed and keeps the id. -1 means
   * "not resolved yet". classIdOrThrow throws when the class is absent, and then cachedId stays
   * -1, so the next call tries again.
   */
  private final class ClassRef {
    private final String className;
    private int cachedId;
    public ClassRef(String className) {
      this.className = className;
      this.cachedId = -1;
    }
    public int resolve() {
      if (cachedId == -1) {
        cachedId = classIdOrThrow(className);
      }
      return cachedId;
    }
  }
  private final ClassRef arrayClassRef;
  private final ClassRef plainClassRef;
  private final ClassRef stringClassRef;
  /**
   * Ids of every class whose signature is "char[]". readDataSize returns a data position only for
   * objects whose class id is in this list.
   */
  @NotNull private final IntList charArrayIds;
  /**
   * Indexes of primitive fields, with a negative value meaning the field is absent.
   * hasCompactOffsets and hasCompactLengths test exactly that.
   */
  private final int compactOffsetField;
  private final int compactLengthField;
  private final int reservedSlotA;
  private final int reservedSlotB;
  /**
   * These markers are acquired only when the matching field index is present, and are null
   * otherwise.
   */
  private final ObjectNode reachableFlags;
  private final ObjectNode checkedFlags;
  private final ObjectNode weakValues;
  private final ObjectNode weakFlags;
  @NotNull private final GroupedMap<AppDomain> domainById;
  @NotNull private final IntKeyedMap<HeapClass> outgoingCache;
  private final boolean bigEndian;
  private final String name;
  private final File snapshotFile;
  /**
   * Holds ClassKey objects whose ordinal equals their array position, as toClassKeys checks.
   */
  private final ClassKey[] classKeys;
  private final IndexedTable<ClassInfo> classTable;
  /**
   * Keyed by ByteUtils.composeLong(row id, local root id). The value is the sorted, comma-joined
   * set of root field names for that pair.
   */
  private final GroupedMap<String> edgeNames = new GroupedMap<>();
  @NotNull private final IntKeyedMap<PathEntry> objectsAll;
  /**
   * Extents per object for arrays with more than one dimension. An object missing here is treated
   * as a one-dimensional array with its native length.
   */
  @NotNull private final IntKeyedMap<int[]> dimensionArrays;
  @NotNull public final IntKeyedMap<int[]> dimensionArraysView;
  @Nullable private OopsWidth oopsWidth;
  @NotNull public final IndexMap referenceTable;
  @NotNull public final IndexMap frameTable;
  @NotNull public final IndexMap frameMap = new IndexMap();
  /**
   * The reverse of frameTable, built in the constructor. getDisplayId uses it when there is no
   * external index.
   */
  @NotNull private final IndexMap classIdMap = new IndexMap();
  @NotNull private final HashMap<AppDomain, PathEntry[]> fieldsByClass = new HashMap<>();
  @NotNull public final IdRegistry<ClassTreeNode> classRefs = new IdRegistry<>();
  @NotNull public final IdRegistry<CacheableItem> cacheables = new IdRegistry<>();
  @NotNull public final IdRegistry<HeapClass> heapClasses = new IdRegistry<>();
  /**
   * -1 until getMaxGeneration has run once; after that it holds the cached result.
   */
  private int maxGenCache = -1;
  @Nullable private SerializationAnalyzer serializationAnalyzer;
  @Nullable private RetainedSizeCalculator retainedSizeCalculator;
  public final NumberStore numberStore = new NumberStore();
  @NotNull private final TypeSignatures typeSignatures;
  /**
   * null until isBigEndian has run; after that it holds the detected flag.
   */
  private Boolean bigEndianCache;
  private ReferenceCounter referenceCounter;
  private ReferrerKey[] rootKeys;
  /**
   * Ascending ids of the roots that were not folded into a row object. These are the seeds for the
   * strong-set traversal and the roots of the dominator computation.
   */
  private final int[] sortedRoots;
  /**
   * A pool of ObjectNode markers sized to this snapshot. acquireMarker, acquireUnreachable and
   * copyOf take from it, and releaseMarker returns to it.
   */
  private final MarkerPool<ObjectNode> tempSetPool;
  /**
   * Built lazily by getGraphView and then reused.
   */
  private ReferenceFilter hierarchyCache;

  /**
   * Builds the derived state in an order where each step reads only what came before: class and
   * loader caches, root marks with local roots folded into their rows, sorted roots, then the
   * strong set and finalizer set, then root names and allocation totals, then dominators and
   * retained sizes, then grouping of entries by app domain, and MemStats last. Throws
   * FileNotFoundException when the snapshot file cannot be opened for reading.
   */
  public HeapSnapshot(
      @NotNull final File snapshotFile,
      @NotNull final NativeHeapSnapshot data,
      @NotNull SnapshotDatabase myDb,
      @Nullable final SnapshotNodes index,
      @NotNull final int[] classIds,
      @NotNull final ReferrerKey[] rootKeys,
      @Nullable OopsWidth oopsWidth,
      @NotNull ArrayList<ClassKey> classKeyList,
      @NotNull IndexMap remap,
      final boolean localFlagsEnabled) throws FileNotFoundException {
    Log.info("initMemPart: 0");
    this.snapshotFile = snapshotFile;
    // The file is opened read-only once here. Every later read seeks on this same handle inside a
    // synchronized block.
    this.fileHolder = new FileHolder(new RandomAccessFile(snapshotFile, "r"));

    this.externalIndex = index;
    this.typeSignatures = data.getTypeSignatures();
    this.localFlagsEnabled = localFlagsEnabled;
    this.plainClassRef = new ClassRef(ClassNames.objectClassName());
    this.arrayClassRef = new ClassRef(ClassNames.arrayClassName());
    this.stringClassRef = new ClassRef(ClassNames.stringClassName());
    this.objectsAll = data.objectsAll;
    this.domainById = data.appDomains;
    this.referenceTable = data.referenceTable;
    this.bigEndian = data.bigEndian;
    this.dimensionArrays = data.arrayExtents;
    this.dimensionArraysView = data.arrayIndexes;
    this.nativeHandle = data.storageHandle;
    if (nativeHandle == 0L) Assertions.fail();
    this.handleLock = data.releaser;
    objectCount = data.objectCount;
    this.classTable = data.snapshotObjects;
    this.name = data.describeCounts();
    this.frameTable = data.frameTable;
    // Inverts frameTable so that classIdMap maps each value back to its key.
    frameTable.forEach((key, value) -> {
      classIdMap.put(value, key);
      return true;
    });
    this.weakFlagged = data.marker;
    this.shallowSizes = data.shallowSizes;
    retainedSizes = new CompressedSizeTable(objectCount);
    classAndLoaderCache = DualIndexMap.create(objectCount, classIds);
    // Copies each object's class id from the builder, starting at 1 because id 0 means no object.
    for (int i = 1; i < objectCount; i++) {
      classAndLoaderCache.setValue(i, data.getClassIdOf(i));
    }
    // The builder's class id cache is cleared once its contents are in classAndLoaderCache.
    data.classIdCache = null;
    for (int classId : classIds) {
      if (classId == 0) Assertions.fail();
      // Slot 1 of a class object holds its class loader. It is pre-filled per class so that
      // getClassLoaderId hits the cache.
      final int loaderId = referenceAt(classId, 1);
      classAndLoaderCache.setSecondaryValue(classId, loaderId);
    }
    // Starts with room for 1000 entries and a load factor of 1.
    markFlags = new IntByteMap(1000, 1f);
    this.myDb = myDb;
    this.classIds = classIds;
    this.rootKeys = rootKeys;
    // HPROF and PHD snapshots must supply the pointer width. For other formats it may be null, and
    // getBitness then detects it on first use.
    if ((myDb.isHprofVanilla() || myDb.isPhd()) && oopsWidth == null) {
      Assertions.fail();
    }
    this.oopsWidth = oopsWidth;
    classKeys = toClassKeys(classKeyList);
    // frameMap maps row ids back to thread ids. getAllocatorThread reads it.
    remap.forEach((key, value) -> {
      frameMap.put(value, key);
      return true;
    });
    Log.info("initMemPart: 1");
    // The pool creates markers bound to this snapshot. acceptsCapacity returns true, so any pooled
    // marker may be handed out again.
    this.tempSetPool = new MarkerPool<ObjectNode>(myDb) {
      @NotNull
      protected ObjectNode createNode() {
        return new ObjectNode(identifier, HeapSnapshot.this);
      }

      @Override
      protected boolean acceptsCapacity(final int capacity) {
        return true;
      }

      @Override
      @NotNull
      protected ObjectNode createMarker() {
        final ObjectNode node = createNode();
        if (node == null) {
           throw new IllegalStateException("Method must not return null");
        }
        return node;
      }
    };
    // mark roots
    final IntSet recordedRoots = new IntSet();
    final IntGroupMap locals = new IntGroupMap();
    // For each root key, its type bit is ORed into markFlags first. A local root whose thread maps
    // to a non-zero row is then grouped under that row in locals and its field name is merged into
    // edgeNames. Such a root skips recordedRoots. Every other root key, including a local root
    // whose thread has no row, is recorded as a root.
    rootKeysLoop : for (ReferrerKey key : rootKeys) {
      int id = key.nodeId;
      markFlags.put(id, (byte) (markFlags.get(id) | key.rootType.getBit()));
      if (localFlagsEnabled && key.rootType.isLocal()) {
        final ProfiledThread thread = key.fieldRef;
        if (thread != null) {
          final int traceId = thread.id;
          final int rowId = remap.get(traceId);
          if (rowId != 0) {
            if (id != rowId) {
              locals.add(rowId, id);
              final String name = key.fieldName(myDb);
              if (name != null) {
                // Uses the same key layout as getEdgeName(row id, object id).
                final long shifted = ByteUtils.composeLong(rowId, id);
                final String old = this.edgeNames.get(shifted);
                final String name2;
                if (old == null) { name2 = name; }
                else {
                  // Merges a new name into the existing comma-separated list. A name already
                  // present leaves the string unchanged. Otherwise the names are sorted and joined
                  // again: for example, existing "a,c" plus "b" gives the names a, b, c in that
                  // order.
                  final List<String> splitted = Arrays.asList(old.split(","));
                  if (splitted.contains(name)) {
                    name2 = old;
                  }
                  else {
                    final ArrayList<String> names = new ArrayList<String>(splitted);
                    names.add(name);
                    Collections.sort(names);
                    final StringBuilder builder = new StringBuilder(old.length() + name.length() + 1);
                    for (final String item : names) StringUtils.appendTo(builder, item, ',');
                    name2 = builder.toString();
                  }
                }
                this.edgeNames.put(shifted, name2);
              }
            }
            // Reached even when the root is its own row object, so such a root is neither grouped
            // nor recorded.
            continue rootKeysLoop;
          }
        }
      }
      recordedRoots.add(id);
    }
    // attach the grouped local roots as references of their owner objects
    final HeapView view = HeapView.wrapSource(this);
    for (final int traceId : locals.keys()) {
      final IntSet locals2 = locals.get(traceId);
      if (locals2 == null) Assertions.fail();
      if (locals2.isEmpty()) Assertions.fail();
      addReferrers(view, traceId, locals2.toArray());
    }
    // Sorted ascending, because this array is handed directly to the native dominator computation
    // as its roots.
    this.sortedRoots = recordedRoots.toArray();
    Arrays.sort(this.sortedRoots);
    // reachableSet's words are passed to the native dominator computation below. getReferenceKind
    // treats an object that is not set here as unreachable.
    this.reachableSet = acquireMarker();
    this.sizeCalculator = new SizeCalculator(this, reachableSet);
    this.objectsSet = acquireMarker();
    // Inverted from its empty state so that it covers the object ids. Its capacity then bounds the
    // per-object loops.
    objectsSet.invert();
    final ProgressMonitor fpm = ProgressMonitor.getInstance();
    fpm.setStep(10);
    final ReferenceFilter view2 = getGraphView();
    fpm.setStep(12);
    // The strong set comes from a native traversal seeded with sortedRoots. computeFinalizerSet
    // reads it and may shrink it, so it must be built first.
    this.strongSet = computeStrongSet(view2, false);
    fpm.setStep(20);
    // computeFinalizerSet may replace rootKeys and clear entries in markFlags. The root-name loop
    // that follows reads this.rootKeys, so it has to run after this call.
    this.finalizerSet = computeFinalizerSet(view2);
    // Collects, per object id, the distinct non-empty root field names. Each set is then sorted
    // and stored in classNames joined with ", ".
    final IntKeyedMap<HashSet<String>> map = new IntKeyedMap<HashSet<String>>();
    for (final ReferrerKey root : this.rootKeys) {
      final int id = root.nodeId;
      final String name = root.fieldName(myDb);
      if (!StringUtils.isNullOrEmpty(name)) {
        HashSet<String> set = map.get(id);
        if (set == null) {
          set = new HashSet<String>();
          map.put(id, set);
        }
        set.add(name);
      }
    }
    map.forEachEntry((IntObjectProcedure<HashSet<String>>) (key, value) -> {
      final ArrayList<String> names = new ArrayList<String>(value);
      Collections.sort(names);
      classNames.put(key, StringUtils.join(names, ", ", false));
      return true;
    });
    fpm.setStep(30);
    Log.info("initMemPart: 2");
    // Only in stack-recording mode: walks every object that has an allocator frame and adds it to
    // its thread's per-frame counters and to the per-frame arrays.
    if (this.myDb.getAllocationRecordingMode().isStackRecording()) {
      final int frameCount = myDb.getFrameCount();
      final long[] allocCounts = new long[frameCount];
      this.allocCounts = allocCounts;
      final long[] allocSizes = new long[frameCount];
      this.allocSizes = allocSizes;
      final long[] retainedArrayA = new long[frameCount];
      this.retainedArrayA = retainedArrayA;
      final long[] allocRetainedSizes = new long[frameCount];
      this.allocRetainedSizes = allocRetainedSizes;
      final int capacity4 = getObjectsSet().getCapacity();
      for (int id2 = 1; id2 < capacity4; ++id2) {
        if (hasAllocatorFrame(id2)) {
          final ProfiledThread thread2 = myDb.getThreadOrDefault(getAllocatorTrn(id2));
          // 1 for strongly reachable objects and 0 otherwise. Only strongly reachable objects
          // count toward retainedArrayA and allocRetainedSizes.
          final int reference = getReferenceKind(id2) == ReachabilityLevel.STRONG ? 1 : 0;
          final long shallowSizeRaw = getShallowSizeRaw(id2);
          // Locates the allocation record for the thread depth and the raw frame. For a strongly
          // reachable object its start is lowered by one and its end by the shallow size. An end
          // smaller than the size is logged and set to 0 instead of going negative. For any other
          // object, its age is added to step.
          final int index2 = myDb.getValueIndex(thread2.maxDepth, getAllocatorFrameRaw(id2), false);
          if (index2 != -1) {
            final Span span = myDb.allocInfos.get(index2);
            if (span == null) Assertions.fail();
            if (reference != 0) {
              span.start -= 1L;
              if (span.end >= shallowSizeRaw) span.end -= shallowSizeRaw;
              else {
                Log.warn("T_ALLOC_INFO: negative size (" + span.end + " - "
                    + shallowSizeRaw + ") tfi=" + index2 + " obj=" + id2 + " of "
                    + getClassInfoForObject(id2).getSignature());
                span.end = 0;
              }
            }
            else {
              span.step += getAgeMs(id2);
            }
          }
          // data per frame
          for (int frameId = getAllocatorFrame(id2); frameId != -1; frameId = myDb.getFrameParent(frameId)) {
            thread2.cpuTimes.add(frameId, 1L);
            thread2.waitTimes.add(frameId, shallowSizeRaw);
            if (reference != 0) {
              thread2.blockTimes.add(frameId, 1L);
              thread2.allocTimes.add(frameId, shallowSizeRaw);
            }
            allocCounts[frameId] += 1L;
            allocSizes[frameId] += shallowSizeRaw;
            if (reference != 0) {
              retainedArrayA[frameId] += 1L;
              allocRetainedSizes[frameId] += shallowSizeRaw;
            }
          }
        }
      }
      final long[] retainedArrayB = new long[frameCount];
      this.retainedArrayB = retainedArrayB;
      final long[] retainedArrayC = new long[frameCount];
      this.retainedArrayC = retainedArrayC;
      // Runs after the spans were adjusted above. It adds each span's start to retainedArrayB and
      // its end to retainedArrayC along every frame chain.
      accumulateAllocStats(myDb, retainedArrayB, retainedArrayC, true);
    }
    else {
      this.retainedArrayB = null;
      this.retainedArrayC = null;
      this.allocCounts = null;
      this.allocSizes = null;
      this.retainedArrayA = null;
      this.allocRetainedSizes = null;
    }
    fpm.finish();
    Log.info("initMemPart: 3");
    fpm.finish();
    final String loading_message_ = "Performing final tasks loading the snapshot: ";
    fpm.setText(loading_message_ + " 1/4");
    fpm.setIndeterminate(true);
    // The native pass writes its input and dominator data to temporary files at dc's paths, and
    // dc.cleanup runs whether or not it succeeds. On failure, the low_mem setting leads to a
    // message about temporary directory space. Otherwise the log file is copied to stderr when
    // yk.agent.path is set, and a message suggesting the low_mem workaround is thrown.
    if (DOMINATORS_ENABLED) {
      final DominatorComputation dc = new DominatorComputation(this.myDb.getSnapshotFileOrFail().getAbsolutePath());
      try {
        Natives.computeDominatorsImpl(
            dc.inputPath,
            dc.dominatorPath,
            TempFiles.readTempDirSetting(),
            dc::run,
            nativeHandle,
            getDominatorRoots(),
            reachableSet.words
        );
        Log.info("initMemPart: 5.1");
      } catch (Exception e) {
        if ("low_mem".equals(Settings.getString("yk.dom", "snca"))) {
          final File tmp;
          try {
            tmp = TempFiles.getTempDir();
          } catch (IOException e1) {
            throw new ProfilerException("Cannot open snapshot: dominator computing failed due to a problem with temporary directory", e1);
          }
          throw new SnapshotLoadException("Cannot open snapshot: dominator computing failed.\n\n" +
              "Please ensure that the temporary directory " + FileUtils.getPath(tmp) + " has enough free disk space.\n\n" +
              "To use alternate directory for temporary files:\n\n" +
              "1) Open " + NativeBootstrap.CONFIG_FILE + " in a text editor\n" +
              "2) Add or edit the line -Dyk.tmp.dir=<your custom directory>\n" +
              "3) Save the file\n" +
              "4) Restart the profiler UI\n\n" +
              "If this does not help, please contact support@vendor.example\n" +
              "and provide the log file " + Natives.getLogFilePath(), e
          );
        }
        if (!Settings.getString("yk.agent.path", "").isEmpty()) {
          final String logFile = Natives.getLogFilePath();
          System.err.println("<<<<<<<<<<< Start of log file content: " + logFile + " >>>>>>>>>>>>");
          try {
            final String content = FileUtils.readText(new File(logFile));
            System.err.println(content);
          } catch (IOException e1) {
          }
          System.err.println("<<<<<<<<<<< End of log file content: " + logFile + " >>>>>>>>>>>>");
        }
        throw new SnapshotLoadException("Cannot open snapshot: dominator computing failed.\n\n" +
            "Please try the following workaround:\n\n" +
            "1) Open " + NativeBootstrap.CONFIG_FILE + " in a text editor\n" +
            "2) Uncomment the line -Dyk.dom=low_mem\n" +
            "3) Save the file\n" +
            "4) Restart the profiler UI\n\n" +
            "If this does not help, please contact support@vendor.example\n" +
            "and provide the log file " + Natives.getLogFilePath(), e
        );
      } finally {
        dc.cleanup();
      }
      // Needs getDominator to answer for every object, so it runs only after the native
      // computation succeeded.
      propagateRetainedSizes();
      Log.info("initMemPart: 5.2");
    }
    else {
      Log.info("initMemPart: skipping dominator computing");
      // Without dominators, each object retains only itself. A shallow size of zero or less fails
      // the assertion.
      for (int id3 = getObjectCount() - 1; id3 >= 1; --id3) {
        final long shallow = getShallowSizeRaw(id3);
        if (shallow <= 0L) Assertions.fail();
        retainedSizes.write(id3, shallow);
      }
    }
    fpm.finish();
    fpm.setText(loading_message_ + " 2/4");
    Log.info("initMemPart: task 2/4");
    // The four field indexes are final and assigned only here.
    reservedSlotB = -1;
    compactOffsetField = -1;
    reservedSlotA = -1;
    compactLengthField = -1;
    if (hasCompactOffsets()) {
      this.reachableFlags = acquireMarker();
      this.checkedFlags = acquireMarker();
    }
    else {
      this.reachableFlags = null;
      this.checkedFlags = null;
    }
    if (hasCompactLengths()) {
      this.weakValues = acquireMarker();
      this.weakFlags = acquireMarker();
    }
    else {
      this.weakValues = null;
      this.weakFlags = null;
    }
    // Must be set before any readDataSize call, because that method only accepts objects of these
    // classes.
    this.charArrayIds = findClassIds("char[]");
    // Every PathEntry starts in allRoots. An entry whose id maps to an app domain moves into that
    // domain's set. Entries left over are stored under AppDomain.UNKNOWN.
    final HashSet<PathEntry> allRoots = new HashSet<PathEntry>();
    final GroupedMap<PathEntry> eps = new GroupedMap<PathEntry>();
    objectsAll.forEachEntry((key, value) -> {
      eps.put(value.getId(), value);
      allRoots.add(value);
      return true;
    });
    final HashMap<AppDomain, HashSet<PathEntry>> domainMap = new HashMap<>();
    domainById.forEachEntry((key, domain) -> {
      // computeIfAbsent runs before the lookup, so a domain with no matching entry still gets an
      // empty array in fieldsByClass.
      final HashSet<PathEntry> foundEntries = domainMap.computeIfAbsent(domain, value -> new HashSet<>());
      final PathEntry entry = eps.get(key);
      if (entry != null) {
        foundEntries.add(entry);
        allRoots.remove(entry);
      }
      return true;
    });
    for (final Map.Entry<AppDomain, HashSet<PathEntry>> e : domainMap.entrySet()) {
      final HashSet<PathEntry> foundEntries = e.getValue();
      fieldsByClass.put(e.getKey(), foundEntries.toArray(PathEntry.EMPTY));
    }
    if (!allRoots.isEmpty()) {
      fieldsByClass.put(AppDomain.UNKNOWN, allRoots.toArray(PathEntry.EMPTY));
    }
    // Receives every domain key, including AppDomain.UNKNOWN when leftover entries exist.
    AppDomainPaths.resolveAppPaths(this, fieldsByClass.keySet());
    this.webAppIndex = null;
    fpm.finish();
    fpm.setText(loading_message_ + " 3/4");
    Log.info("initMemPart: task 3/4");
    extraRefs = null;
    this.outgoingCache = new IntKeyedMap<>(0);
    // Built from the finished objectsSet and strongSet. The shared A and B retained-size results
    // returned by the getters below come from it.
    this.retainedContext = new com.alvero.ak.dominator.RetainedSizeContext(this.getObjectsSet(), this.strongSet);
    fpm.finish();
    fpm.setText(loading_message_ + " 4/4");
    Log.info("initMemPart: task 4/4 (MemStatistics)");
    // Created last because it receives this fully built snapshot.
    this.memStats = new MemStats(this);

    Log.info("initMemPart: done; storage stats:\n" + describeStorage());
  }

  /**
   * A native generation of 0 is treated as unknown and reported as the highest generation. For
   * example, with generations 1 to 4 present, 0 becomes 4.
   */
  public int getGenerationOr(int i) {
    final int gen = readGeneration(i);
    if (gen == 0) return getMaxGeneration();
    return gen;
  }

  /**
   * Returns the highest index, from 1 up, whose generation entry is non-null, and caches it. An
   * empty table gives 0. A non-empty table with entries only at index 0 throws RuntimeException.
   * For example, entries [x, null, g, null] give 2.
   */
  public int getMaxGeneration() {
    if (maxGenCache != -1) return maxGenCache;
    final IndexedTable<?> table = getDatabase().generations;
    if (table.isEmpty()) return (maxGenCache = 0);
    for (int i = table.size() - 1; i >= 1; --i) {
      if (table.get(i) != null) {
        return (maxGenCache = i);
      }
    }
    throw new RuntimeException();
  }

  private int readGeneration(int objectId) {
    return Natives.getGenerationImpl(nativeHandle, objectId);
  }

  public long getRetainedSizeRaw(int i) {
    return retainedSizes.read(i);
  }

  public long getShallowSizeRaw(int i) {
    return shallowSizes.read(i);
  }

  /**
   * Checks the cache first. Otherwise it reads reference slot 0 of the object. If that slot is 0,
   * it falls back to the array class for array-like objects and to the plain object class for
   * others. The result is cached in either case.
   */
  public int getClassId(int id) {
    final int cached = classAndLoaderCache.getValue(id);
    if (cached > 0) return cached;
    int objectClassId = referenceAt(id, 0);
    if (objectClassId == 0) {
      objectClassId = isArrayLike(id) ? arrayClassRef.resolve() : plainClassRef.resolve();
      if (objectClassId == 0) {
        Assertions.fail();
      }
    }
    classAndLoaderCache.setValue(id, objectClassId);
    return objectClassId;
  }

  /**
   * Reads reference slot 1 of the class (or of the object itself when it is a class) and caches
   * the loader under that class id. The constructor has already filled the cache for every class
   * in classIds.
   */
  public int getClassLoaderId(int i) {
    final int cachedLoaderId = classAndLoaderCache.getSecondaryValue(i);
    if (cachedLoaderId >= 0) return cachedLoaderId;
    final int id = resolveId(i);
    if (id == 0) Assertions.fail();
    final int loaderId = referenceAt(id, 1);
    classAndLoaderCache.setSecondaryValue(id, loaderId);
    return loaderId;
  }

  /**
   * Returns the path entry for the object's class, or for the object itself when it is a class.
   * PathEntry.UNKNOWN is returned when objectsAll has no entry.
   */
  @NotNull
  public PathEntry getFrame(int i) {
    final int id = resolveId(i);
    if (id == 0) Assertions.fail();
    final PathEntry entry = objectsAll.get(id);
    return ObjectUtil.orDefault(entry, PathEntry.UNKNOWN);
  }

  // returns the id itself for a class object, otherwise the id of its class
  public int resolveId(int id) {
    return isClassObject(id) ? id : getClassId(id);
  }

  @NotNull
  public PathEntry[] getEntriesOf(AppDomain app) {
    return ObjectUtil.orDefault(fieldsByClass.get(app), PathEntry.EMPTY);
  }

  @NotNull
  public AppDomain getDomainOf(PathEntry root) {
    return ObjectUtil.orDefault(domainById.get(root.getId()), AppDomain.UNKNOWN);
  }

  public int getRefCount(int i) {
    return Natives.getRefCountImpl(nativeHandle, i);
  }

  /**
   * Ids at or beyond objectCount are ignored without error. Offset 0 is the class slot, so writing
   * it also updates the class cache and requires a positive class id, otherwise a
   * SnapshotException is thrown.
   */
  public void setReference(int objectId, int classIdOrZero, int offset) {
    if (objectId >= objectCount) return;
    if (objectId == 0) Assertions.fail();
    if (offset < 0) Assertions.fail();
    Natives.setRefImpl(nativeHandle, objectId, classIdOrZero, offset);
    if (offset == 0) {
      if (classIdOrZero <= 0) throw new SnapshotException(snapshotFile, "invalid class reference " + classIdOrZero);
      classAndLoaderCache.setValue(objectId, classIdOrZero);
    }
  }

  public int referenceAt(int objectId, int offset) {
    return Natives.getRefImpl(nativeHandle, objectId, offset);
  }

  public boolean isStringInstance(int id) {
    return getClassId(id) == stringClassRef.resolve();
  }

  /**
   * readDataSize returns the file position of the data, or 0 when the object has none.
   */
  public boolean hasStringValue(int id) {
    return readDataSize(id, null, null) != 0;
  }

  /**
   * Returns -1 when there is no data, and otherwise the length reported for dimension 0.
   */
  public int getStringLength(int id) {
    final ChunkStats stats = new ChunkStats();
    long result = readDataSize(id, stats, null);
    if (result == 0) return -1;
    return stats.getLength();
  }

  /**
   * The limited form returns at most 1024 characters and adds three dots when the text was cut.
   */
  @Nullable
  public String readString(int id, boolean unlimited) {
    return readStringPart(id, 0, unlimited ? Integer.MAX_VALUE : 1024, true);
  }

  @NotNull
  public String readStringOrFail(int id, boolean unlimited) {
    final String result = readString(id, unlimited);
    if (result == null) Assertions.fail();
    return result;
  }

  /**
   * Takes len = min(length - offset, maxLength). For example, length 2000, offset 0 and maxLength
   * 1024 give len 1024 with ellipses, so totalLen is 1027 and the last three characters are dots.
   * The Latin-1 branch reads one byte per character. The other branch reads two bytes per
   * character, up to 512 characters per pass. Any failure inside returns READ_ERROR_TEXT, and an
   * offset at or past the end returns "".
   */
  @Nullable
  public String readStringPart(int id, long offset, int maxLength, boolean addEllipses) {
    if (offset < 0L) Assertions.fail();
    final ChunkStats chunkStats = new ChunkStats();
    final BoolFlag isLatin = new BoolFlag();
    long a = readDataSize(id, chunkStats, isLatin);
    if (a == 0) return null;
    final long l = chunkStats.getLength();
    final int len = MathUtil.min(l - offset, maxLength);
    if (len <= 0) return "";
    final String result;
    try {
      synchronized (this) {
        final RandomAccessFile in = fileHolder.file;
        final boolean ellipses = addEllipses && offset + len < l;
        final int prefix = 3;
        final int totalLen = len + (ellipses ? prefix : 0);
        final byte[] buffer = byteBuffer;
        final char[] cs;
        if (isLatin.isSet()) {
          in.seek(a + offset);
          // The single-read path is taken only when the text and the dots both fit in byteBuffer,
          // since the dots are written right after len.
          if (totalLen <= buffer.length) {
            in.readFully(buffer, 0, len);
            if (ellipses) { for (int i = 0; i < prefix; ++i) buffer[len + i] = (byte) '.'; }
            return new String(buffer, 0, totalLen, StringUtils.BYTE_CHARSET);
          }
          cs = new char[totalLen];
          int pos = 0;
          while (pos < len) {
            final int l2 = Math.min(buffer.length, len - pos);
            in.readFully(buffer, 0, l2);
            for (int i = 0; i < l2; ++i) {
              cs[pos + i] = (char) (buffer[i] & 0xff);
            }
            pos += l2;
          }
        }
        else {
          final boolean b;
          // Non-array objects use the byte order detected by isBigEndian when compact lengths are
          // present, and everything else uses the snapshot's byte order.
          if (!isArrayLike(id) && hasCompactLengths()) b = isBigEndian();
          else {
            b = bigEndian;
          }
          // The character offset is doubled into a byte offset, because each character occupies
          // two bytes.
          in.seek(a + ((long) (offset) << 1L));
          cs = new char[totalLen];
          int pos = 0;
          while (pos < len) {
            final int n = Math.min(buffer.length / 2, len - pos);
            in.readFully(buffer, 0, n * 2);
            // When b is true, the first byte of each pair is the low byte, so bytes 0x41, 0x00
            // give 'A'. When it is false, the second byte is the low byte.
            if (b) {
              for (int i2 = 0; i2 < n; ++i2) {
                cs[pos + i2] = (char) ((buffer[i2 * 2] & 0xff) | (buffer[i2 * 2 + 1] << 8));
              }
            }
            else {
              for (int i2 = 0; i2 < n; ++i2) {
                cs[pos + i2] = (char) ((buffer[i2 * 2 + 1] & 0xff) | (buffer[i2 * 2] << 8));
              }
            }
            pos += n;
          }
        }
        if (ellipses) {
          for (int i2 = 1; i2 <= prefix; ++i2) cs[cs.length - i2] = '.';
        }
        result = new String(cs);
      }
    } catch (Throwable caught) {
      return READ_ERROR_TEXT;
    }
    return result;
  }

  /**
   * Reads the static HI_BYTE_SHIFT and LO_BYTE_SHIFT fields of java.lang.StringUTF16 and caches
   * the resulting flag. Values (8, 0) give false and (0, 8) give true. A missing class or field,
   * or any other pair of values, is logged and gives true.
   */
  private boolean isBigEndian() {
    if (bigEndianCache != null) return bigEndianCache;
    final String name = "java.lang.StringUTF16";
    final int stringId = findClassId(name);
    if (stringId > 0) {
      final ClassInfo stringClass = getClassInfo(stringId);
      if (stringClass == null) Assertions.fail();
      final String hiName = "HI_BYTE_SHIFT";
      final String loName = "LO_BYTE_SHIFT";
      final int hi = stringClass.indexOfExtraField(hiName);
      final int lo = stringClass.indexOfExtraField(loName);
      if (hi >= 0 && lo >= 0) {
        final long v1 = readPrimitiveAt(stringId, hi);
        final long v2 = readPrimitiveAt(stringId, lo);
        if (v1 == 8L && v2 == 0L) {
          Log.info("compact strings: big endian was detected");
          return (bigEndianCache = false);
        }
        else if (v1 == 0L && v2 == 8L) {
          Log.info("compact strings: low endian was detected");
          return (bigEndianCache = true);
        }
        else {
          Log.warn("compact strings: unexpected values " + v1 + " " + v2);
        }
      } else {
        Log.warn("compact strings: field(s) not found: " + hi + " " + lo);
      }
    } else {
      Log.warn("compact strings: " + name + " not found");
    }
    Log.warn("compact strings: fall back to low endian");
    return (bigEndianCache = true);
  }

  public boolean hasCompactOffsets() { return compactOffsetField >= 0; }

  public boolean hasCompactLengths() { return compactLengthField >= 0; }

  private long getCachedValue(int objectId) {
    if (!hasCompactOffsets()) return 0L;
    if (!checkedFlags.isSet(objectId)) {
      checkedFlags.mark(objectId);
      final long value = readPrimitiveAt(objectId, compactOffsetField);
      if (value == 0L) {
        reachableFlags.mark(objectId);
      }
      return value;
    }
    else {
      return reachableFlags.isSet(objectId) ? 0L : readPrimitiveAt(objectId, compactOffsetField);
    }
  }

  private boolean isZeroLengthCached(int objectId) {
    if (!weakFlags.isSet(objectId)) {
      final long value = readPrimitiveAt(objectId, compactLengthField);
      final boolean result = value == 0L;
      if (result) {
        weakValues.mark(objectId);
      }
      weakFlags.mark(objectId);
      return result;
    }
    else {
      return weakValues.isSet(objectId);
    }
  }

  public long getSizeOf(int i) {
    return readDataSize(i, null, null);
  }

  // returns the data position, or 0
  private long readDataSize(final int i, @Nullable ChunkStats size, @Nullable BoolFlag isLatin1) {
    final int arrayId = getClassId(i);
    final boolean isChar = arrayId == stringClassRef.resolve();
    if (isSupported(arrayId)) {
      final long a = getPrimitiveDataPosition(i);
      if (a == 0) {
        return 0L;
      }
      if (a <= 0) Assertions.fail();
      if (size != null) {
        size.setLength(getArrayLength(i, KIND_ZERO));
      }
      return a;
    }
    return 0L;
  }

  /**
   * Applies only to instances of the class resolved by stringClassRef. Reads the int stored at the
   * data position and reports true when it is zero. A missing position or a read error gives
   * false.
   */
  public boolean isEmptyArray(int i) {
    final int classId = getClassId(i);
    if (classId != stringClassRef.resolve()) return false;
    final long a = getPrimitiveDataPosition(i);
    if (a == 0) return false;
    if (a <= 0) Assertions.fail();
    try {
      synchronized (this) {
        final RandomAccessFile in = fileHolder.file;
        in.seek(a);
        final long n = TypeSignatures.readValue('i', in, bigEndian);
        final int endPos = MathUtil.min(n, Integer.MAX_VALUE);
        return endPos == 0;
      }
    } catch (Throwable caught) {
      return false;
    }
  }

  /**
   * Chooses by data position. A position of 0 gives 0. A negative position means the negated
   * position is the value itself, allowed only for non-class objects at index 0, and it is
   * narrowed by the field type: for example, position -0x1FF read as 'B' gives -1, and as 'Z'
   * gives 1. A positive position is a file offset, and the field offset is added to it. Class
   * objects use their extra (static) fields and instances use their primitive fields. A read error
   * gives 0.
   */
  public long readPrimitiveAt(int objectId, int index) {
    final long result;
    final long address = getPrimitiveDataPosition(objectId);
    if (address == 0L) result = 0L;
    else if (address < 0) {
      final long value = -address;
      if (isClassObject(objectId)) Assertions.fail();
      if (index != KIND_ZERO) Assertions.fail();
      final char fieldType;
      fieldType = getClassInfoOf(objectId).getPrimitiveFieldType(0);
      switch (fieldType) {
        case 'Z': return ((value & 0xff) != 0) ? 1 : 0;
        case 'B': return (byte) (value & 0xff);
        case 'S': return (short) (value & 0xffff);
        case 'I':
        case 'F': return (int) (value & 0xffffffffL);
        default: return value;
      }
    }
    else {
      final int dataOffset;
      char type;
      if (isClassObject(objectId)) {
        final ClassInfo info = getClassInfo(objectId);
        dataOffset = info.getExtraOffset(index);
        type = info.getExtraType(index);
      } else {
        final ClassInfo classInfo = getClassInfoOf(objectId);
        dataOffset = classInfo.getPrimitiveFieldOffset(index);
        type = classInfo.getPrimitiveFieldType(index);
      }
      try {
        synchronized (this) {
          final RandomAccessFile in = fileHolder.file;
          in.seek(address + dataOffset);
          result = TypeSignatures.readValue(type, in, bigEndian);
        }
      } catch (Throwable caught) {
        return 0L;
      }
    }
    return result;
  }

  public boolean hasPrimitiveData(int i) {
    return getPrimitiveDataPosition(i) != 0;
  }

  /**
   * 0 means no data, a negative value is an inline value, and a positive value is a byte offset in
   * the snapshot file.
   */
  public long getPrimitiveDataPosition(int i) {
    return Natives.getPrimitiveDataPositionImpl(nativeHandle, i);
  }

  // indices: fromIndex <= index < toIndex
  public void processValues(int id, ValueProcessor processor, long fromIndex, long toIndex) {
    if (!isPrimitiveArray(id)) Assertions.fail();
    if (fromIndex < 0) Assertions.fail();
    if (fromIndex > toIndex) Assertions.fail();
    if (toIndex > getElementCount(id)) Assertions.fail();
    final long address = getPrimitiveDataPosition(id);
    if (address == 0) {
      for (long i = fromIndex; i < toIndex; ++i) {
        processor.processValue(0, i);
      }
      return;
    }
    if (address <= 0) Assertions.fail();
    final char elementType = getClassInfoOf(id).getElementType();
    try {
      synchronized (this) {
        final RandomAccessFile in = fileHolder.file;
        in.seek(address + (fromIndex * typeSignatures.getTypeSizeOf(elementType)));
        for (long i = fromIndex; i < toIndex; ++i) {
          final long result = TypeSignatures.readValue(elementType, in, bigEndian);
          processor.processValue(result, i);
        }
      }
    } catch (Exception ignore) {}
  }

  /**
   * The length is taken from dimension 0. When there is no data, that many zero bytes are written.
   * Otherwise the bytes are copied in chunks of up to 4096. read may return fewer bytes than asked
   * for, and the loop advances by the count actually read.
   */
  public void copyArrayTo(int id, OutputStream target) throws IOException {
    if (!isByteArray(id)) Assertions.fail();
    final long length = getArrayLength(id, KIND_ZERO);
    final long address = getPrimitiveDataPosition(id);
    if (address == 0) {
      for (long i = 0; i < length; ++i) {
        target.write(KIND_ZERO);
      }
      return;
    }
    if (address <= 0) Assertions.fail();
    synchronized (this) {
      final byte[] buffer = new byte[4096];
      final RandomAccessFile in = fileHolder.file;
      in.seek(address);
      long pos = 0L;
      while (pos < length) {
        final int n = in.read(buffer, 0, MathUtil.minIntLong(buffer.length, length - pos));
        if (n < 0) throw new IOException("unexpected end of file");
        target.write(buffer, 0, n);
        pos += n;
      }
    }
  }


  /**
   * Arrays with an element type return count times width bytes, and only one element's worth when
   * spot is true and the object is weak-flagged. Other array-like objects return null. An inline
   * value returns its 8 bytes. Plain objects return primitiveDataSize bytes. A failed read leaves
   * the array zero-filled.
   */
  @Nullable
  public byte[] readBytes(int objectId, boolean spot) {
    final long a = getPrimitiveDataPosition(objectId);
    if (a == 0) return null;
    final byte[] result;
    final ClassInfo classInfo = getClassInfoOf(objectId);
    int len = KIND_ZERO;
    if (classInfo.hasElementType()) {
      if (a <= 0) Assertions.fail();
      long count = getElementCount(objectId);
      if (count > 0 && spot) {
        if (isWeakFlagged(objectId)) {
          count = 1;
        }
      }
      final char elementType = classInfo.getElementType();
      len = (int) (count * typeSignatures.getTypeSizeOf(elementType));
    }
    else if (isArrayLike(objectId)) return null;
    else if (a < 0) return ByteUtils.longToBytes(-a);
    else {
      len = classInfo.primitiveDataSize;
    }
    result = new byte[len];
    try {
      synchronized (this) {
        final RandomAccessFile in = fileHolder.file;
        in.seek(a);
        in.readFully(result);
      }
    } catch (Throwable caught) {}
    // Zeroes the gap before each primitive field. For example, a 4-byte field at offset 0 followed
    // by an 8-byte field at offset 8 clears bytes 4 to 7.
    if (!classInfo.hasElementType() && classInfo.getInstanceFieldCount() != KIND_ZERO) {
      // clear the bytes lying between the fields
      final int count = classInfo.getPrimitiveFieldCount();
      int pos = 0;
      for (int i = 0; i < count; ++i) {
        final char type = classInfo.getPrimitiveFieldType(i);
        final int width = typeSignatures.getTypeSizeOf(type);
        final int loc = classInfo.getPrimitiveFieldOffset(i);
        for (int j2 = pos; j2 < loc; ++j2) result[j2] = KIND_ZERO;
        pos = loc + width;
      }
    }
    return result;
  }

  /**
   * Counts the elements whose bytes are all zero. With no data, every element counts, and a
   * weak-flagged array gives 0. The chunk size of 8192 is a multiple of each element width, so no
   * element spans two chunks: an int array of 3000 elements is read as 2048 elements and then 952.
   */
  long countZeroes(int i) {
    if (!isPrimitiveArray(i)) Assertions.fail();
    final long a = getPrimitiveDataPosition(i);
    if (a == 0) return getElementCount(i);
    if (isWeakFlagged(i)) return 0L;
    if (a <= 0) Assertions.fail();
    final char type = getClassInfoOf(i).getElementType();
    try {
      synchronized (this) {
        final RandomAccessFile file = fileHolder.file;
        file.seek(a);
        final int w = typeSignatures.getTypeSizeOf(type);
        long n = getElementCount(i) * w;
        long zeroCount = 0L;
        while (n > 0) {
          final byte[] buffer = scratchBuffer;
          final int m = MathUtil.min(n, buffer.length);
          file.readFully(buffer, 0, m);
          final int p = m / w;
          for (int j = 0; j < p; ++j) {
            int k = 0;
            while (k < w && buffer[j * w + k] == 0) ++k;
            if (k == w) ++zeroCount;
          }
          n -= m;
        }
        return zeroCount;
      }
    } catch (Throwable caught) {
      return 0L;
    }
  }

  public boolean isWeakFlagged(int i) {
    return weakFlagged.isSet(i);
  }

  /**
   * An id that is not in classTable falls back to the plain object class's info. For that reason
   * isClassObject consults classTable directly rather than this method.
   */
  public ClassInfo getClassInfo(int i) {
    final ClassInfo result = classTable.get(i);
    if (result == null) return classTable.get(plainClassRef.resolve());
    return result;
  }

  /**
   * 0 when the class has no info.
   */
  public int getSuperClassId(int classId) {
    final ClassInfo info = getClassInfo(classId);
    return (info != null) ? info.getSuperIndex() : KIND_ZERO;
  }

  public ClassInfo getClassInfoOf(int objectId) {
    return getClassInfo(getClassId(objectId));
  }

  public ClassInfo getClassInfoForObject(int objectId) {
    return getClassInfo(resolveId(objectId));
  }

  /**
   * A native frame of 0 means no frame and is returned as -1. When the frame's method is inlined,
   * its parent frame is reported instead, and only one level is stepped over.
   */
  public int getAllocatorFrame(int i) {
    int frameId = Natives.getAllocatorFrameImpl(nativeHandle, i);
    if (frameId == 0) return -1;
    final SnapshotDatabase db = getDatabase();
    if (db.getMethodChecked(frameId).inlined) {
      frameId = db.getFrameParent(frameId);
      if (frameId < 0) Assertions.fail();
    }
    return frameId;
  }

  /**
   * Same lookup without stepping over inlined frames. The constructor uses it to index allocation
   * records.
   */
  private int getAllocatorFrameRaw(int i) {
    final int r = Natives.getAllocatorFrameImpl(nativeHandle, i);
    if (r == 0) return -1;
    return r;
  }

  public boolean hasAllocatorTimestamp(int i) {
    return getAllocatorTimestamp(i) > 0;
  }

  /**
   * Whether the id names an object of this snapshot.
   */
  public boolean isValidObject(int id) {
    return id > 0 && id < objectCount;
  }

  public boolean hasAllocatorFrame(int i) {
    return Natives.getAllocatorFrameImpl(nativeHandle, i) != 0;
  }

  public int getAllocatorTrn(int i) {
    return Natives.getAllocatorTrnImpl(nativeHandle, i);
  }

  public long getAllocatorTimestamp(int i) {
    return Natives.getAllocatorTimestampMs(nativeHandle, i);
  }

  public int getCrc32(int i) {
    return Natives.getCrc32(nativeHandle, i);
  }

  public boolean isClassObject(int id) {
    return classTable.get(id) != null;
  }

  public boolean isRootReferrer(int id) {
    if (extraRefs == null) Assertions.fail();
    return extraRefs.contains(id);
  }

  /**
   * With an external index, its first edge index for the instance is returned. Otherwise the value
   * from classIdMap is returned.
   */
  public int getDisplayId(int instanceId) {
    final SnapshotNodes externalIndex = this.externalIndex;
    if (externalIndex != null) {
      return externalIndex.getFirstEdgeIndex(instanceId);
    }
    else {
      return classIdMap.get(instanceId);
    }
  }

  /**
   * Returns null when the row id has no mapping, which shows up as 0.
   */
  public ProfiledThread getAllocatorThread(int rowId) {
    final int row = frameMap.get(rowId);
    if (row == 0) return null;
    return getDatabase().getThread(row);
  }

  public boolean isPrimitiveArray(int i) {
    return isArrayLike(i) && getClassInfoOf(i).hasElementType();
  }

  public boolean isByteArray(int arrayId) {
    return isArrayLike(arrayId) && getClassInfoOf(arrayId).isByteArrayType();
  }

  /**
   * The native array length is -1 for objects that are not arrays.
   */
  public boolean isArrayLike(int i) {
    return Natives.getArrayLengthImpl(nativeHandle, i) != -1;
  }

  public int getDimensions(int i) {
    final int[] array = dimensionArrays.get(i);
    return (array != null) ? array.length : 1;
  }

  /**
   * A multi-dimensional array answers from its extents. Any other object returns its native length
   * whatever index i is.
   */
  public int getArrayLength(int objectId, int i) {
    final int[] extents = dimensionArrays.get(objectId);
    if (extents != null) return extents[i];
    return Natives.getArrayLengthImpl(nativeHandle, objectId);
  }

  public int getZeroLength(int objectId, int i) {
    return KIND_ZERO;
  }

  /**
   * The product of all extents. For example, extents [3, 4] give 12, and a one-dimensional array
   * gives its length.
   */
  public long getElementCount(int id) {
    long result = 1;
    for (int i = 0, len = getDimensions(id); i < len; ++i) {
      result = result * getArrayLength(id, i);
    }
    return result;
  }

  public int getDominator(int id) {
    return Natives.getDominatorImpl(nativeHandle, id);
  }

  public int getObjectCount() {
    return objectCount;
  }

  public long getNativeHandle() {
    return nativeHandle;
  }

  /**
   * Combines the count summary, the size-table statistics and the native storage statistics, one
   * per line.
   */
  public String describeStorage() {
    final StringBuilder builder = new StringBuilder(name.length() + 4096);
    builder.append(name); builder.append('\n');
    builder.append("SS: "); builder.append(shallowSizes.describe()); builder.append('\n');
    builder.append("RS: "); builder.append(retainedSizes.describe()); builder.append('\n');
    builder.append(Natives.getStorageStatisticsImpl(nativeHandle));
    return builder.toString();
  }

  // throws ProfilerException if not found
  public int classIdOrThrow(String signature) {
    final int id = findClassId(signature);
    if (id == 0) {
      throw new ProfilerException("The snapshot does not contain class " + signature);
    }
    return id;
  }

  // returns 0 if not found
  public synchronized int findClassId(String signature) {
    // A cached positive id is returned directly, and -1 is a cached miss. Otherwise the scan runs,
    // and the method is synchronized because that scan fills the cache.
    final int value = classIdCache.get(signature);
    if (value > 0) return value;
    if (value == -1) return 0;
    int best = 0;
    int bestScore = -1;
    for (int classId : getClassIds()) {
      final ClassInfo ci = getClassInfo(classId);
      if (ci != null) {
        final String value2 = ci.getSignature();
        // When several classes share a signature, the one with the most instance plus primitive fields wins.
        // On a tie the first one found is kept.
        if (signature.equals(value2)) {
          final int score = ci.getInstanceFieldCount() + ci.getPrimitiveFieldCount();
          // The score is compared strictly, so the first class seen keeps its place when the
          // scores are equal.
          if (best == 0 || score > bestScore) {
            best = classId;
            bestScore = score;
          }
        }
      }
    }
    classIdCache.put(signature, (best != 0) ? best : -1);
    return best;
  }

  private boolean isSupported(int arrayId) {
    return charArrayIds.contains(arrayId);
  }

  /**
   * Scans every id from the highest down, so the list holds matching class ids in descending
   * order.
   */
  private IntList findClassIds(String signature) {
    final IntList ids = new IntList(2);
    for (int id = getObjectCount() - 1; id >= 1; --id) {
      final ClassInfo ci = classTable.get(id);
      if (ci != null) {
        final String value2 = ci.getSignature();
        if (signature.equals(value2)) {
          ids.add(id);
        }
      }
    }
    return ids;
  }

  @NotNull
  public HeapClass getClassLoader(final int loaderId) {
    final HeapClass hc = outgoingCache.get(loaderId);
    if (hc == null) Assertions.fail();
    return hc;
  }

  /**
   * The per-frame arrays exist only in stack-recording mode, so each of these getters returns 0 in
   * any other mode.
   */
  public long getAllocCountsAt(final int l) {
    if (!myDb.getAllocationRecordingMode().isStackRecording()) return 0L;
    return allocCounts[l];
  }

  public long getRetainedCount(int objectId) {
    if (!myDb.getAllocationRecordingMode().isStackRecording()) return 0L;
    return retainedArrayB[objectId];
  }

  public long getRetainedOther(int objectId) {
    if (!myDb.getAllocationRecordingMode().isStackRecording()) return 0L;
    return retainedArrayC[objectId];
  }

  /**
   * Checks are made in a fixed order: an object not in reachableSet is UNREACHABLE, then STRONG,
   * then FINALIZER, and anything else is WEAK_OR_SOFT. For example, a reachable object that is not
   * strong but is in the finalizer set is FINALIZER.
   */
  @NotNull
  public ReachabilityLevel getReferenceKind(final int objectId) {
    if (objectId <= 0) Assertions.fail();
    if (!reachableSet.isSet(objectId)) {
      final ReachabilityLevel level = ReachabilityLevel.UNREACHABLE;
      if (level != null) return level;
    }
    else if (strongSet.isSet(objectId)) {
      final ReachabilityLevel level2 = ReachabilityLevel.STRONG;
      if (level2 != null) return level2;
    }
    else if (finalizerSet.isSet(objectId)) {
      final ReachabilityLevel level3 = ReachabilityLevel.FINALIZER;
      if (level3 != null) return level3;
    }
    else {
      final ReachabilityLevel level4 = ReachabilityLevel.WEAK_OR_SOFT;
      if (level4 != null) return level4;
    }
    throw new IllegalStateException("Method must not return null");
  }

  /**
   * An external index gives "#" plus its edge index. A PHD snapshot gives the hex object address
   * when that address is non-zero. Every other case gives "#" plus the id.
   */
  public String getDisplayName(int i) {
    final SnapshotNodes externalIndex = this.externalIndex;
    if (externalIndex != null) {
      return "#" + externalIndex.getFirstEdgeIndex(i);
    }
    if (!isIdAddressable()) return "#" + i;
    final long o = getObjectAddress(i);
    if (o == 0) return "#" + i;
    return "0x" + StringUtils.toHex(o);
  }

  public long getObjectAddress(int id) {
    return Natives.getOIDImpl(nativeHandle, id);
  }

  public boolean isIdAddressable() {
    return myDb.isPhd();
  }

  @NotNull
  private IntKeyedMap<HeapClass> buildClassGroups() {
    final IntKeyedMap<HeapClass> groups = new IntKeyedMap<HeapClass>();
    final IdentityMap<String> keys = new IdentityMap<String>();
    if (extraRefs == null) Assertions.fail();
    extraRefs.forEachWhile(classId -> {
      if (!groups.containsKey(classId)) {
        final String key = describeClassAndValue(classId);
        keys.add(key, 1);
        final int count = keys.get(key);
        groups.put(classId, new HeapClass(this, classId, count));
      }
      return true;
    });
    groups.put(KIND_ZERO, new HeapClass(this, KIND_ZERO, KIND_C));
    groups.forEachValue((ValueVisitor<HeapClass>) value -> {
      final int id = value.getClassId();
      if (id == KIND_ZERO || keys.get(describeClassAndValue(id)) < KIND_D) {
        value.resetInstanceCount();
      }
      return true;
    });
    if (groups == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return groups;
  }

  @NotNull
  private String describeClassAndValue(int id) {
    final ClassInfo classInfo = getClassInfoOf(id);
    final BaseAttribute renderer = classInfo.getAttributes();
    if (renderer == null) Assertions.fail();
    final String value = renderer.getText(this, id);
    final String result = classInfo.getSignature() + ' ' + value;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * A full selection gets the shared A result and a root selection gets the shared B result, both
   * from retainedContext. Any other selection gets a new calculator on each call. The three
   * getters that follow use the same choice.
   */
  @NotNull
  public com.alvero.ak.dominator.ClassRetainedSize getRetainedSizeOf(final ObjectNode mode) {
    if (mode.isFull()) {
      final com.alvero.ak.dominator.ClassRetainedSize result = this.retainedContext.getClassSizesA();
      if (result != null) return result;
    }
    else {
      if (!mode.isRoot()) {
        return new com.alvero.ak.dominator.ClassRetainedSize(mode);
      }
      final com.alvero.ak.dominator.ClassRetainedSize result2 = this.retainedContext.getClassSizesB();
      if (result2 != null) return result2;
    }
    throw new IllegalStateException("Method must not return null");
  }

  /**
   * The full index is built from all class keys. The root index is built from the classes of the
   * first root selection passed in and then reused. Any other selection gives null.
   */
  @Nullable
  ClassTreeIndex getTreeIndex(@NotNull final ObjectNode mode) {
    if (mode == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (mode.isFull()) {
      if (classGroup == null) classGroup = new ClassTreeIndex(Arrays.asList(classKeys));
      return classGroup;
    }
    if (mode.isRoot()) {
      if (rootClassGroup == null) rootClassGroup = new ClassTreeIndex(getClassKeysOf(mode));
      return rootClassGroup;
    }
    return null;
  }

  @NotNull
  public com.alvero.ak.dominator.ArrayRetainedSize getArrayRetainedSize(final ObjectNode mode) {
    if (mode.isFull()) {
      final com.alvero.ak.dominator.ArrayRetainedSize result = this.retainedContext.getArraySizesA();
      if (result != null) return result;
    }
    else {
      if (!mode.isRoot()) {
        return new com.alvero.ak.dominator.ArrayRetainedSize(mode);
      }
      final com.alvero.ak.dominator.ArrayRetainedSize result2 = this.retainedContext.getArraySizesB();
      if (result2 != null) return result2;
    }
    throw new IllegalStateException("Method must not return null");
  }

  public com.alvero.ak.dominator.RetainedSizeCalculator<WebApp> getStaticSizes(final ObjectNode mode) {
    if (mode.isFull()) {
      return this.retainedContext.getStaticSizesA();
    }
    else if (mode.isRoot()) {
      return this.retainedContext.getStaticSizesB();
    }
    else {
      return new com.alvero.ak.dominator.StaticRetainedSize(mode);
    }
  }

  @NotNull
  public com.alvero.ak.dominator.ObjectRetainedSize getObjectRetainedSize(final ObjectNode mode) {
    if (mode.isFull()) {
      final com.alvero.ak.dominator.ObjectRetainedSize result = this.retainedContext.getObjectSizesA();
      if (result != null) return result;
    }
    else {
      if (!mode.isRoot()) {
        return new com.alvero.ak.dominator.ObjectRetainedSize(mode);
      }
      final com.alvero.ak.dominator.ObjectRetainedSize result = this.retainedContext.getObjectSizesB();
      if (result != null) return result;
    }
    throw new IllegalStateException("Method must not return null");
  }

  /**
   * Built on first use from the class ids and a view of this snapshot, then reused.
   */
  @NotNull
  public ReferenceFilter getGraphView() {
    if (hierarchyCache == null) {
      hierarchyCache = new ReferenceFilter(getClassIds(), HeapView.wrapSource(this));
    }
    final ReferenceFilter result = hierarchyCache;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public TypeSignatures getTypeSignatures() {
    final TypeSignatures result = this.typeSignatures;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * 8 bytes only for full 64-bit pointers, and 4 for every other width.
   */
  public int getPointerSize() {
    return (getBitness() == OopsWidth._64_BIT_FULL) ? 8 : 4;
  }

  @NotNull
  public OopsWidth getBitness() {
    if (this.oopsWidth != null) {
      final OopsWidth result = this.oopsWidth;
      if (result != null) return result;
    }
    else {
      try {
        this.oopsWidth = detectBitness();
      } catch (Exception caught) {
        throw new RuntimeException(caught);
      }
      final OopsWidth result = this.oopsWidth;
      if (result != null) return result;
    }
    throw new IllegalStateException("Method must not return null");
  }

  /**
   * Uses the first array-like object with at least 10 references and divides its shallow size by
   * its reference count. For example, 10 references and 96 bytes give 9, which means full 64-bit
   * pointers, while 56 bytes give 5, which means compressed ones. Throws when no array has 10 or
   * more references.
   */
  @NotNull
  public OopsWidth detectBitness() throws Exception {
    for (int i = 1; i < objectCount; ++i) {
      if (isArrayLike(i)) {
        final int width = getRefCount(i);
        if (width >= 10) {
          final long shallowSize = getShallowSizeRaw(i);
          final long actualSize = shallowSize;
          final long estimated = actualSize / width;
          final OopsWidth id = (estimated >= 8L) ? OopsWidth._64_BIT_FULL : OopsWidth._64_BIT_COMPRESSED;
          if (id == null) {
            throw new IllegalStateException("Method must not return null");
          }
          return id;
        }
      }
    }
    throw new Exception("Cannot detect whether compressed oops are used: " + StringUtils.toSafeString(getDatabase().getProperty(Settings.OOPS_PROPERTY)));
  }

  @NotNull
  public ClassKey[] getClassKeys() {
    final ClassKey[] result = this.classKeys;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  HashSet<ClassKey> getClassKeysOf(@NotNull final ObjectNode selection) {
    if (selection == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    // The temporary class marker is closed by try-with-resources once the keys have been
    // collected.
    try (final ObjectNode marker = classesOf(selection)) {
      final HashSet<ClassKey> result = new HashSet<ClassKey>(marker.getCount());
      final BitMarkerIterator it = marker.iterator();
      while (it.advance()) {
        result.add(getClassInfo(it.getMyValue()).getClassKey());
      }
      if (result == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return result;
    }
  }

  @NotNull
  public final SnapshotDatabase getDatabase() {
    final SnapshotDatabase result = this.myDb;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public boolean hasGenerations() {
    return getMaxGeneration() > 0;
  }

  @NotNull
  public synchronized SerializationAnalyzer getSerializationAnalyzer() {
    if (this.serializationAnalyzer == null) {
      this.serializationAnalyzer = new SerializationAnalyzer(this);
    }
    final SerializationAnalyzer result = this.serializationAnalyzer;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public synchronized CodePointIndex getOsgiLoaders() {
    if (this.codePointIndex == null) this.codePointIndex = new CodePointIndex(this);
    final CodePointIndex result = this.codePointIndex;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public synchronized RetainedSizeCalculator getRetainedSizeCalculator() {
    if (this.retainedSizeCalculator == null) this.retainedSizeCalculator = new RetainedSizeCalculator(this);
    return this.retainedSizeCalculator;
  }

  /**
   * Builds the reference counter on first use. Synchronized, so concurrent callers share one
   * counter.
   */
  public synchronized int getReferrerCount(int objectId) {
    if (referenceCounter == null) { referenceCounter = new ReferenceCounter(this); }
    return referenceCounter.referenceCounts[objectId];
  }

  /**
   * Returns 0 when the object has no allocation timestamp, and otherwise the uptime minus the
   * allocation time.
   */
  public long getAgeMs(int instanceId) {
    final long time = getAllocatorTimestamp(instanceId);
    if (time <= 0) return 0L;
    return myDb.getUptimeMs() - time;
  }

  @NotNull
  public AgeRange getAgeBucket(final int i) {
    final AgeRange range = AgeRange.forAge(getAgeMs(i));
    if (range == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return range;
  }

  @NotNull
  public WebApp getWebApp(final int i) {
    Assertions.fail();
    if (webAppIndex == null) Assertions.fail();
    final WebApp result = webAppIndex.getWebApp(i);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public boolean hasWebApps() {
    Assertions.fail();
    if (webAppIndex == null) Assertions.fail();
    return webAppIndex.hasWebApps();
  }

  @SuppressWarnings("HardcodedFileSeparator")
  public int findHashMapEntryClass() {
    final int result = findClassId("java.util.HashMap$Entry");
    if (result != 0) return result;
    final int result2 = findClassId("java.util.HashMap$Node");
    if (result2 != 0) return result2;
    return findClassId("java.util.HashMap$HashMapEntry");
  }

  @SuppressWarnings("HardcodedFileSeparator")
  public int findLinkedListEntryClass() {
    final int result = findClassId("java.util.LinkedList$Entry");
    if (result != 0) return result;
    final int result2 = findClassId("java.util.LinkedList$Node");
    if (result2 != 0) return result2;
    return findClassId("java.util.LinkedList$Link");
  }

  @SuppressWarnings("HardcodedFileSeparator")
  public int findHashtableEntryClass() {
    final int result = findClassId("java.util.Hashtable$Entry");
    if (result != 0) return result;
    return findClassId("java.util.Hashtable$HashtableEntry");
  }

  /**
   * Adds up retained sizes bottom-up over the dominator tree without recursion. For example,
   * suppose A dominates B and C, B dominates D, and the shallow sizes are A 10, B 20, C 5 and D 8.
   * D gives 8 to B, so B becomes 28 and passes 28 to A. C gives 5 to A. A then ends at 43. A node
   * is processed only after all the nodes it dominates are done.
   */
  private void propagateRetainedSizes() {
    final int objectCount = this.objectCount;
    final CompressedSizeTable retainedSizes = this.retainedSizes;
    final CompressedSizeTable shallowSizes = this.shallowSizes;
    // number of objects immediately dominated by each object
    final int[] childCounts = new int[objectCount];
    for (int parentId = 1; parentId < objectCount; ++parentId) {
      final int dominatorId = getDominator(parentId);
      if (dominatorId != KIND_ZERO) {
        final int[] array = childCounts;
        final int n = dominatorId;
        ++array[n];
      }
    }
    int stackDepth = 0;
    final IntArray stack = new IntArray(10000);
    for (int i = 1; i < objectCount; ++i) {
      if (childCounts[i] == KIND_ZERO) {
        stack.set(stackDepth++, i);
      }
    }
    // an object is processed once all objects it dominates have added their sizes to it
    while (stackDepth > 0) {
      final int nodeId = stack.get(--stackDepth);
      // add returns the new total. The table starts at zero, so this is the shallow size plus
      // everything the children already passed up.
      final long accumulatedSize = retainedSizes.add(nodeId, shallowSizes.read(nodeId));
      final int dominatorId2 = getDominator(nodeId);
      if (dominatorId2 != KIND_ZERO) {
        retainedSizes.add(dominatorId2, accumulatedSize);
        if (--childCounts[dominatorId2] == KIND_ZERO) {
          stack.set(stackDepth++, dominatorId2);
        }
      }
    }
  }

  // Appends the given references after the existing references of the object.
  public static void addReferrers(@NotNull final HeapView snapshotWithNewIds, final int classId, @NotNull final int[] referenceToCopy) {
    if (snapshotWithNewIds == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (referenceToCopy == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    final int len = snapshotWithNewIds.sizeOf(classId);
    final int[] data = new int[len];
    for (int i = 0; i < data.length; i++) data[i] = snapshotWithNewIds.referenceAt(classId, i);
    Natives.setNewRefCount(snapshotWithNewIds.maxId(), classId, len + referenceToCopy.length);
    if (snapshotWithNewIds.sizeOf(classId) != len + referenceToCopy.length) {
      Assertions.fail();
    }

    for (int i = 0; i < data.length; i++) {
      snapshotWithNewIds.setReference(classId, data[i], i);
    }
    {int pi = data.length; for (final int i : referenceToCopy) {
      snapshotWithNewIds.setReference(classId, i, pi); ++pi;
    }}
  }

  /**
   * Returns null when no local root names were recorded for the pair.
   */
  public String getEdgeName(int classId, int appId) {
    final long shifted = ByteUtils.composeLong(classId, appId);
    return edgeNames.get(shifted);
  }

  /**
   * For each allocation record, walks from the record's frame up through its parents. It adds the
   * span's start to sizes and its end to countsAndSizes, and also to the thread's times when
   * runInfo is set. Both arrays must have at least one slot per frame.
   */
  public static void accumulateAllocStats(@NotNull final SnapshotDatabase db, final long[] sizes, final long[] countsAndSizes, final boolean runInfo) {
    if (db == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (sizes.length < db.getFrameCount()) {
      Assertions.fail();
    }
    if (countsAndSizes.length < db.getFrameCount()) {
      Assertions.fail();
    }
    final IndexMap threadMap = runInfo ? db.getThreadIdMap() : null;
    for (final RecordEntry pair : db.allocInfos) {
      final int i = pair.getRowIndex();
      final Span span = (Span) pair.getValue();
      final ProfiledThread thread;
      if (runInfo) thread = db.getThread(threadMap.get(db.getRowFlags(i)));
      else {
        thread = null;
      }
      final int methodId = db.getRowType(i);
      final long start = span.start;
      final long end = span.end;
      // data per frame
      for (int frameId = methodId; frameId != -1; frameId = db.getFrameParent(frameId)) {
        if (runInfo) {
          thread.ioTimes.add(frameId, start);
          thread.ownTimes.add(frameId, end);
        }
        sizes[frameId] += start;
        countsAndSizes[frameId] += end;
      }
    }
  }

  /**
   * Every acquired marker should go back through releaseMarker, or be closed, once the caller is
   * done with it.
   */
  @NotNull
  public final ObjectNode acquireMarker() {
    final ObjectNode result = this.tempSetPool.acquire();
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public final void releaseMarker(final ObjectNode node) {
    this.tempSetPool.release(node);
  }

  @NotNull
  public MemStats getMemStats() {
    final MemStats result = this.memStats;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public int[] getClassIds() {
    return classIds;
  }

  /**
   * The caller owns the returned marker. getClassKeysOf, for example, closes it after use.
   */
  @NotNull
  public ObjectNode classesOf(@NotNull final ObjectNode selection) {
    if (selection == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final ObjectNode classes = acquireMarker();
    final BitMarkerIterator it = selection.iterator();
    while (it.advance()) {
      final int classId = getClassId(it.getMyValue());
      classes.mark(classId);
    }
    if (classes == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return classes;
  }

  public long[] getAllocSizes() {
    return allocSizes;
  }

  public long[] getAllocCounts() {
    return allocCounts;
  }

  public long[] getAllocRetainedSizes() {
    return allocRetainedSizes;
  }

  public long[] getRetainedArrayA() {
    return retainedArrayA;
  }

  public long[] getRetainedArrayB() {
    return retainedArrayB;
  }

  public long[] getRetainedArrayC() {
    return retainedArrayC;
  }

  public ObjectNode getReachableSetAll() {
    return reachableSet;
  }

  public ObjectNode getObjectsSet() {
    return objectsSet;
  }

  @NotNull
  public SizeCalculator getSizeCalculator() {
    final SizeCalculator result = this.sizeCalculator;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public ReferrerKey[] getRoots() {
    final ReferrerKey[] result = this.rootKeys;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public ObjectNode getStrongSet() {
    final ObjectNode result = this.strongSet;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public ObjectNode getFinalizerSet() {
    final ObjectNode result = this.finalizerSet;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public int[] getDominatorRoots() {
    return sortedRoots;
  }

  /**
   * UNREACHABLE gives the complement of reachableSet, and STRONG gives a copy of the strong set.
   * Every other kind is built by testing each object with getReferenceKind. The result always
   * comes from the pool, so the caller must release it.
   */
  @NotNull
  public ObjectNode getNodesOfKind(@NotNull final ReachabilityLevel kind) {
    if (kind == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (kind == ReachabilityLevel.UNREACHABLE) {
      final ObjectNode result = acquireUnreachable();
      if (result != null) return result;
    }
    else if (kind == ReachabilityLevel.STRONG) {
      final ObjectNode result2 = copyOf(strongSet);
      if (result2 != null) return result2;
    }
    else {
      final ObjectNode result3 = acquireMarker();
      final int cnt = getObjectsSet().getCapacity();
      for (int i = 1; i < cnt; ++i) {
        if (getReferenceKind(i) == kind) {
          result3.mark(i);
        }
      }
      if (result3 != null) {
        return result3;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  public final ObjectNode acquireUnreachable() {
    final ObjectNode result = this.tempSetPool.acquireComplementOf(this.reachableSet);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  @NotNull
  public final ObjectNode copyOf(@NotNull final ObjectNode marker) {
    if (marker == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final ObjectNode result = this.tempSetPool.acquireCopyOf(marker);
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  /**
   * Seeds the native traversal with the dominator roots, and the reached objects are written
   * straight into result's words. invalidate is then called because the words were changed outside
   * the marker's own methods.
   */
  private ObjectNode computeStrongSet(@NotNull ReferenceFilter source, boolean purify) {
    if (source == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final ObjectNode result = acquireMarker();
    final ObjectNode roots = acquireMarker();
    roots.markAll(getDominatorRoots());
    Natives.fStrong(nativeHandle, roots.words, result.words, source.collectReferentPairs(purify), source.finalizerId,
        source.unfinalizedIndex);
    result.invalidate();
    return result;
  }

  /**
   * With an external index, and for PHD snapshots without a Finalizer class, the result is empty.
   * Without that class, roots held only by the JVM and without incoming references are expanded to
   * what they retain, removed from the strong set and dropped from the root list. With the class,
   * the non-strong referents of Finalizer objects are traversed, the Finalizer objects themselves
   * are added, and the strong objects are subtracted.
   */
  private ObjectNode computeFinalizerSet(@NotNull ReferenceFilter source) {
    if (source == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (externalIndex != null) return acquireMarker();
    final int finalizerId = findClassId("java.lang.ref.Finalizer");
    if (finalizerId == 0) {
      if (myDb.isPhd()) return acquireMarker();
      Log.info("FRM: trying special roots");
      final ObjectNode others = acquireMarker();
      for (final ReferrerKey key : getRoots()) {
        if (key.rootType == RootType.HELD_BY_JVM) others.mark(key.nodeId);
      }
      // An object that is also a root of any other type is unmarked, so only objects held solely
      // by the JVM remain.
      for (final ReferrerKey key : getRoots()) {
        if (key.rootType != RootType.HELD_BY_JVM) others.unmark(key.nodeId);
      }
      Log.info("FRM: OTHER: " + others.getCount());
      ReferenceCounter.markReferences(others);
      Log.info("FRM: OTHER w/o incoming refs: " + others.getCount());
      final ObjectNode retained = sizeCalculator.copySet(others);
      Log.info("FRM: with retained: " + retained.getCount());
      strongSet.subtract(retained);
      final ReferrerKey[] rootKeys0 = this.rootKeys;
      Log.info("FRM: old roots: " + rootKeys0.length);
      final ArrayList<ReferrerKey> rootKeys2 = new ArrayList<>();
      for (final ReferrerKey key2 : rootKeys0) {
        final int objectId = key2.nodeId;
        // A retained root has its flags cleared and is left out of the new root array.
        if (retained.isSet(objectId)) markFlags.put(objectId, (byte) 0);
        else {
          rootKeys2.add(key2);
        }
      }
      this.rootKeys = rootKeys2.toArray(new ReferrerKey[0]);
      Log.info("FRM: new roots: " + this.rootKeys.length);
      return retained;
    }
    final ObjectNode finalizers = DominatorMarks.selectMatching(reachableSet, false, finalizerId);
    final ObjectNode links = acquireMarker();
    final BitMarkerIterator it = finalizers.iterator();
    while (it.advance()) {
      final int obj = it.getMyValue();
      for (int cnt = getRefCount(obj), i = 0; i < cnt; ++i) {
        if (source.isStrongReference(obj, i)) continue;
        final int id = referenceAt(obj, i);
        if (id == 0) continue;
        links.mark(id);
      }
    }
    // The setting defaults to true. When it is set, the subtracted strong set is computed again
    // with purify.
    final boolean purify2 = Settings.getBoolean("yk.soft_over_pending", true);
    final ObjectNode softMore = acquireMarker();
    Natives.fStrong(nativeHandle, links.words, softMore.words, source.collectReferentPairs(purify2), source.finalizerId,
        source.unfinalizedIndex);
    softMore.invalidate();
    softMore.union(finalizers);
    if (purify2) softMore.subtract(computeStrongSet(source, true));
    else softMore.subtract(strongSet);
    return softMore;
  }

  /**
   * With strict set and local flags enabled, the local root bits are masked off.
   */
  public int getNodeFlags(final int i, final boolean strict) {
    final int result = markFlags.get(i) & 0xFF;
    if (localFlagsEnabled && strict) return result & ~RootType.LOCAL_FLAGS;
    return result;
  }

  private static boolean markNode(final ObjectNode marker, final int node) {
    marker.mark(node);
    return true;
  }

  /**
   * Asserts that each key's ordinal equals its index, because classKeys is indexed by ordinal.
   */
  @NotNull
  private static ClassKey[] toClassKeys(@NotNull final ArrayList<ClassKey> list) {
    if (list == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    final ClassKey[] keys = list.toArray(ClassKey.EMPTY_ARRAY);
    for (int i = 0; i < keys.length; ++i) {
      if (keys[i].getOrdinal() != i) Assertions.fail();
    }
    if (keys == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return keys;
  }

  /**
   * Assigns ids 0, 1, 2 and so on in the order items are first registered. Registering an item
   * again returns its existing id. Synchronized, so no two items get the same id.
   */
  public static class IdRegistry<G extends com.alvero.ak.dominator.RetainedNode> {
    private final IdentityMap<G> registry;
    private int nextId;

    public IdRegistry() {
      registry = new IdentityMap<G>();
    }

    public synchronized int register(@NotNull final G id) {
      if (id == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (!registry.containsKey(id)) {
        final int nextId = this.nextId++;
        registry.put((G) id, nextId);
        return nextId;
      }
      return registry.get(id);
    }
  }

  /**
   * Thrown from the constructor when the dominator computation fails. The message gives the user
   * steps to try and the failure is kept as the cause.
   */
  public static class SnapshotLoadException extends ProfilerException {
    public SnapshotLoadException(@NotNull final String message, @NotNull final Throwable cause) {
      super(message, cause);
    }
  }
}
