/*
 * Converts an HPROF heap dump, or a file in the other accepted format that uses the same record
 * framing, into the profiler's snapshot database and heap graph. The constructor does all of the
 * work. It checks the magic string and may run pass 1 (scanPass1) to collect object ids and detect
 * id width, compressed references and record order. It then runs pass 2 (runPass2), which reads
 * strings, classes, frames, heap records and metadata into a NativeHeapSnapshot. Heap sub-records
 * are dispatched through subTagHandlers, whose scan and load methods serve the two passes. Class
 * layouts are finished once, before instances are decoded, and sizes and references are then
 * corrected and a HeapSnapshot is built.
 */
package com.alvero.heap.convert;

import com.alvero.AppConfig;
import com.alvero.collections.primitive.CaptureView;
import com.alvero.collections.primitive.CodePointTable;
import com.alvero.collections.primitive.GroupedMap;
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.collections.primitive.IntSet;
import com.alvero.collections.primitive.IntProcedure;
import com.alvero.collections.primitive.LongList;
import com.alvero.obfuscator.FieldRef;
import com.alvero.snapshot2.BitMarker;
import com.alvero.snapshot2.ByteUtils;
import com.alvero.snapshot2.Counter;
import com.alvero.snapshot2.OutOfMemoryCheck;
import com.alvero.snapshot2.PackedIds;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.ReadOptions;
import com.alvero.snapshot2.SnapshotAnnotations;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.SnapshotException;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.snapshot2.ThreadCounters;
import com.alvero.i.callstats.CallTimes;
import com.alvero.heap.stats.AppDomain;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.ClassNames;
import com.alvero.heap.stats.DumpFormat;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NativeHeapSnapshot;
import com.alvero.heap.stats.OopsWidth;
import com.alvero.heap.stats.PathEntry;
import com.alvero.heap.stats.ReferrerKey;
import com.alvero.heap.stats.RootType;
import com.alvero.heap.stats.TypeSignatures;
import com.alvero.ui.ProgressMonitor;
import com.alvero.calltree.CallTreeMerger;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.BoolFlag;
import com.alvero.util.ChunkStats;
import com.alvero.util.Digest;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.Logger2.Log;
import com.alvero.collections.primitive.AbstractVisitor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class HprofLoader {
  /**
   * Lower bound of the pass 1 progress range.
   */
  private static final int UNSET = 0;
  /**
   * Each accepted magic string is exactly 18 characters long, which is why the constructor and
   * readHeader read 18 bytes before comparing.
   */
  public static final String HPROF_MAGIC_V1_0_1 = "JAVA PROFILE 1.0.1";
  public static final String HPROF_MAGIC_V1_0_2 = "JAVA PROFILE 1.0.2";
  public static final String HPROF_MAGIC_V1_0_3 = "JAVA PROFILE 1.0.3";
  public static final String ALVERO_MAGIC = "ACMEPRO_FILE_60000";
  /**
   * The OidCollector gets this same flag. Once it is set, pass 1 stops at the current sub-record,
   * and both passes tolerate objects whose oid maps to index 0.
   */
  private final BoolFlag writeStatus;
  /**
   * Set only at the end of the constructor when objects are loaded; it stays null for files read
   * without objects.
   */
  @Nullable
  private HeapSnapshot memPart;
  @NotNull
  private final File hprofFile;
  /**
   * The same list is passed to every graph.addClass call, to SnapshotBuilder.build and to the
   * HeapSnapshot constructor.
   */
  @NotNull
  private final ArrayList<ClassKey> pendingEntries;
  /**
   * Roots gathered by addRoot, by the unknown-root handler and by the class-root loop in the
   * constructor; turned into an array for the HeapSnapshot.
   */
  @NotNull
  private final HashSet<ReferrerKey> gcRoots;
  /**
   * Maps string ids from UTF8 records (tag 1) to text. Lookups of ids not yet stored fall back to
   * the default each caller supplies.
   */
  @NotNull
  private final StringTable strings;
  /**
   * One LoadedClass per class oid. LOAD_CLASS records create them, or a class dump creates a
   * placeholder; computeLayout follows superOid through this map.
   */
  @NotNull
  private final GroupedMap<LoadedClass> classesByOid;
  /**
   * Maps the class serial from LOAD_CLASS to the class oid; readStackFrame uses it to name a
   * frame's class.
   */
  @NotNull
  private final IntLongMap classOidBySerial;
  /**
   * True when the header declares 8-byte ids. It is assigned only in scanPass1 and is read by
   * readId, idSize and all layout size code.
   */
  private boolean bigOids;
  /**
   * Set by CompressedRefsProbe.trigger. It shrinks references to 4 bytes in layout estimates and
   * the instance header from 16 to 12 bytes.
   */
  private boolean compressedOops;
  /**
   * Record kinds found by pass 1. A vanilla file with neither a heap dump nor CPU samples is
   * rejected, and one without a heap dump loads only CPU data.
   */
  private boolean heapDumpSeen;
  /**
   * Also gates the early exit at the top of the pass 2 record loop.
   */
  private boolean cpuSamplesSeen;
  /**
   * Reusable buffer for UTF8 text; it grows to the largest string seen and never shrinks.
   */
  private byte[] scratch;
  /**
   * End of the data to read. Pass 1 may lower it to where a set writeStatus stopped the scan, and
   * pass 2 then stops at the same place.
   */
  private long fileLength;
  @NotNull
  private final SnapshotDatabase myDb;
  /**
   * Built from the header's pointer size; maps basic type codes to their sizes and type
   * characters.
   */
  @NotNull
  private final TypeSignatures typeSizes;
  /**
   * True when pass 1 saw an instance dump before a class dump. Instance decoding is then deferred
   * until every class has been laid out.
   */
  private boolean androidRecords;
  /**
   * Instance decoding tasks queued by InstanceDumpHandler.apply when androidRecords is set. They
   * are run and cleared after pass 2, once finishClasses has run.
   */
  @NotNull
  private final ConcurrentLinkedQueue<Runnable> deferredTasks;
  /**
   * Address ranges from FrameRangeHandler, filled only in pass 1; frameRangeIndex searches them.
   */
  @NotNull
  private final ArrayList<FrameRange> frameRanges;
  /**
   * Maps the second id of each ReferenceHandler record to the object index of the first.
   */
  @NotNull
  private final CodePointTable referenceIndex;
  /**
   * True for plain HPROF; false selects the extended layouts with per-field ids, recorded object
   * sizes and metadata records.
   */
  private final boolean vanillaFormat;
  /**
   * Set by native-group and interface records. A non-vanilla file that loads objects without any
   * of them is reported as not written in full.
   */
  private boolean metadataSeen;
  private final PassStrategy passStrategy;
  /**
   * Created by the strategy at the start of pass 2. AbstractSubTagHandler.load routes bulk heap
   * records through it, so it must exist before any heap record is read.
   */
  private Pass2Reader pass2Loader;
  /**
   * Id of the synthetic "<<own>>" method. The first stack frame creates it, and resolveFrames
   * appends it to carry the innermost line number.
   */
  private int ownMethodId;
  /**
   * Indexed by the sub-tag byte of each heap sub-record; a null slot makes either pass fail on
   * that sub-tag.
   */
  private final SubTagHandler[] subTagHandlers;
  /**
   * The thread that built the loader; finishClasses asserts that it runs on this thread.
   */
  private final Thread ownerThread;
  /**
   * Extra array references from tag 37 sub-record 9, applied after pass 2.
   */
  private final ArrayList<ArrayRefFixer> pendingArrays;
  /**
   * Makes finishClasses run its work once. ClassDumpHandler.load asserts it is still false,
   * because post-pass tasks added later would never run.
   */
  private boolean finishedObjects;
  /**
   * Class registrations queued by ClassDumpHandler.load that need the class's complete inherited
   * layout; finishClasses runs them.
   */
  private final ArrayList<Runnable> postPassTasks;

  /**
   * All loading happens inside the constructor. A failure in either pass propagates as an
   * exception, and memPart is assigned only on the full object path.
   */
  public HprofLoader(@NotNull SnapshotDatabase myDb, @NotNull ReadOptions readOptions) throws IOException {
    writeStatus = new BoolFlag();
    pendingEntries = new ArrayList<>();
    gcRoots = new HashSet<>();
    strings = new StringTable();
    classesByOid = new GroupedMap<>();
    classOidBySerial = new IntLongMap();
    deferredTasks = new ConcurrentLinkedQueue<>();
    frameRanges = new ArrayList<>();
    referenceIndex = new CodePointTable();
    ownerThread = Thread.currentThread();
    pendingArrays = new ArrayList<>();
    postPassTasks = new ArrayList<>();

    final File file = myDb.getFile();
    hprofFile = file.getAbsoluteFile();
    this.myDb = myDb;

    compressedOops = false;
    SnapshotHeader header = myDb.getHeader();
    DumpFormat format = header.format;
    // Only the two HPROF-style formats are handled; any other header format is rejected before the
    // file is read.
    if (format != DumpFormat.HPROF_VANILLA && format != DumpFormat.HPROF_ALVERO) {
      throw new UnexpectedTypeException(format);
    }
    vanillaFormat = format == DumpFormat.HPROF_VANILLA;

    // The first 18 bytes hold the magic string. An unknown version, or a file that is too short,
    // fails here with an IOException.
    byte[] prefix = FileUtils.readPrefix(hprofFile, 18);
    String magic = new String(prefix, StringUtils.US_ASCII);
    Log.info("hprof_magic_string: " + magic);
    if (!HPROF_MAGIC_V1_0_1.equals(magic)
        && !HPROF_MAGIC_V1_0_2.equals(magic)
        && !HPROF_MAGIC_V1_0_3.equals(magic)
        && !ALVERO_MAGIC.equals(magic)) {
      throw new IOException("Unsupported HPROF version: " + magic);
    }

    fileLength = SnapshotAnnotations.getDataEnd(hprofFile);
    scratch = new byte[1024];
    typeSizes = new TypeSignatures(header.sizeofPointer);
    ProgressMonitor progress = ProgressMonitor.getInstance();
    // Vanilla files always try to load objects. The other format loads them only when the header
    // counts object ids and the caller did not ask to ignore the memory part. Pass 1 may still
    // clear this for a vanilla file without a heap dump.
    boolean loadObjects = vanillaFormat || header.oidCount != 0 && !readOptions.hasFlag(ReadOptions.ReadFlag.IGNORE_MEM_PART);
    subTagHandlers = new SubTagHandler[256];
    subTagHandlers[32] = new ClassDumpHandler();
    subTagHandlers[33] = new InstanceDumpHandler();
    subTagHandlers[34] = new ObjectArrayDumpHandler();
    // Sub-tag 35 carries array data; 195 uses the same handler with skipArrays set, which reads no
    // element bytes.
    subTagHandlers[35] = new PrimitiveArrayHandler(false);
    subTagHandlers[36] = new ObjectListHandler();
    subTagHandlers[37] = new AlveroClassDumpHandler();
    subTagHandlers[38] = new FrameRangeHandler();
    subTagHandlers[39] = new ReferenceHandler();
    subTagHandlers[3] = new JavaFrameRootHandler();
    subTagHandlers[1] = new JniGlobalRootHandler();
    subTagHandlers[2] = new JniLocalRootHandler();
    subTagHandlers[7] = new BusyMonitorRootHandler();
    subTagHandlers[4] = new NativeStackRootHandler();
    subTagHandlers[5] = new StickyClassRootHandler();
    subTagHandlers[6] = new ThreadBlockRootHandler();
    subTagHandlers[8] = new ThreadObjectRootHandler();
    subTagHandlers[255] = new UnknownRootHandler();
    subTagHandlers[195] = new PrimitiveArrayHandler(true);
    subTagHandlers[254] = new AndroidHeapInfoHandler();
    subTagHandlers[142] = new AndroidRootHandler();
    // One instance serves all six sub-tags below, since it holds no state; each record is a single
    // id that becomes a HELD_BY_JVM root.
    final MiscRootHandler miscRootHandler = new MiscRootHandler();
    subTagHandlers[137] = miscRootHandler;
    subTagHandlers[138] = miscRootHandler;
    subTagHandlers[139] = miscRootHandler;
    subTagHandlers[140] = miscRootHandler;
    subTagHandlers[141] = miscRootHandler;
    subTagHandlers[144] = miscRootHandler;
    // A setting chooses the stats-only strategy. The two strategies differ in when pass 1 runs and
    // stops, and in when class layouts are finished.
    passStrategy = Settings.getBoolean("yk.snapshot.stats_only", false) ? new StatsPassStrategy() : new FullPassStrategy();
    ChunkStats chunkStats = new ChunkStats();
    // configure decides whether pass 1 runs and sets the progress step; the step's start value is
    // where pass 1's progress range ends.
    boolean pass1Needed = passStrategy.configure(loadObjects, chunkStats);
    int pass1End = chunkStats.getStartProgress();
    // The same table is passed to every internCodePoint call, in pass 2 root handlers and in the
    // CPU and thread-stack resolution afterwards.
    CodePointTable codePoints = new CodePointTable();

    ConversionSettings conversion;
    if (pass1Needed) {
      progress.setRange(UNSET, pass1End);
      OidCollector collector;
      // Pass 1 errors are wrapped in a SnapshotException naming the file; the progress range is
      // closed in either case.
      try {
        Log.info("pass1: starting");
        collector = scanPass1();
        Log.info("pass1: finished");
      } catch (IOException e) {
        throw new SnapshotException(hprofFile, e);
      } finally {
        progress.finish();
      }
      // A vanilla file must contain a heap dump or CPU samples. With only samples, objects are not
      // loaded and pass 2 reads just the stack data.
      if (vanillaFormat) {
        if (!heapDumpSeen && !cpuSamplesSeen) {
          throw new SnapshotException(hprofFile, "HPROF snapshot contains neither heap dump nor CPU samples");
        }
        if (!heapDumpSeen) {
          loadObjects = false;
        }
      }
      if (loadObjects) {
        // collector.finish builds the oid-to-index conversion from the ids gathered in pass 1.
        conversion = collector.finish();
      } else {
        // Without objects, no ids are mapped and every conversion yields 0.
        conversion = new ConversionSettings(0, null);
      }
    } else {
      // Without pass 1, the conversion is sized from the object id count stored in the header.
      Log.info("pass1: skipping");
      conversion = new ConversionSettings(header.oidCount, null);
      // Layout and size code assume one of the two pointer widths, so any other value is rejected
      // here.
      int sizeofPointer = header.sizeofPointer;
      if (sizeofPointer != 4 && sizeofPointer != 8) {
        throw new UnexpectedTypeException(sizeofPointer);
      }
    }

    Log.info("hprof_info: big_oids=" + bigOids + " compressed=" + compressedOops + " record_order=" + (androidRecords ? "android" : "normal"));
    // Compressed references only make sense with 8-byte ids; the layout code relies on this
    // pairing.
    if (compressedOops && !bigOids) {
      Assertions.fail();
    }

    // Capacity comes from the conversion size; a placeholder of 1 is enough when only CPU data is
    // read.
    NativeHeapSnapshot heapPass = new NativeHeapSnapshot(loadObjects ? conversion.getSize() : 1, typeSizes, false);

    // Pass 2's progress range ends at 80 when objects follow and at 90 otherwise.
    progress.setRange(pass1End, loadObjects ? 80 : 90);
    PassResults results;
    try {
      Log.info("pass2: starting");
      results = runPass2(loadObjects, heapPass, conversion, codePoints);
      Log.info("pass2: finished");
    } finally {
      progress.finish();
    }

    if (vanillaFormat) {
      long[] offsets = conversion.offsets;
      if (offsets != null) {
        // the distance between adjacent records tells whether array sizes were over-estimated by 8 bytes
        int arrays = 0;
        int delta8s = 0;
        // Object index i + 1 is measured by the gap to the next offset, so the last record has no
        // measured gap.
        for (int i = 0; i < offsets.length - 1; ++i) {
          int index = i + 1;
          long size = offsets[i + 1] - offsets[i];
          if (heapPass.hasArrayLength(index)) {
            // An array whose estimated size exceeds its record gap by exactly 8 bytes counts
            // toward the correction.
            if (heapPass.getObjectSize(index) - size == 8L) {
              ++delta8s;
            }
            ++arrays;
          } else if (size <= 2147483647L && size >= 8L) {
            ClassInfo info = heapPass.getClassInfoOf(index);
            int instanceSize = (int) size;
            if (instanceSize < info.getInstanceSize()) {
              info.setInstanceSize(instanceSize);
            }
          }
        }
        // Example: 950 of 1000 arrays off by 8 gives 95%, which is above 90, so arrays are
        // corrected. With no arrays the divisor is 1 and the result is 0%.
        long percentage = delta8s * 100L / Math.max(arrays, 1);
        boolean fix = percentage > 90L;
        Log.info("Array size re-evaluation: " + (fix ? "needed" : "not needed") + ": arrays=" + arrays + " delta8s=" + delta8s + " (" + percentage + "%)");

        if (fix) {
          // This loop covers every offset, including the last one that the measuring loop skipped.
          // Arrays under 24 bytes keep their size.
          for (int i = 0; i < offsets.length; ++i) {
            int index = i + 1;
            if (heapPass.hasArrayLength(index)) {
              long size = heapPass.getObjectSize(index);
              if (size >= 24L) {
                heapPass.setObjectSize(index, size - 8L);
              }
            }
          }
          heapPass.flush();
        }
      }
    }

    // CPU-only path: each sampled trace becomes a call-tree node with a sample, and the
    // constructor returns without building a heap snapshot.
    if (!loadObjects) {
      if (cpuSamplesSeen) {
        results.cpuSampleCounts.forEach(new CaptureView() {
          int sampleIndex;

          @Override
          public boolean execute(int traceSerial, int sampleCount) {
            // A trace serial with no stored stack, or with a frame that cannot be resolved, is
            // logged and skipped without taking a slot.
            final long[] frames = results.cpuStacks.get(traceSerial);
            if (frames == null) {
              Log.warn("hprof with CPU samples: no frames for " + traceSerial);
              return true;
            }
            int frameId = resolveFrames(codePoints, results, frames, 0, true);
            if (frameId <= 0) {
              Log.warn("hprof with CPU samples: no DB frame for " + traceSerial);
              return true;
            }
            // Slots are numbered from 1 in visiting order, one per trace that resolved.
            final int slot = ++sampleIndex;
            HprofLoader.this.myDb.tfiValues.set(slot, PackedIds.packKey(1, frameId));
            // Example: 3 samples give a time of 3,000,000.
            long time = sampleCount * 1000000L;
            HprofLoader.this.myDb.cpuProfile.addSample(slot, Math.max(time, 0L), 0L);
            return true;
          }
        });
      }
      finishLoading();
      return;
    }

    // Pending graph writes are flushed before the references are checked.
    heapPass.flush();
    correctReferences(heapPass);
    if (vanillaFormat) {
      // For a vanilla file, each thread's last recorded trace becomes a call-tree node. It is
      // stored with the thread serial as an OutOfMemoryCheck, which ThreadInfoApplier later fills
      // in.
      for (int threadSerial : results.stackTraces.keys()) {
        int frameId = resolveStack(codePoints, results, threadSerial, 0, true);
        this.myDb.threadRecords.put(threadSerial, new OutOfMemoryCheck(threadSerial, frameId));
      }
    }
    // The database is completed here, before SnapshotBuilder reads the heap graph.
    finishLoading();
    int[] rootIds = heapPass.collectNonNullIndices();
    SnapshotBuilder.build(heapPass, file, rootIds, format, new SnapshotBuilder.BuildContext(this.myDb, gcRoots, pendingEntries));
    heapPass.flush();

    // Each id from collectNonNullIndices whose reference slot 1 is empty becomes a CLASS root.
    // ClassDumpHandler writes the class loader into slot 1, so classes without a loader qualify.
    for (int rootId : rootIds) {
      if (heapPass.getRef(rootId, 1) == 0) {
        gcRoots.add(new ReferrerKey(rootId, RootType.CLASS, null, 0, 0));
      }
    }
    progress.setRange(81, 99);
    try {
      OopsWidth pointerWidth;
      // The vanilla pointer width follows the id width and the compressed-reference probe.
      if (vanillaFormat) {
        pointerWidth = bigOids ? compressedOops ? OopsWidth._64_BIT_COMPRESSED : OopsWidth._64_BIT_FULL : OopsWidth._32_BIT;
      } else {
        // For the other format only the pointer size matters: 8 maps to null, and anything else to
        // 32-bit.
        pointerWidth = header.sizeofPointer == 8 ? null : OopsWidth._32_BIT;
      }
      if (vanillaFormat) {
        // thread roots whose object is not a java.lang.Thread are dropped
        IntList threadIds = new IntList();
        results.threadRoots.forEach((threadRoot, objectId) -> {
          boolean isThread = false;
          // Walks the superclass chain from the object's class; a superIndex of 0 ends the walk.
          // An object whose chain never reaches java.lang.Thread is queued for removal.
          for (ClassInfo info = heapPass.getClassInfoOf(objectId); info != null; ) {
            if (info.getClassKey().getClassFile().getFullName().equals("java.lang.Thread")) {
              isThread = true;
              break;
            }
            int superIndex = info.getSuperIndex();
            if (superIndex == 0) {
              break;
            }
            info = heapPass.getClassInfo(superIndex);
          }
          if (!isThread) {
            threadIds.add(threadRoot);
          }
          return true;
        });

        // Removal runs after forEach so the map is not changed while it is being walked.
        for (int i = 0; i < threadIds.size(); i++) {
          int threadRoot = threadIds.get(i);
          results.threadRoots.remove(threadRoot);
        }
      }
      memPart = new HeapSnapshot(hprofFile, heapPass, myDb, null, rootIds, gcRoots.toArray(new ReferrerKey[0]),
          pointerWidth, pendingEntries,
          results.threadRoots, !readOptions.hasFlag(ReadOptions.ReadFlag.KEEP_PER_THREAD_ROOTS));
    } finally {
      progress.finish();
    }
    if (vanillaFormat) {
      // Applies names, thread ids, states and daemon flags read from each thread root's Thread
      // object.
      results.threadRoots.forEach(new ThreadInfoApplier(memPart));
      try {
        // Each system property read from the heap fills one counter, starting at counter 7. Any
        // failure is logged, and the snapshot still loads.
        int counterIndex = 7;
        for (Map.Entry entry : SnapshotUtils.getSystemProperties(memPart).entrySet()) {
          Counter counter = myDb.getCounter(counterIndex);
          counter.count = myDb.internString((String) entry.getKey(), true);
          counter.myValue = myDb.internString((String) entry.getValue(), true);
          counterIndex++;
        }
      } catch (Exception e) {
        Log.error(e);
      }
    }
  }

  /**
   * Completes the database and installs a recomputed CallTimes observer when the database supports
   * call times. Then it flags thread records whose method is selected.
   */
  private void finishLoading() {
    myDb.completeLoading();
    if (myDb.getCapabilities().hasCallTimes()) {
      final CallTimes callTimes = new CallTimes(myDb);
      callTimes.recompute(null, null);
      myDb.setObserver(callTimes);
    }
    registerFlagUpdater();
  }

  /**
   * For each thread record with a positive object index that the database reports as a selected
   * method, ORs 0x800000 into its depth. Records with index 0 or less are left unchanged.
   */
  private void registerFlagUpdater() {
    myDb.threadRecords.forEachValue(new AbstractVisitor<OutOfMemoryCheck>() {
      @Override
      protected void visit(@NotNull OutOfMemoryCheck check) {
        int methodId = check.getObjectIndex();
        if (methodId <= 0) {
          return;
        }

        if (myDb.isSelectedMethod(methodId)) {
          check.setDepth(check.getDepth() | 0x800000);
        }
      }
    });
  }

  /**
   * Null when the file was loaded without objects.
   */
  @Nullable
  public HeapSnapshot getMemPart() {
    return memPart;
  }

  /**
   * Returns the key/value pairs only when the first record is tag 37 and its first sub-record is
   * 1. Any other layout, or any I/O failure, yields null. The two ints after the tag are the
   * record's timestamp and length; both are ignored.
   */
  @Nullable
  public static HashMap<String, String> readMetadata(File file) {
    try (DataFileReader reader = new DataFileReader(file)) {
      readHeader(reader);
      int tag = reader.readUnsignedByte();
      reader.readInt();
      reader.readInt();
      if (tag != 37) {
        return null;
      }
      if (reader.readUnsignedByte() != 1) {
        return null;
      }
      return readMetadataEntries(reader);
    } catch (IOException e) {
      return null;
    }
  }

  /**
   * Reads a count, then that many key/value string pairs; a repeated key keeps the later value.
   */
  private static HashMap<String, String> readMetadataEntries(DataFileReader reader) {
    HashMap<String, String> result = new HashMap<>();
    int count = reader.readLength();
    for (int i = 0; i < count; i++) {
      result.put(reader.readString(), reader.readString());
    }
    return result;
  }

  /**
   * Assigns object ids and detects the record layout; stops early when the pass strategy or the write status asks for it.
   */
  private OidCollector scanPass1() throws IOException {
    ProgressMonitor progress = ProgressMonitor.getInstance();
    OidCollector collector = new OidCollector(hprofFile, myDb, writeStatus);
    try (DataFileReader reader = new DataFileReader(hprofFile)) {
      // The id width is learnt only here; pass 2 reads the header again but discards the result.
      bigOids = readHeader(reader);
      Pass1RecordTracker tracker = new Pass1RecordTracker();
      Pass1Context context = new Pass1Context(collector);
      int previousTag = -1;
      int previousLength = -1;
      while (reader.getPosition() < fileLength) {
        progress.setProgress(reader.getPosition(), fileLength);
        // Each record starts with a tag byte, an ignored 4-byte field and a 4-byte body length.
        final int tag = reader.readUnsignedByte();
        reader.readInt();
        int length = reader.readInt();
        // The trackers log record runs only when debug logging is enabled.
        tracker.observe(tag, reader.getPosition(), length);
        switch (tag) {
          case 12:
          case 28: {
            // Only the first HEAP_DUMP (12) is scanned, and a repeated tag 12 only adds a warning.
            // Any number of HEAP_DUMP_SEGMENT (28) records are scanned.
            if (heapDumpSeen && tag == 12) {
              myDb.addWarning("Malformed HPROF snapshot: multiple HEAP_DUMP records, loading the first");
              break;
            }
            heapDumpSeen = true;
            long end = heapRecordEnd(reader, tag, length);
            Pass2RecordTracker subTracker = new Pass2RecordTracker();
            SubTagHandler[] handlers = subTagHandlers;
            int previousSub = -1;
            long previousPos = -1L;
            while (reader.getPosition() < end) {
              long position = reader.getPosition();
              progress.setProgress(position, fileLength);
              final int subTag = reader.readUnsignedByte();
              SubTagHandler handler = null;
              if (subTag >= 0 && subTag < handlers.length) {
                handler = handlers[subTag];
              }
              // Sub-records carry no length, so an unknown sub-tag cannot be skipped. The scan
              // fails and reports this sub-record's position and the previous one's.
              if (handler == null) {
                throw new SnapshotException(hprofFile, "unexpected subTag " + subTag + " at " + ValueFormatter.format(position)
                    + " (previous: " + previousSub + " at " + ValueFormatter.format(previousPos) + ")");
              }
              // A strategy that skips this sub-tag ends pass 1 at the first such record and
              // returns the ids collected so far.
              if (passStrategy.skipsTag(subTag)) {
                subTracker.flush();
                tracker.flush();
                return collector;
              }
              subTracker.observe(subTag, -1L, -1);
              handler.scan(reader, context);
              // When writeStatus becomes set, the data end is cut to the current position, so pass
              // 2 also stops here.
              if (writeStatus.isSet()) {
                subTracker.flush();
                long resetPos = reader.getPosition();
                Log.info("immediately resetting end position: " + ValueFormatter.format(fileLength) + " -> " + ValueFormatter.format(resetPos));
                fileLength = resetPos;
                tracker.flush();
                return collector;
              }
              previousSub = subTag;
              previousPos = position;
            }
            subTracker.flush();
            break;
          }
          // Bit value 2 of the flags int marks CPU sampling; the two-byte value after it is read
          // and ignored.
          case 14: {
            final int flags = reader.readInt();
            reader.readUnsignedShort();
            cpuSamplesSeen = (flags & 2) != 0;
            break;
          }
          default:
            // Other records are skipped by their length. A negative or overlong length records a
            // message and ends pass 1 with the ids found so far.
            if (!checkRecord(reader, tag, previousTag, length, previousLength)) {
              tracker.flush();
              return collector;
            }
            break;
        }
        previousTag = tag;
        previousLength = length;
      }
      tracker.flush();
      return collector;
    }
  }

  /**
   * A HEAP_DUMP record whose length field equals the low 32 bits of the remaining file size takes the whole file tail.
   */
  private long heapRecordEnd(@NotNull DataFileReader reader, int tag, int recordLength) {
    // Example: with 4,294,967,312 bytes left (0x1_0000_0010) and a length field of 16, the low 32
    // bits match. The record then runs to fileLength instead of ending after 16 bytes.
    if (tag == 12) {
      long left = fileLength - reader.getPosition();
      if (left >= unsignedInt(-1) && ((int) left) == recordLength) {
        Log.warn("HEAP_DUMP length overflow detected: recordLength=" + recordLength
            + "/" + StringUtils.toHexInt(recordLength) + " left=" + left + "/" + StringUtils.toHexLong(left));
        return fileLength;
      }
    }
    // Otherwise the length is read as unsigned and clamped to the end of the file.
    return recordEnd(reader, recordLength);
  }

  /**
   * Skips the body of a record that needs no parsing. When the length is negative or runs past
   * fileLength, it adds a message with the current and previous tag and length, and returns false.
   */
  private boolean checkRecord(@NotNull DataFileReader reader, int tag, int previousTag, int length, int previousLength) throws IOException {
    boolean lengthNegative = length < 0;
    boolean lengthOverflow = reader.getPosition() + length > fileLength;
    if (!lengthNegative && !lengthOverflow) {
      reader.skip(length);
      return true;
    }
    myDb.addMessage(lengthNegative ? "Malformed HPROF snapshot: negative record length" : "Malformed HPROF snapshot: unexpected end of file",
        "  position=" + reader.getPosition() + " end=" + fileLength
            + "\n"
            + "  current:  tag = " + tag + "  len=" + formatLength(length) + "\n"
            + "  previous: tag = " + previousTag + "  len=" + formatLength(previousLength) + "\n");
    return false;
  }

  /**
   * A negative length is shown as its unsigned value followed by the raw number, so -1 appears as
   * 4294967295 followed by (-1).
   */
  private static String formatLength(int length) {
    if (length >= 0) {
      return ValueFormatter.format(length);
    }
    return ValueFormatter.format(unsignedInt(length)) + " (" + length + ")";
  }

  /**
   * Runs its work once per loader. It lays out every class, with computeLayout handling
   * superclasses first, then runs the queued class registrations that need complete layouts. It
   * asserts it is on ownerThread.
   */
  private void finishClasses() {
    if (finishedObjects) {
      return;
    }
    if (ownerThread != Thread.currentThread()) {
      Assertions.fail();
    }
    classesByOid.forEachValue(new AbstractVisitor<LoadedClass>() {
      @Override
      protected void visit(@NotNull LoadedClass loadedClass) {
        loadedClass.computeLayout();
      }
    });

    for (Runnable task : postPassTasks) {
      task.run();
    }
    postPassTasks.clear();

    finishedObjects = true;
  }

  /**
   * Treats length as unsigned, so -1 gives position + 4294967295, then clamps the end to
   * fileLength.
   */
  private long recordEnd(@NotNull DataFileReader reader, int length) {
    long end = reader.getPosition() + unsignedInt(length);
    if (end > fileLength) {
      end = fileLength;
    }
    return end;
  }

  /**
   * Widens without sign extension, so -1 becomes 4294967295.
   */
  private static long unsignedInt(int value) {
    return value & 0xFFFFFFFFL;
  }

  /**
   * Rejects a negative count, or one whose elements would not fit in the bytes left; the product
   * is computed as a long. Example: 1000 eight-byte ids with 4000 bytes left need 8000 bytes and
   * fail.
   */
  private void checkCount(@NotNull DataFileReader reader, int count, int elementSize, @NotNull String what) {
    if (count < 0 || (long) count * elementSize > fileLength - reader.getPosition()) {
      throw new SnapshotException(hprofFile, "invalid " + what + ": " + count);
    }
  }

  @NotNull
  private String resolveName(long id, @NotNull String defaultValue) {
    return strings.lookup(id, defaultValue);
  }

  /**
   * A 4-byte id is sign-extended to long, so ids from 0x80000000 upward become negative.
   * dumpInstance decodes 4-byte references the same way, so both give one key per oid.
   */
  private long readId(@NotNull DataSink reader) {
    return bigOids ? reader.readLong() : reader.readInt();
  }

  private void skipId(@NotNull DataFileReader reader) throws IOException {
    reader.skip(idSize());
  }

  private static int readInt(@NotNull DataFileReader reader) {
    return reader.readInt();
  }

  private static void skipInt(@NotNull DataFileReader reader) {
    reader.readInt();
  }

  /**
   * Reads every top-level record in file order. Strings, classes, frames, traces and threads fill
   * the tables that later records need. Heap records go through the handlers' load methods, and
   * tag 37 carries metadata and extra tables. Afterwards it finishes classes, runs deferred
   * instances and adds the extra array references.
   */
  private PassResults runPass2(boolean loadObjects, @NotNull NativeHeapSnapshot heapPass, ConversionSettings conversion, @NotNull CodePointTable codePoints) throws IOException {
    ProgressMonitor progress = ProgressMonitor.getInstance();
    PassResults results = new PassResults();
    IdentityMap<MethodKey> methods = new IdentityMap<>();
    try {
      try (DataFileReader reader = new DataFileReader(hprofFile)) {
        readHeader(reader);
        // Maps basic type codes 4 to 11 to the index of the matching primitive array class. The
        // pass 2 reader gets this same array, so LOAD_CLASS records fill it before array records
        // read it.
        int[] primitiveClasses = new int[256];
        IdentityMap<String> primitiveNames = new IdentityMap<>();
        // Both the Java spelling and the descriptor spelling of each primitive array name are
        // accepted; readLoadClass treats a lookup result of 0 as not primitive.
        primitiveNames.put("boolean[]", 4);
        primitiveNames.put("byte[]", 8);
        primitiveNames.put("char[]", 5);
        primitiveNames.put("double[]", 7);
        primitiveNames.put("float[]", 6);
        primitiveNames.put("int[]", 10);
        primitiveNames.put("long[]", 11);
        primitiveNames.put("short[]", 9);
        primitiveNames.put("[Z", 4);
        primitiveNames.put("[B", 8);
        primitiveNames.put("[C", 5);
        primitiveNames.put("[D", 7);
        primitiveNames.put("[F", 6);
        primitiveNames.put("[I", 10);
        primitiveNames.put("[J", 11);
        primitiveNames.put("[S", 9);
        boolean heapDumpLoaded = false;
        // Lets handlers report progress from the shared reader position.
        Runnable progressTick = () -> progress.setProgress(reader.getPosition(), fileLength);
        PassContext context = new PassContext(heapPass, conversion, progressTick, results, codePoints);
        // Must be created before the record loop, since bulk heap records are read through it.
        pass2Loader = passStrategy.createPass(reader, heapPass, conversion, primitiveClasses, progressTick, loadObjects, vanillaFormat);
        int previousTag = -1;
        int previousLength = -1;
        records:
        while (reader.getPosition() < fileLength) {
          progress.setProgress(reader.getPosition(), fileLength);
          final int tag = reader.readUnsignedByte();
          // With nothing to load, the pass stops at the first record that is not tag 37. It
          // returns before the class-finishing steps below.
          if (!loadObjects && !cpuSamplesSeen && tag != 37) {
            return results;
          }
          reader.readInt();
          int length = reader.readInt();
          switch (tag) {
            case 1:
              readUtf8(reader, length);
              break;
            case 2:
              readLoadClass(reader, conversion, primitiveClasses, primitiveNames);
              break;
            case 4:
              readStackFrame(reader, results, methods);
              break;
            case 5:
              readStackTrace(reader, results);
              break;
            case 10:
              readStartThread(reader);
              break;
            case 12:
            case 28: {
              // As in pass 1, only the first HEAP_DUMP is read, while segments may repeat.
              if (heapDumpLoaded && tag == 12) {
                myDb.addWarning("Malformed HPROF snapshot: multiple HEAP_DUMP records, loading the first");
                break;
              }
              heapDumpLoaded = true;
              long end = heapRecordEnd(reader, tag, length);
              SubTagHandler[] handlers = subTagHandlers;
              int previousSub = -1;
              while (reader.getPosition() < end) {
                progress.setProgress(reader.getPosition(), fileLength);
                int subTag = reader.readUnsignedByte();
                SubTagHandler handler = null;
                if (subTag >= 0 && subTag < handlers.length) {
                  handler = handlers[subTag];
                }
                // Pass 2 reports an unknown sub-tag as an IOException rather than the
                // SnapshotException of pass 1.
                if (handler == null) {
                  throw new IOException("Unexpected subTag: " + subTag + " (previous: " + previousSub + ")");
                }
                previousSub = subTag;
                handler.load(reader, context);
              }
              break;
            }
            case 13:
              readCpuSamples(reader, results);
              break;
            case 37: {
              long end = recordEnd(reader, length);
              // Example: once version 3 has been read while the current version is 5, the loop
              // continues even past end. Before the first version, or once the current one is
              // reached, it stops at end.
              int currentVersion = myDb.getSnapshotVersion();
              int version = -1;
              // a record with length -1 runs until the tables of the current version have been read
              while (reader.getPosition() < end || (length == -1 && version != -1 && version < currentVersion)) {
                int subTag = reader.readUnsignedByte();
                switch (subTag) {
                  // Sub-record 1 is read and discarded here; readMetadata is the path that returns
                  // it.
                  case 1:
                    readMetadataEntries(reader);
                    break;
                  // Sub-record 2 carries a version and the database's own records for it; that
                  // version feeds the loop condition for length -1.
                  case 2:
                    version = reader.readInt();
                    myDb.readRecords(reader, version);
                    progress.setProgress(reader.getPosition(), fileLength);
                    break;
                  case 3:
                    readTable(reader);
                    break;
                  case 5:
                    readObjectGroup(reader, heapPass, conversion);
                    break;
                  case 6:
                    readNativeGroup(reader, heapPass);
                    break;
                  case 8:
                    readInterfaces(reader, heapPass, conversion);
                    break;
                  case 9:
                    readArrayRefs(reader, conversion);
                    break;
                  // Unknown sub-records carry no length and cannot be skipped.
                  default:
                    throw new SnapshotException(hprofFile, "unexpected RID:" + subTag);
                }
              }
              break;
            }
            default:
              // A bad length ends the record loop; what was read so far is still finished below.
              if (!checkRecord(reader, tag, previousTag, length, previousLength)) {
                break records;
              }
              break;
          }
          previousTag = tag;
          previousLength = length;
        }
      }
    } finally {
      if (pass2Loader != null) {
        pass2Loader.shutdown();
      }
    }
    // The stats strategy finishes classes here; the full strategy has already done so on the first
    // instance.
    passStrategy.finishPass();
    // For files where an instance dump came before a class dump, classes are finished only now,
    // after all class dumps. Only then are the queued instance dumps decoded.
    if (androidRecords) {
      if (!vanillaFormat) {
        Assertions.fail();
      }
      if (finishedObjects) {
        Assertions.fail();
      }
      finishClasses();
      for (Runnable task : deferredTasks) {
        task.run();
      }
      deferredTasks.clear();
    } else if (loadObjects) {
      // A non-vanilla file that loaded objects, saw no metadata record and was not cut short by
      // writeStatus is reported as incompletely written.
      if (!writeStatus.isSet() && !vanillaFormat && !metadataSeen) {
        throw new ProfilerException("The snapshot cannot be opened because it has not been written in full.\n\nPossible reasons:\n- The profiled application terminated during the snapshot capture\n- There was not enough disk space to write the snapshot file\n- The snapshot is still being written");
      }
      // In normal order, InstanceDumpHandler.measure has already finished classes and no instance
      // was deferred.
      if (!finishedObjects) {
        Assertions.fail();
      }
      if (!deferredTasks.isEmpty()) {
        Assertions.fail();
      }
    }
    // Extra array references are added after pass2Loader.finish; flushRefs skips any target the
    // array already references.
    pass2Loader.finish();
    for (ArrayRefFixer fixer : pendingArrays) {
      if (heapPass.getClassInfo(fixer.arrayId) == null) {
        Assertions.fail();
      }
      fixer.flushRefs(heapPass);
    }
    pendingArrays.clear();
    return results;
  }

  /**
   * Reads a START_THREAD record: thread serial, thread object id, an ignored int, name and group
   * name ids, and an ignored trailing id. Unknown names become "unknown <id>".
   */
  private void readStartThread(@NotNull DataFileReader reader) throws IOException {
    int serial = reader.readInt();
    long oid = readId(reader);
    skipInt(reader);
    long nameId = readId(reader);
    long groupNameId = readId(reader);
    skipId(reader);
    String name = resolveName(nameId, "unknown " + nameId);
    String groupName = resolveName(groupNameId, "unknown " + groupNameId);
    myDb.defineThread(serial,
        myDb.internString(name, true),
        myDb.internString(groupName, true),
        0, serial, oid, 0, 0L, 0L);
  }

  /**
   * Traces with thread serial 0 are kept as CPU sample stacks keyed by trace serial. Others are
   * keyed by thread serial, so a later trace for the same thread replaces an earlier one. Empty
   * traces are ignored.
   */
  private void readStackTrace(@NotNull DataFileReader reader, @NotNull PassResults results) {
    int serialNumber = readInt(reader);
    int threadSerial = reader.readInt();
    int frameCount = reader.readInt();
    if (frameCount == 0) {
      return;
    }
    checkCount(reader, frameCount, idSize(), "frame count");
    long[] addresses = new long[frameCount];
    for (int i = 0; i < frameCount; ++i) {
      addresses[i] = readId(reader);
    }
    if (threadSerial == 0) {
      results.cpuStacks.put(serialNumber, addresses);
    } else {
      results.stackTraces.put(threadSerial, addresses);
    }
  }

  /**
   * Maps the frame id to a (method id, line number) pair. The first frame also registers the
   * synthetic own method.
   */
  private void readStackFrame(@NotNull DataFileReader reader, @NotNull PassResults results, @NotNull IdentityMap<MethodKey> methods) {
    final long frameId = readId(reader);
    long methodNameId = readId(reader);
    long signatureId = readId(reader);
    long sourceNameId = readId(reader);
    int classSerial = reader.readInt();
    int lineNumber = reader.readInt();
    LoadedClass jClass = classesByOid.get(classOidBySerial.get(classSerial));
    if (ownMethodId == 0) {
      ownMethodId = addMethod(methods, "own", "<<own>>", "()V", "void");
    }
    // An unknown class gets an "<Unknown serial>" owner, a missing signature defaults to ()V, and
    // source id 0 means no source file.
    int methodId = addMethod(methods,
        jClass != null ? jClass.myName.replace('/', '.') : "<Unknown " + classSerial + ">",
        resolveName(methodNameId, "unknown" + methodNameId),
        resolveName(signatureId, "()V"),
        sourceNameId != 0L ? resolveName(sourceNameId, "") : null);
    results.framesByAddress.put(frameId, new IntPair(methodId, lineNumber));
  }

  private void readCpuSamples(@NotNull DataFileReader reader, @NotNull PassResults results) {
    int totalSampleCount = reader.readInt();
    int traceCount = reader.readInt();
    Log.info("hprof with CPU samples; totalSampleCount=" + totalSampleCount + " traceCount=" + traceCount);
    for (int i = 0; i < traceCount; i++) {
      // Negative sample counts are stored as 0.
      int sampleCount = Math.max(reader.readInt(), 0);
      int traceSerial = reader.readInt();
      results.cpuSampleCounts.add(traceSerial, sampleCount);
    }
  }

  /**
   * Registers a LoadedClass under its oid and links the serial to the oid. A primitive array class
   * also fills primitiveClasses with its index; a second class for the same type is logged and
   * replaces the first.
   */
  private void readLoadClass(@NotNull DataFileReader reader, @NotNull ConversionSettings conversion, @NotNull int[] primitiveClasses,
      @NotNull IdentityMap<String> primitiveNames) {
    int classSerial = reader.readInt();
    long classOid = readId(reader);
    skipInt(reader);
    long nameId = readId(reader);
    String name = strings.lookup(nameId, "<Unknown " + classSerial + ">");
    classesByOid.put(classOid, new LoadedClass(name));
    classOidBySerial.put(classSerial, classOid);
    int primitiveType = primitiveNames.get(name);
    if (primitiveType != 0) {
      if (primitiveClasses[primitiveType] != 0) {
        Log.warn("redefinition of primitive array class " + name);
      }
      primitiveClasses[primitiveType] = conversion.toIndex(classOid);
    }
  }

  /**
   * The record length covers the id and the text, so the text takes length minus idSize bytes. For
   * example, length 20 with 8-byte ids leaves 12 bytes; checkCount rejects a negative size.
   */
  private void readUtf8(@NotNull DataFileReader reader, int length) {
    long id = readId(reader);
    int size = length - idSize();
    checkCount(reader, size, 1, "string length");
    if (scratch.length < size) {
      scratch = new byte[size];
    }
    reader.readFully(scratch, size);
    strings.put(id, new String(scratch, 0, size, StringUtils.UTF_8));
  }

  /**
   * The group id and the addresses are always 8 bytes here, unlike readId. Zero addresses are
   * skipped, and the record marks metadata as present.
   */
  private void readNativeGroup(@NotNull DataFileReader reader, @NotNull NativeHeapSnapshot heapPass) {
    long id = reader.readLong();
    String name = reader.readString();
    AppDomain group = new AppDomain(groupName(name, id), id);
    int count = reader.readInt();
    for (int i = 0; i < count; i++) {
      long address = reader.readLong();
      if (address != 0L) {
        heapPass.addAppDomain(address, group);
      }
    }
    metadataSeen = true;
  }

  /**
   * Member ids use the readId width and are converted to indices; ids that map to 0 are skipped
   * and get no group.
   */
  private void readObjectGroup(@NotNull DataFileReader reader, @NotNull NativeHeapSnapshot heapPass, @NotNull ConversionSettings conversion) {
    long id = reader.readLong();
    String name = reader.readString();
    PathEntry group = new PathEntry(groupName(name, id), id);
    int count = reader.readInt();
    for (int i = 0; i < count; i++) {
      int index = conversion.toIndex(readId(reader));
      if (index != 0) {
        heapPass.putPathEntry(index, group);
      }
    }
  }

  /**
   * Each element is an int, which is read and dropped, followed by an id. The fixer is queued only
   * when it kept at least one target, and it is flushed after pass 2.
   */
  private void readArrayRefs(@NotNull DataFileReader reader, @NotNull ConversionSettings conversion) {
    int arrayId = conversion.toIndex(readId(reader));
    int count = reader.readInt();
    ArrayRefFixer fixer = new ArrayRefFixer(arrayId);
    for (int i = 0; i < count; i++) {
      reader.readInt();
      fixer.addRef(conversion.toIndex(readId(reader)));
    }
    if (!fixer.refs.isEmpty()) {
      pendingArrays.add(fixer);
    }
  }

  /**
   * Calls finishClasses first, so classes registered by post-pass tasks are in the graph to
   * receive interface indices. A class that already has extra indices fails the assertion.
   */
  private void readInterfaces(@NotNull DataFileReader reader, @NotNull NativeHeapSnapshot heapPass, @NotNull ConversionSettings conversion) {
    finishClasses();
    int classId = conversion.toIndex(readId(reader));
    int count = reader.readInt();
    checkCount(reader, count, idSize(), "interface count");
    int[] interfaces = new int[count];
    for (int i = 0; i < count; i++) {
      interfaces[i] = conversion.toIndex(readId(reader));
    }
    ClassInfo info = heapPass.getClassInfo(classId);
    if (info == null) {
      Assertions.fail();
    }
    if (info.getExtraIndexCount() != 0) {
      Assertions.fail();
    }
    info.setExtraIndices(interfaces);
    metadataSeen = true;
  }

  /**
   * Defines a database table by index and signature; an out-of-range index, or a second definition
   * of the same index, is rejected.
   */
  private void readTable(@NotNull DataFileReader reader) {
    int index = reader.readInt();
    String signature = reader.readString();
    if (!SnapshotDatabase.isTableIndexValid(index)) {
      throw new SnapshotException(hprofFile, "invalid table index: " + index);
    }
    if (myDb.getTableOrNull(index) != null) {
      throw new SnapshotException(hprofFile, "redefinition of table " + index);
    }
    myDb.defineTable(index, signature);
  }

  /**
   * Ids are dense from 1 in first-seen order: a key not found (get returns 0) gets size + 1.
   * Example: the first call, for "<<own>>", gets 1 and the next new method gets 2. A repeated key
   * returns its earlier id without touching the database.
   */
  private int addMethod(IdentityMap<MethodKey> methods, String owner, String name, String signature, String source) {
    MethodKey key = new MethodKey(owner, name, signature, source);
    int id = methods.get(key);
    if (id == 0) {
      id = methods.size() + 1;
      myDb.setMethod(id,
          myDb.internString(key.className, true),
          myDb.internString(key.myName, true),
          myDb.internString(key.signature, true),
          0,
          key.sourceFile != null ? myDb.internString(key.sourceFile, true) : 0,
          0);
      methods.put(key, id);
    }
    return id;
  }

  /**
   * Decodes one instance record. It sets the class, record and size indices, adds a reference for
   * each non-null object field, and stores a CRC32 over the primitive field bytes. Field kinds and
   * offsets come from the class's computed layout.
   */
  private void dumpInstance(@NotNull ChunkSink sink, @NotNull ConversionSettings conversion, int sizeIndex, byte[] bytes, int pos,
      int recordIndex, int objectIndex, long classOid, int classIndex, long dataPosition, @NotNull Digest crc32) {
    LoadedClass cls = classesByOid.get(classOid);
    // Index 0 means the oid was not mapped. This is tolerated when writeStatus is set; otherwise
    // the file is reported corrupt.
    if (objectIndex == 0) {
      if (writeStatus.isSet()) {
        return;
      }
      Log.error("dumpInstance: index is 0; classOid=" + classOid + " classInfo=" + (cls == null ? "null" : cls.myName));
      throw corruptFileError();
    }
    // A class oid without a LoadedClass falls back to the sink's own map, then to a new
    // placeholder with no fields. The instance still gets a header-only layout.
    if (cls == null) {
      cls = sink.classesByOid.get(classOid);
      if (cls == null) {
        Log.warn("creating fake class: classOid=" + StringUtils.toHexLong(classOid) + " obj=" + objectIndex);
        cls = new LoadedClass("FakeClass_" + StringUtils.toHexLong(classOid));
        cls.computeLayout();
        sink.classesByOid.put(classOid, cls);
      }
    }
    int refCount = cls.objectFieldCount;
    sink.setInstance(objectIndex, classIndex, recordIndex, sizeIndex, refCount);
    crc32.reset();
    // These values summarize the primitive fields for the size value stored below.
    boolean nonZero = false;
    int refIndex = 0;
    long prim = 0L;
    int primCount = 0;
    int offset = pos;
    int fieldCount = cls.fieldNames.size();
    for (int i = 0; i < fieldCount; i++) {
      // fieldKinds lists inherited fields first and own fields last, and the walk runs from the
      // end. Each field is read at its own offset from computeLayout: the instance data holds the
      // class's fields in the order its class dump lists them, then the superclass's.
      int fieldType = cls.fieldKinds.get(fieldCount - i - 1);
      offset = pos + cls.fieldOffsets.get(fieldCount - i - 1);
      // Primitive fields feed the digest and the all-zero test; prim keeps the first primitive met
      // in this walk, which is the last in field order.
      if (fieldType != 2) {
        int fieldLength = fieldSize(fieldType);
        crc32.update(bytes, offset, offset + fieldLength);
        if (!nonZero) {
          nonZero = ArrayUtils.containsNonZero(bytes, offset, offset + fieldLength);
        }
        if (primCount == 0) {
          prim = ByteUtils.bytesToLong(bytes, offset, offset + fieldLength);
        }
        primCount++;
      } else {
        // Reference slots follow field order. Walking from the last field, the k-th reference met
        // gets slot refCount - k + 1, so the first reference field ends in slot 1. Example: with 3
        // reference fields, the last one has targetIndex 2 and slot 3.
        int targetIndex = refCount - refIndex - 1;
        refIndex++;
        long refOid;
        if (bigOids) {
          refOid = ((long) bytes[offset] << 56) +
              ((long) (bytes[offset + 1] & 255) << 48) +
              ((long) (bytes[offset + 2] & 255) << 40) +
              ((long) (bytes[offset + 3] & 255) << 32) +
              ((long) (bytes[offset + 4] & 255) << 24) +
              ((bytes[offset + 5] & 255) << 16) +
              ((bytes[offset + 6] & 255) << 8) +
              (bytes[offset + 7] & 255);
        } else {
          // This uses the same sign extension as readId for 4-byte ids, so both produce one key
          // per oid.
          refOid = (bytes[offset] << 24) +
              ((bytes[offset + 1] & 255) << 16) +
              ((bytes[offset + 2] & 255) << 8) +
              (bytes[offset + 3] & 255);
        }
        int target = conversion.toIndex(refOid);
        if (target != 0) {
          if (targetIndex < 0) {
            throw new SnapshotException(hprofFile, "negative index: " + targetIndex + " src: " + objectIndex + " target: " + target);
          }
          // References are not added for objects the sink has marked.
          if (!sink.isMarked(objectIndex)) {
            sink.addRef(objectIndex, target, 1 + targetIndex);
          }
        }
      }
    }
    // Objects whose primitive bytes are all zero get no size value. With exactly one primitive
    // field holding a positive value, that value is stored negated; otherwise the data position is
    // stored.
    if (nonZero) {
      if (primCount == 1 && prim > 0L) {
        sink.setSize(objectIndex, -prim);
      } else {
        sink.setSize(objectIndex, dataPosition);
      }
    }
    sink.setDigest(objectIndex, crc32.value());
  }

  private void dumpArray(@NotNull ChunkSink sink, ConversionSettings conversion, int sizeIndex, byte[] bytes, int pos, int recordIndex,
      int objectIndex, int classIndex, long dataPosition, @NotNull Digest crc32) {
    Assertions.fail();
    if (!bigOids) {
      Assertions.fail();
    }
    ClassInfo info = sink.getClassInfo(classIndex);
    crc32.reset();
    int offset = pos;
    boolean nonZero = false;
    long prim = 0L;
    int primCount = info.getPrimitiveFieldCount();
    for (int k = 0; k < primCount; k++) {
      char c = info.getPrimitiveFieldType(k);
      int fieldLength = typeSizes.getTypeSizeOf(c);
      if (!nonZero) {
        nonZero = ArrayUtils.containsNonZero(bytes, offset, offset + fieldLength);
      }
      if (k == 0) {
        prim = ByteUtils.bytesToLong(bytes, offset, offset + fieldLength);
      }
      offset += fieldLength;
    }
    crc32.update(bytes, pos, offset);
    if (nonZero) {
      if (primCount == 1 && prim > 0L) {
        sink.setSize(objectIndex, -prim);
      } else {
        sink.setSize(objectIndex, dataPosition);
      }
    }
    int refCount = info.getInstanceFieldCount();
    sink.setInstance(objectIndex, classIndex, recordIndex, sizeIndex, refCount);
    for (int i = 0; i < refCount; ++i) {
      long refOid = ((long) bytes[offset] << 56) + ((long) (bytes[offset + 1] & 255) << 48) + ((long) (bytes[offset + 2] & 255) << 40)
          + ((long) (bytes[offset + 3] & 255) << 32) + ((long) (bytes[offset + 4] & 255) << 24)
          + ((bytes[offset + 5] & 255) << 16) + ((bytes[offset + 6] & 255) << 8) + (bytes[offset + 7] & 255);
      offset += 8;
      int target = conversion.toIndex(refOid);
      if (target != 0) {
        sink.addRef(objectIndex, target, 1 + i);
      }
    }
    sink.setDigest(objectIndex, crc32.value());
  }

  /**
   * Returns 1 plus the index of the first range with start <= address < end, or 0 when no range
   * matches; 0 therefore always means no range.
   */
  private int frameRangeIndex(long address) {
    for (FrameRange range : frameRanges) {
      if (range.startAddress <= address && address < range.endAddress) {
        return range.index + 1;
      }
    }
    return 0;
  }

  /**
   * Reads the file header and returns whether object ids are 8 bytes long.
   */
  private static boolean readHeader(@NotNull DataFileReader reader) throws IOException {
    byte[] magic = new byte[18];
    reader.readFully(magic, magic.length);
    // A byte after the magic string is skipped, then the id size is read.
    reader.readUnsignedByte();
    int idSize = reader.readInt();
    if (idSize != 4 && idSize != 8) {
      throw new IOException("Bad HPROF file: unexpected ID size " + idSize);
    }
    // The 8-byte value after the id size is read and ignored.
    reader.readLong();
    return idSize == 8;
  }

  /**
   * Resolves the last trace stored for threadSerial; returns 0 when there is none.
   */
  private int resolveStack(@NotNull CodePointTable table, @NotNull PassResults results, int threadSerial, int skip, boolean adjustLast) {
    long[] frames = results.stackTraces.get(threadSerial);
    if (frames == null) {
      return 0;
    }
    return resolveFrames(table, results, frames, skip, adjustLast);
  }

  /**
   * Builds a call-tree path for a stack and returns the node of its last frame, or 0 when skip is
   * out of range or a frame is unknown. frames[0] to frames[skip-1] are dropped, and the rest are
   * walked from the last element back. Example: frames [C@30, B@20, A@10] with skip 0 give nodes
   * (A, 0), (B, 10), (C, 20), then (own, 30) when adjustLast is set.
   */
  private int resolveFrames(@NotNull CodePointTable table, @NotNull PassResults results, @NotNull long[] frames, int skip, boolean adjustLast) {
    if (skip < 0 || skip >= frames.length) {
      return 0;
    }
    IntPair[] framePairs = new IntPair[frames.length - skip];
    for (int i = 0; i < framePairs.length; i++) {
      long frameId = frames[frames.length - i - 1];
      IntPair mal = results.framesByAddress.get(frameId);
      if (mal == null) {
        Log.warn("vanilla HPROF: no MAL for frame=" + frameId);
        return 0;
      }
      framePairs[i] = mal;
    }
    myDb.resetFrame(0);
    int parent = 0;
    for (int i = 0; i < framePairs.length; i++) {
      IntPair pair = framePairs[i];
      int codePoint = myDb.internCodePoint(table, pair.first, i == 0 ? 0 : framePairs[i - 1].second);
      parent = CallTreeMerger.findOrAddChild(myDb, parent, codePoint);
    }
    if (!adjustLast) {
      return parent;
    }
    // With adjustLast, the innermost line is kept by adding an own-method child, but only when
    // that line is positive.
    int lastLineNumber = framePairs[framePairs.length - 1].second;
    if (lastLineNumber > 0) {
      final int codePoint = myDb.internCodePoint(table, ownMethodId, lastLineNumber);
      parent = CallTreeMerger.findOrAddChild(myDb, parent, codePoint);
    }
    return parent;
  }

  /**
   * Builds the error without throwing it; callers throw it. The text varies for vanilla files.
   */
  private SnapshotException corruptFileError() {
    return new SnapshotException(hprofFile, "Snapshot file contains incorrect records and cannot be opened.\n"
        + (vanillaFormat ? "Perhaps it was created by Java 5 or older.\n" : "")
        + "Please send log files from "
        + new File(AppConfig.DATA_DIR, "log") + " to support@profiler.example");
  }

  /**
   * The header is 8 bytes with 4-byte ids, 12 with compressed references and 16 with full 8-byte
   * ids.
   */
  private int instanceHeaderSize() {
    return bigOids ? (compressedOops ? 12 : 16) : 8;
  }

  /**
   * Ignores index 0. It also drops roots of threads whose names ProfiledThread treats as internal;
   * serial 0 means no thread.
   */
  private void addRoot(int offset, RootType reason, int threadSerial, int frame) {
    if (offset == 0) {
      return;
    }
    ProfiledThread thread = threadSerial == 0 ? null : myDb.getThread(threadSerial);
    if (thread == null || !ProfiledThread.isInternalThread(thread.getName())) {
      gcRoots.add(new ReferrerKey(offset, reason, thread, frame, 0));
    }
  }

  /**
   * Returns the index for a reference value; other types are skipped by their file size, and 0 is
   * returned.
   */
  private int readRef(@NotNull DataFileReader reader, @NotNull ConversionSettings conversion, int fieldType) throws IOException {
    if (fieldType == 2) {
      return conversion.toIndex(readId(reader));
    }
    reader.skip(fieldSize(fieldType));
    return 0;
  }

  private int idSize() {
    return bigOids ? 8 : 4;
  }

  /**
   * Size of a field in the file: references take the id width, and other types come from
   * typeSizes.
   */
  private int fieldSize(int fieldType) {
    if (fieldType == 2) {
      return idSize();
    }
    return typeSizes.getTypeSize(hprofFile, fieldType);
  }

  /**
   * Size of a field in memory, for layout estimates: a reference is 8 bytes only with full 8-byte
   * ids, otherwise 4.
   */
  private int compressedFieldSize(int fieldType) {
    if (fieldType == 2) {
      return bigOids && !compressedOops ? 8 : 4;
    }
    return typeSizes.getTypeSize(hprofFile, fieldType);
  }

  /**
   * Field lists for one class. setLayout records the class's own fields, and computeLayout
   * prepends the superclass's fields and estimates the instance size.
   */
  public final class LoadedClass {
    /**
     * Combined lists filled by computeLayout, with superclass fields first and own fields last;
     * they are index-aligned with fieldIds, fieldKinds and fieldOffsets.
     */
    final LongList fieldNames;
    final IntList fieldIds;
    final IntList fieldKinds;
    final IntList fieldOffsets;
    /**
     * 0 means the class has no superclass.
     */
    long superOid;
    private LongList ownFieldNames;
    private IntList ownFieldIds;
    private IntList ownFieldKinds;
    private IntList ownFieldOffsets;
    private boolean laidOut;
    final String myName;
    private long instanceSize;
    /**
     * Spare bytes at the end of the instance that a subclass's own fields may fill; set by
     * computeLayout.
     */
    int trailerSize;
    /**
     * Number of reference fields, inherited ones included.
     */
    int objectFieldCount;
    private int ownSize;

    LoadedClass(@NotNull String name) {
      fieldNames = new LongList();
      fieldIds = new IntList();
      fieldKinds = new IntList();
      fieldOffsets = new IntList();
      myName = TypeNames.descriptorToName(name);
    }

    /**
     * Records the class's own fields. Each own field's offset is the running sum of the file sizes
     * of the fields before it. Example: an int followed by a reference, with 8-byte ids, gives
     * offsets 0 and 4 and an ownSize of 12.
     */
    void setLayout(@NotNull LongList names, @NotNull IntList ids, @NotNull IntList kinds, long superoid) {
      if (names.size() != kinds.size()) {
        Assertions.fail();
      }
      superOid = superoid;
      ownFieldNames = names;
      ownFieldIds = ids;
      ownFieldKinds = kinds;
      ownFieldOffsets = new IntList(ownFieldKinds.size());
      int offset = 0;
      for (int i = 0; i < ownFieldKinds.size(); i++) {
        ownFieldOffsets.add(offset);
        offset += fieldSize(ownFieldKinds.get(i));
      }
      ownSize = offset;
    }

    /**
     * Runs once per class. laidOut is set before recursing into the superclass, so a class reached
     * again during that recursion returns at once. An unknown superclass oid throws the
     * corrupt-file error.
     */
    void computeLayout() {
      if (laidOut) {
        return;
      }
      laidOut = true;
      int space;
      if (superOid != 0L) {
        LoadedClass superClass = classesByOid.get(superOid);
        if (superClass == null) {
          throw corruptFileError();
        }
        superClass.computeLayout();
        fieldNames.addAll(superClass.fieldNames);
        fieldIds.addAll(superClass.fieldIds);
        fieldKinds.addAll(superClass.fieldKinds);
        instanceSize = superClass.instanceSize;
        space = superClass.trailerSize;
        // Inherited offsets shift by ownSize because the class's own field values come before the
        // superclass's in the instance record.
        for (int i = 0; i < superClass.fieldOffsets.size(); i++) {
          fieldOffsets.add(ownSize + superClass.fieldOffsets.get(i));
        }
      } else {
        instanceSize = instanceHeaderSize();
        space = 0;
      }
      // A class that got no setLayout call, meaning no class dump was seen, is treated as having
      // no own fields.
      if (ownFieldNames == null) {
        Log.warn("missing oif-n for " + myName);
        ownFieldNames = LongList.EMPTY;
      } else {
        fieldNames.addAll(ownFieldNames);
      }
      if (ownFieldIds == null) {
        Log.warn("missing oif-m for " + myName);
        ownFieldIds = IntList.EMPTY;
      } else {
        fieldIds.addAll(ownFieldIds);
      }
      if (ownFieldKinds == null) {
        Log.warn("missing oif-t for " + myName);
        ownFieldKinds = IntList.EMPTY;
      } else {
        fieldKinds.addAll(ownFieldKinds);
      }
      if (ownFieldOffsets == null) {
        Log.warn("missing oif-o for " + myName);
        ownFieldOffsets = IntList.EMPTY;
      } else {
        fieldOffsets.addAll(ownFieldOffsets);
      }
      fieldKinds.forEach((IntProcedure) kind -> {
        if (kind == 2) {
          objectFieldCount++;
        }
        return true;
      });
      // own fields may fill the padding left by the superclass
      for (int i = ownFieldKinds.size() - 1; i >= 0; --i) {
        int size = compressedFieldSize(ownFieldKinds.get(i));
        // With full 8-byte ids, every field adds its size. Otherwise a field that fits in the
        // remaining space is absorbed into it. Example: compressed references, a superclass of
        // size 16 with trailer 4, and one own int: the int fits, space drops to 0 and the size
        // stays 16.
        if (bigOids && !compressedOops || size > space) {
          instanceSize += (long) size;
        } else {
          space -= size;
        }
      }
      // Own fields leave a trailer of 4 when aligning up to 8 would add at least 4 bytes. A class
      // without own fields passes on the superclass's unused space.
      if (!ownFieldKinds.isEmpty()) {
        if (MathUtil.alignToEight(instanceSize) - instanceSize >= 4L) {
          trailerSize = 4;
        }
      } else {
        trailerSize = space;
      }

      // With compressed references, a size equal to the 12-byte header becomes 16 with 4 spare
      // bytes; every other size is aligned up to 8. Example: 12 + int + byte = 17 becomes 24.
      if (compressedOops && instanceSize == instanceHeaderSize()) {
        instanceSize = 16L;
        trailerSize = 4;
      } else {
        instanceSize = MathUtil.alignToEight(instanceSize);
      }
    }
  }

  /**
   * Tables filled during pass 2 and read afterwards by the constructor and the root handlers.
   */
  private static final class PassResults {
    /**
     * Frame id to (method id, line number), from STACK_FRAME records.
     */
    @NotNull
    final GroupedMap<IntPair> framesByAddress = new GroupedMap<>();
    /**
     * Thread serial to frame ids; the last trace for a thread wins.
     */
    @NotNull
    final IntKeyedMap<long[]> stackTraces = new IntKeyedMap<>();
    /**
     * Thread serial to the index of its thread object, from thread roots.
     */
    @NotNull
    final IndexMap threadRoots = new IndexMap();
    /**
     * Trace serial to frame ids, for traces with thread serial 0.
     */
    @NotNull
    final IntKeyedMap<long[]> cpuStacks = new IntKeyedMap<>();
    /**
     * Trace serial to sample count, from CPU_SAMPLES records.
     */
    @NotNull
    final IndexMap cpuSampleCounts = new IndexMap();
  }

  /**
   * Copies per-thread details from java.lang.Thread objects into the database. Field indices are
   * looked up once, and a negative index marks a field the class lacks.
   */
  private final class ThreadInfoApplier implements CaptureView {
    private final int nameField;
    private final int statusField;
    private final int tidField;
    private final int daemonField;
    @NotNull
    private final HeapSnapshot memPart;
    @NotNull
    private final SnapshotDatabase myDb;

    ThreadInfoApplier(@NotNull HeapSnapshot memPart) {
      if (!vanillaFormat) {
        Assertions.fail();
      }
      this.memPart = memPart;
      myDb = memPart.getDatabase();
      ClassInfo threadClass = memPart.getClassInfo(memPart.findClassId("java.lang.Thread"));
      nameField = threadClass.indexOfInstanceField("name");
      statusField = threadClass.indexOfPrimitiveField("threadStatus");
      tidField = threadClass.indexOfPrimitiveField("tid");
      // The daemon flag is looked up under either of two field names.
      daemonField = threadClass.indexOfPrimitiveFieldAny("daemon", "isDaemon");
      if (!isPresent(nameField)) {
        Log.warn("Thread class is missing 'name' field");
      }
      if (!isPresent(statusField)) {
        Log.warn("Thread class is missing 'threadStatus' field");
      }
      if (!isPresent(tidField)) {
        Log.warn("Thread class is missing 'tid' field");
      }
      if (!isPresent(daemonField)) {
        Log.warn("Thread class is missing 'daemon' field");
      }
    }

    private boolean isPresent(int fieldIndex) {
      return fieldIndex >= 0;
    }

    @Override
    public boolean execute(int threadSerial, int objectIndex) {
      if (objectIndex == 0) {
        return true;
      }
      if (isPresent(nameField)) {
        // Reference slots are 1-based, hence nameField + 1.
        int nameObject = memPart.referenceAt(objectIndex, nameField + 1);
        if (nameObject != 0) {
          String name = memPart.readString(nameObject, true);
          if (name != null) {
            // The thread is redefined with its name from the heap, keeping any counters already
            // stored for the serial. A serial beyond the list gets fresh ThreadCounters.
            ThreadCounters counters = null;
            if (threadSerial < myDb.threadCounters.size()) {
              counters = myDb.threadCounters.get(threadSerial);
            }
            if (counters == null) {
              counters = new ThreadCounters();
            }
            myDb.defineThread(threadSerial, myDb.internString(name, true), counters.depth, 0, threadSerial,
                counters.startTime, counters.flags, counters.totalTime, counters.maxTime);
          }
        }
      }
      // Only objects that are not class objects have their tid, status and daemon flag copied into
      // the serial's OutOfMemoryCheck record.
      if (!memPart.isClassObject(objectIndex)) {
        OutOfMemoryCheck check = myDb.threadRecords.get(threadSerial);
        if (check != null) {
          if (isPresent(tidField)) {
            check.setValue(memPart.readPrimitiveAt(objectIndex, tidField));
          }
          if (isPresent(statusField)) {
            check.setDepth((int) memPart.readPrimitiveAt(objectIndex, statusField));
          }
          if (isPresent(daemonField)) {
            check.setFlag(memPart.readPrimitiveAt(objectIndex, daemonField) != 0L);
          }
        }
      }
      return true;
    }
  }

  /**
   * Debug-only logger of file structure. Consecutive records of one kind are counted and logged as
   * one line when the kind changes or flush is called. Boundary tags are logged one by one with
   * position and length.
   */
  private abstract static class RecordTracker {
    String lastKind = "";
    int runCount;
    /**
     * Read once from a setting; when it is false, observe returns at once.
     */
    private static final boolean DEBUG_ENABLED = Settings.getBoolean("yjp.debug.hprof", false);

    void observe(int tag, long position, int length) {
      if (!DEBUG_ENABLED) {
        return;
      }
      String kind = describe(tag);
      if (isBoundary(tag)) {
        flush();
        Log.info("hprof_file_structure: [position: " + ValueFormatter.format(position) + "]: " + kind + " record_length="
            + formatLength(length));
        lastKind = "";
        runCount = 0;
        return;
      }
      if (!lastKind.equals(kind)) {
        flush();
      }
      lastKind = kind;
      ++runCount;
    }

    /**
     * Logs the pending run, if any, and resets it; the passes call it before leaving a loop so the
     * last run is not lost.
     */
    void flush() {
      if (runCount > 0) {
        Log.info("hprof_file_structure: " + lastKind + ": " + runCount);
        lastKind = "";
        runCount = 0;
      }
    }

    @NotNull
    abstract String describe(int tag);

    abstract boolean isBoundary(int tag);
  }

  /**
   * Names top-level tags; HEAP_DUMP, HEAP_DUMP_SEGMENT and HEAP_DUMP_END are logged as boundaries.
   */
  private static final class Pass1RecordTracker extends RecordTracker {
    @NotNull
    @Override
    String describe(int tag) {
      switch (tag) {
        case 1:
          return "utf8";
        case 2:
          return "load_class";
        case 4:
        case 5:
        case 10:
          return "stack_or_thread";
        case 12:
          return "HEAP_DUMP";
        case 28:
          return "HEAP_DUMP_SEGMENT";
        case 44:
          return "HEAP_DUMP_END";
        default:
          return "tag=" + StringUtils.toHexInt(tag);
      }
    }

    @Override
    boolean isBoundary(int tag) {
      return tag == 12 || tag == 28 || tag == 44;
    }
  }

  /**
   * Used for heap sub-records and has no boundaries. An unlisted sub-tag throws, which can happen
   * only when debug logging is on.
   */
  private static final class Pass2RecordTracker extends RecordTracker {
    @NotNull
    @Override
    String describe(int tag) {
      switch (tag) {
        case 32:
        case 37:
          return "  class";
        case 33:
        case 34:
        case 35:
        case 36:
        case 195:
          return "  obj";
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 137:
        case 138:
        case 139:
        case 140:
        case 141:
        case 142:
        case 144:
        case 255:
          return "  root";
        case 254:
          return "  android - heap info";
        case 38:
          return "  clr generation bounds";
        case 39:
          return "  clr weak reference";
        default:
          throw new UnexpectedTypeException(tag);
      }
    }

    @Override
    boolean isBoundary(int tag) {
      return false;
    }
  }

  private static final class StringTable {
    private final GroupedMap<String> table = new GroupedMap<>();

    void put(long id, String name) {
      table.put(id, name);
    }

    @NotNull
    String lookup(long id, @NotNull String defaultValue) {
      return StringUtils.orDefault(table.get(id), defaultValue);
    }
  }

  /**
   * A half-open address range [startAddress, endAddress) with its index.
   */
  static final class FrameRange {
    final int index;
    final long startAddress;
    final long endAddress;

    FrameRange(int index, long startAddress, long endAddress) {
      this.index = index;
      this.startAddress = startAddress;
      this.endAddress = endAddress;
    }
  }

  /**
   * State shared by the pass 2 handlers: the graph, the oid-to-index conversion, one reused record
   * cursor, the progress callback, result tables and the code point table used for stack
   * resolution.
   */
  class PassContext {
    @NotNull
    final NativeHeapSnapshot graph;
    @NotNull
    final ConversionSettings idMap;
    @NotNull
    final ObjectRecord cursor;
    @NotNull
    final Runnable progressTick;
    @NotNull
    final PassResults results;
    @NotNull
    final CodePointTable frameStats;

    PassContext(@NotNull NativeHeapSnapshot graph, @NotNull ConversionSettings idMap, @NotNull Runnable progressTick, @NotNull PassResults results,
        @NotNull CodePointTable frameStats) {
      this.graph = graph;
      this.idMap = idMap;
      this.cursor = new ObjectRecord(vanillaFormat);
      this.progressTick = progressTick;
      this.results = results;
      this.frameStats = frameStats;
    }
  }

  /**
   * The flag given to RangeTracker is true only for vanilla files with 8-byte ids; trigger marks
   * the file as using compressed references.
   */
  class CompressedRefsProbe extends RangeTracker {
    public CompressedRefsProbe() {
      super(vanillaFormat && bigOids);
    }

    @Override
    protected void trigger() {
      Log.info("Compressed references found");
      compressedOops = true;
    }
  }

  /**
   * Pass 1 state: the oid collector and a reused record cursor. androidSeen is set by an instance
   * dump and becomes androidRecords when a class dump follows.
   */
  class Pass1Context extends CompressedRefsProbe {
    @NotNull
    final OidCollector passContext;
    @NotNull
    final ObjectRecord cursor;
    boolean androidSeen;

    Pass1Context(@NotNull OidCollector passContext) {
      super();
      this.passContext = passContext;
      this.cursor = new ObjectRecord(vanillaFormat);
    }
  }

  /**
   * Sub-records carry no length, so scan must consume exactly the bytes that load consumes for the
   * same sub-record, or the next sub-tag is read from the wrong place.
   */
  interface SubTagHandler {
    void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException;

    void load(@NotNull DataFileReader reader, @NotNull PassContext context) throws IOException;
  }

  /**
   * Bulk records go through pass2Loader. measure reads the record header, fills an entry and
   * returns the body size; apply then decodes the body from the worker's reader.
   */
  abstract class AbstractSubTagHandler implements SubTagHandler {
    @Override
    public final void load(@NotNull DataFileReader reader, @NotNull PassContext context) throws IOException {
      pass2Loader.readBody(reader, this);
    }

    public abstract long measure(DataFileReader reader, Pass2Reader.PassConfig config, Pass2Reader.ReaderEntry entry) throws IOException;

    public abstract void apply(Pass2Reader.WorkerReader worker, Pass2Reader.ReaderEntry entry);
  }

  class PrimitiveArrayHandler extends AbstractSubTagHandler {
    private final boolean skipArrays;

    PrimitiveArrayHandler(boolean skipArrays) {
      super();
      this.skipArrays = skipArrays;
    }

    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      // The no-data variant skips a fixed 13 bytes and collects no oid.
      if (skipArrays) {
        reader.skip(13L);
        return;
      }
      // Collects the oid, skips the trace serial, then skips count × element size bytes of data.
      context.cursor.readHeader(reader, true, true);
      context.passContext.addOid(readId(reader));
      skipInt(reader);
      long length = reader.readInt();
      int fieldType = reader.readUnsignedByte();
      reader.skip(length * fieldSize(fieldType));
    }

    @Override
    public long measure(DataFileReader reader, Pass2Reader.PassConfig config, Pass2Reader.ReaderEntry entry) throws IOException {
      config.cursor.readHeader(reader, true, true);
      long oid = readId(reader);
      skipInt(reader);
      long length = reader.readInt();
      int fieldType = reader.readUnsignedByte();
      entry.recordPrimitiveArray(oid, length, fieldType, reader.getPosition());
      // The body size is count × element size; for example, 10 ints take 40 bytes.
      return length * fieldSize(fieldType);
    }

    @Override
    public void apply(Pass2Reader.WorkerReader worker, Pass2Reader.ReaderEntry entry) {
      worker.primitiveCount++;
      long oid = entry.objectId;
      int serialNumber = worker.settings.toIndex(oid);
      long count = entry.count;
      int elementType = entry.elementType;
      Digest digest = worker.digest;
      digest.reset();
      DataSink chunkReader = worker.getReader();
      ContentKind contentKind;
      // The no-data variant reads no bytes: a positive count counts as OTHER content, and zero as
      // EMPTY.
      if (skipArrays) {
        contentKind = count > 0L ? ContentKind.OTHER : ContentKind.EMPTY;
      } else {
        contentKind = chunkReader.readArray(worker.getProgressTask(), digest, count, fieldSize(elementType));
      }
      // An unmapped array is dropped when writeStatus is set.
      if (serialNumber == 0 && writeStatus.isSet()) {
        return;
      }
      ChunkSink sink = worker.chunkSink;
      sink.setDigest(serialNumber, digest.value());
      if (contentKind == ContentKind.ALL_ZEROS || contentKind == ContentKind.ALL_SAME_NON_ZERO) {
        sink.markUniform(serialNumber);
      }
      // The array class index comes from primitiveClasses, filled by LOAD_CLASS; a missing one is
      // an error.
      int classSerial = worker.primClassIds[elementType];
      if (classSerial == 0) {
        throw new SnapshotException(hprofFile, "no class for primitive array element type: " + elementType);
      }
      long size;
      // Vanilla sizes are estimated as the header plus a 4-byte length (24 in all with full 8-byte
      // ids), plus the data, aligned to 8. Example: compressed references and int[10] give 12 + 4
      // + 40 = 56. With 4-byte ids, byte[5] gives 8 + 4 + 5 = 17, aligned to 24.
      if (vanillaFormat) {
        int overhead;
        if (bigOids && !compressedOops) {
          overhead = 24;
        } else {
          overhead = instanceHeaderSize() + 4;
        }
        size = nonNegative(MathUtil.alignToEight(overhead + fieldSize(elementType) * count));
      } else {
        size = entry.objectSize;
      }
      sink.addRecord(serialNumber, classSerial, entry.index, size, (int) count);
      // Only arrays with content that is not all zeros get their data position stored.
      if (contentKind != ContentKind.EMPTY && contentKind != ContentKind.ALL_ZEROS) {
        sink.setSize(serialNumber, entry.dataPosition);
      }
      if (!vanillaFormat) {
        entry.emit(sink, serialNumber);
      }
    }
  }

  /**
   * Handles roots of unknown kind in vanilla files, and typed roots with thread and stack data in
   * the other format.
   */
  private class UnknownRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      // Vanilla records hold only the object id. The other format adds a kind string id, a thread
      // serial and object, a frame number and a stack.
      if (vanillaFormat) {
        skipId(reader);
        return;
      }
      readId(reader);
      reader.readInt();
      reader.readInt();
      readId(reader);
      reader.readInt();
      reader.readInt();
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      ConversionSettings settings = context.idMap;
      if (vanillaFormat) {
        int index = settings.toIndex(readId(reader));
        addRoot(index, RootType.HELD_BY_JVM, 0, 0);
        return;
      }
      long oid = readId(reader);
      String kind = myDb.getString(reader.readInt());
      int threadSerial = reader.readInt();
      int threadObject = settings.toIndex(readId(reader));
      int frameNumber = reader.readInt();
      int stack = reader.readInt();
      // A root naming both a thread serial and a thread object also records that thread's object
      // for later thread processing.
      if (threadSerial > 0 && threadObject > 0) {
        context.results.threadRoots.put(threadSerial, threadObject);
      }
      int offset = settings.toIndex(oid);
      if (offset == 0) {
        return;
      }
      ProfiledThread thread = threadSerial <= 0 ? null : myDb.getThread(threadSerial);
      // A negative frame number is logged and treated as frame 0.
      if (frameNumber < 0) {
        Log.info("bad frame for root: " + frameNumber);
        frameNumber = 0;
      }
      // An unknown kind name falls back to HELD_BY_JVM.
      RootType reason = RootType.ROOT_TYPES_BY_NAME.get(kind);
      if (reason == null) {
        Log.warn("unexpected root kind: " + kind);
        reason = RootType.HELD_BY_JVM;
      }
      // Roots of internal threads are dropped unless they are THREAD roots.
      if (thread != null && ProfiledThread.isInternalThread(thread.getName()) && !reason.equals(RootType.THREAD)) {
        return;
      }
      gcRoots.add(new ReferrerKey(offset, reason, thread, frameNumber, stack));
    }
  }

  private class JniGlobalRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
      skipId(reader);
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      int offset = context.idMap.toIndex(readId(reader));
      // The second id is read and ignored.
      readId(reader);
      addRoot(offset, RootType.JNI_GLOBAL, 0, 0);
    }
  }

  private class JniLocalRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
      reader.readInt();
      reader.readInt();
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      int offset = context.idMap.toIndex(readId(reader));
      int serialNumber = reader.readInt();
      int frameNumber = reader.readInt();
      // The frame number is the skip count, so frames 0 to frameNumber - 1 of the thread's trace
      // are dropped; no own-method node is added.
      int stack = resolveStack(context.frameStats, context.results, serialNumber, frameNumber, false);
      addRoot(offset, RootType.JNI_LOCAL, serialNumber, stack);
    }
  }

  private class BusyMonitorRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      int offset = context.idMap.toIndex(readId(reader));
      addRoot(offset, RootType.MONITOR_USED, 0, 0);
    }
  }

  private class ThreadObjectRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) {
      readId(reader);
      reader.readInt();
      skipInt(reader);
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      int offset = context.idMap.toIndex(readId(reader));
      int serialNumber = reader.readInt();
      skipInt(reader);
      addRoot(offset, RootType.THREAD, serialNumber, 0);
      // The serial-to-object link feeds the Thread class check and ThreadInfoApplier in the
      // constructor.
      context.results.threadRoots.put(serialNumber, offset);
    }
  }

  private class ThreadBlockRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
      reader.readInt();
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      int offset = context.idMap.toIndex(readId(reader));
      int serialNumber = reader.readInt();
      addRoot(offset, RootType.HELD_BY_JVM, serialNumber, 0);
    }
  }

  private class ClassDumpHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      // An instance dump seen before this class dump switches pass 2 to deferred instance
      // decoding.
      if (context.androidSeen) {
        androidRecords = true;
      }
      context.cursor.read(reader, false);
      long oid = readId(reader);
      context.passContext.addOid(oid);
      skipInt(reader);
      readId(reader);
      // These five ids are the ones load reads as class loader, signers, protection domain and two
      // ignored ids.
      skipId(reader);
      skipId(reader);
      skipId(reader);
      skipId(reader);
      skipId(reader);
      reader.readInt();
      // Constant pool entries: an index, a type byte and a value of that type's file size.
      int constantCount = reader.readUnsignedShort();
      for (int i = 0; i < constantCount; ++i) {
        reader.readUnsignedShort();
        int fieldType = reader.readUnsignedByte();
        reader.skip(fieldSize(fieldType));
      }
      int staticCount = reader.readUnsignedShort();
      for (int i = 0; i < staticCount; ++i) {
        skipId(reader);
        int fieldType = reader.readUnsignedByte();
        reader.skip(fieldSize(fieldType));
      }
      int fieldCount = reader.readUnsignedShort();
      for (int i = 0; i < fieldCount; ++i) {
        readId(reader);
        reader.readUnsignedByte();
        // The other format stores an extra int id per instance field.
        if (!vanillaFormat) {
          reader.readInt();
        }
      }
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) throws IOException {
      // Class dumps must come before finishClasses, since a post-pass task added after it would
      // never run.
      if (finishedObjects) {
        Assertions.fail();
      }
      ConversionSettings settings = context.idMap;
      ObjectRecord record = context.cursor;
      NativeHeapSnapshot graph = context.graph;
      record.read(reader, false);
      long classOid = readId(reader);
      final int classSerial = settings.toIndex(classOid);
      skipInt(reader);
      long superclassOid = readId(reader);
      final int superclassSerial = settings.toIndex(superclassOid);
      final int classloaderSerial = settings.toIndex(readId(reader));
      final int signersSerial = settings.toIndex(readId(reader));
      final int domainSerial = settings.toIndex(readId(reader));
      readId(reader);
      readId(reader);
      reader.readInt();
      // Object references in the constant pool become extra references of the class, added when
      // its post-pass task runs.
      ArrayRefFixer constants = new ArrayRefFixer(classSerial);
      final int constantCount = reader.readUnsignedShort();
      for (int i = 0; i < constantCount; ++i) {
        reader.readUnsignedShort();
        final int fieldType = reader.readUnsignedByte();
        constants.addRef(readRef(reader, settings, fieldType));
      }
      final int staticCount = reader.readUnsignedShort();
      final long[] staticNames = ArrayUtils.newLongArray(staticCount);
      final int[] staticTargets = ArrayUtils.newIntArray(staticCount);
      final int[] staticKinds = ArrayUtils.newIntArray(staticCount);
      final int[] staticOffsets = ArrayUtils.newIntArray(staticCount);
      // Static offsets are measured from the position after the static count and point at each
      // value, past its name id and type byte; graph.setSize stores the same base.
      final long offsetBase = reader.getPosition();
      int refCount = 0;
      int primCount = 0;
      for (int i = 0; i < staticCount; ++i) {
        staticNames[i] = readId(reader);
        final int fieldType = reader.readUnsignedByte();
        staticKinds[i] = fieldType;
        staticOffsets[i] = (int) (reader.getPosition() - offsetBase);
        staticTargets[i] = readRef(reader, settings, fieldType);
        if (fieldType == 2) {
          refCount++;
        } else {
          primCount++;
        }
      }
      final int instanceFieldCount = reader.readUnsignedShort();
      LongList fieldNames = new LongList();
      IntList fieldKinds = new IntList();
      IntList fieldIds = new IntList();
      for (int i = 0; i < instanceFieldCount; ++i) {
        fieldNames.add(readId(reader));
        fieldKinds.add(reader.readUnsignedByte());
        // Vanilla fields have no ids and store 0.
        if (vanillaFormat) {
          fieldIds.add(0);
        } else {
          fieldIds.add(reader.readInt());
        }
      }
      final FieldRef[] staticRefFields = newFieldArray(refCount);
      final FieldRef[] staticPrimitiveFields = newFieldArray(primCount);
      final char[] staticPrimitiveTypes = ArrayUtils.newCharArray(primCount);
      final int[] staticPrimitiveOffsets = ArrayUtils.newIntArray(primCount);
      int primIndex = 0;
      int refIndex = 0;
      for (int i = 0; i < staticNames.length; ++i) {
        String name = resolveName(staticNames[i], "<unknown field name>");
        final int fieldType = staticKinds[i];
        if (fieldType == 2) {
          staticRefFields[refIndex++] = new FieldRef(myDb, name);
        } else {
          staticPrimitiveFields[primIndex] = new FieldRef(myDb, name);
          staticPrimitiveTypes[primIndex] = typeSizes.getTypeChar(hprofFile, fieldType);
          staticPrimitiveOffsets[primIndex] = staticOffsets[i];
          primIndex++;
        }
      }
      // A class dump whose oid had no LOAD_CLASS record gets a placeholder class, so its layout
      // can still be computed.
      LoadedClass found = classesByOid.get(classOid);
      final LoadedClass jc;
      if (found == null) {
        Log.warn("creating fake class (2): classOid=" + StringUtils.toHexLong(classOid) + " obj=" + classSerial);
        jc = new LoadedClass("FakeClass_" + StringUtils.toHexLong(classOid));
        classesByOid.put(classOid, jc);
      } else {
        jc = found;
      }
      jc.setLayout(fieldNames, fieldIds, fieldKinds, superclassOid);
      // Taken from the cursor now, because the cursor is reused by the next record before the task
      // runs.
      final int recordIndex = record.extra;
      final long objectSize = record.objectSize;
      // instance field layout is known only after all superclasses have been read
      postPassTasks.add(() -> {
        LongList allFieldNames = jc.fieldNames;
        FieldRef[] objectFields = newFieldArray(jc.objectFieldCount);
        int[] objectFieldIds = ArrayUtils.newIntArray(jc.objectFieldCount);
        int total = allFieldNames.size();
        int primitiveCount = total - jc.objectFieldCount;
        FieldRef[] primitiveFields = newFieldArray(primitiveCount);
        int[] primitiveFieldIds = ArrayUtils.newIntArray(primitiveCount);
        char[] primitiveFieldTypes = ArrayUtils.newCharArray(primitiveCount);
        int[] primitiveFieldOffsets = ArrayUtils.newIntArray(primitiveCount);
        int ppos = 0;
        int opos = 0;
        for (int j = 0; j < total; j++) {
          String fieldName = resolveName(allFieldNames.get(j), "<unknown field name>");
          final int fieldType = jc.fieldKinds.get(j);
          if (fieldType == 2) {
            objectFields[opos] = new FieldRef(myDb, fieldName);
            objectFieldIds[opos] = jc.fieldIds.get(j);
            opos++;
          } else {
            primitiveFields[ppos] = new FieldRef(myDb, fieldName);
            primitiveFieldIds[ppos] = jc.fieldIds.get(j);
            primitiveFieldTypes[ppos] = typeSizes.getTypeChar(hprofFile, fieldType);
            primitiveFieldOffsets[ppos] = jc.fieldOffsets.get(j);
            ppos++;
          }
        }
        graph.addClass(myDb, vanillaFormat && bigOids, classSerial, superclassSerial, jc.myName, recordIndex,
            sizeIndex(vanillaFormat ? 0L : objectSize), sizeIndex(jc.instanceSize), staticRefFields, objectFields, objectFieldIds,
            staticPrimitiveFields, staticPrimitiveTypes, staticPrimitiveOffsets, primitiveFields, primitiveFieldIds, primitiveFieldTypes,
            primitiveFieldOffsets, ArrayUtils.EMPTY, pendingEntries);
        graph.setSize(classSerial, offsetBase);
        int staticRefIndex = 0;
        // Static references take slots from 5 in order among the reference statics, null ones
        // included, so slot numbers stay aligned with staticRefFields.
        for (int j = 0; j < staticTargets.length; j++) {
          if (staticKinds[j] == 2) {
            int target = staticTargets[j];
            if (target != 0) {
              graph.setRef(classSerial, target, 5 + staticRefIndex);
            }
            staticRefIndex++;
          }
        }
        constants.flushRefs(graph);
        // Slots 1, 2 and 3 hold the class loader, signers and protection domain.
        graph.setRef(classSerial, classloaderSerial, 1);
        graph.setRef(classSerial, domainSerial, 3);
        graph.setRef(classSerial, signersSerial, 2);
      });
      // Cursor references are emitted at once, independent of the deferred class registration.
      record.emitRefs(graph, classSerial);
    }
  }

  private class InstanceDumpHandler extends AbstractSubTagHandler {
    private InstanceDumpHandler() {
      super();
    }

    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      // Marks that an instance was seen, so a later class dump sets androidRecords.
      context.androidSeen = true;
      context.cursor.read(reader, false);
      long oid = readId(reader);
      context.passContext.addOid(oid);
      context.checkRange(oid);
      skipInt(reader);
      skipId(reader);
      // Skips the trace serial and the class id, then the body whose length precedes it.
      reader.skip(reader.readInt());
    }

    @Override
    public long measure(DataFileReader reader, Pass2Reader.PassConfig config, Pass2Reader.ReaderEntry entry) throws IOException {
      // In normal order, the first instance finishes all classes, so layouts are complete before
      // any instance is decoded; later calls return at once.
      if (!androidRecords) {
        passStrategy.finishClasses();
      }
      ObjectRecord record = config.cursor;
      record.read(reader, false);
      long objectId = readId(reader);
      skipInt(reader);
      int classId = record.classId;
      // A non-zero class id from the cursor is mapped to this object's index in the target's frame
      // table.
      if (classId != 0) {
        int objectIndex = config.settings.toIndex(objectId);
        config.getTarget().frameTable.put(classId, objectIndex);
      }
      long classOid = readId(reader);
      int length = reader.readInt();
      entry.recordInstance(objectId, classOid, length, reader.getPosition());
      return length;
    }

    @Override
    public void apply(Pass2Reader.WorkerReader worker, Pass2Reader.ReaderEntry entry) {
      worker.instanceCount++;
      ConversionSettings settings = worker.settings;
      final int objectIndex = settings.toIndex(entry.objectId);
      final long classOid = entry.classId;
      final int classIndex = settings.toIndex(classOid);
      int length = entry.length;
      final long dataPosition = entry.dataPosition;
      final int pos;
      final byte[] bytes;
      // Deferred decoding gets its own copy of the body. In normal order, the bytes are used in
      // place from the worker's block at its offset.
      if (androidRecords) {
        pos = 0;
        bytes = new byte[length];
        worker.getReader().readFully(bytes, length);
      } else {
        pos = worker.getOffset();
        bytes = worker.readBlock(length);
      }
      final ChunkSink sink = worker.chunkSink;
      final Digest digest = worker.digest;
      final int sizeIndex = sizeIndex(vanillaFormat ? 0L : entry.objectSize);
      final int recordIndex = entry.index;
      if (androidRecords) {
        deferredTasks.add(() -> dumpInstance(sink, settings, sizeIndex, bytes, pos, recordIndex, objectIndex, classOid, classIndex, dataPosition, digest));
      } else {
        dumpInstance(sink, settings, sizeIndex, bytes, pos, recordIndex, objectIndex, classOid, classIndex, dataPosition, digest);
      }
      // Non-vanilla records also emit the entry's extra data for the object.
      if (!vanillaFormat) {
        entry.emit(sink, objectIndex);
      }
    }
  }

  /**
   * Reads the other format's class records, which carry the instance size, name and field lists
   * directly. The class is added to the graph at once, with no post-pass task.
   */
  private class AlveroClassDumpHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      reader.readLong();
      long oid = readId(reader);
      context.passContext.addOid(oid);
      skipId(reader);
      reader.readString();
      int fieldCount = reader.readLength();
      for (int i = 0; i < fieldCount; i++) {
        reader.readString();
        reader.readUnsignedByte();
      }
      int refFieldCount = reader.readLength();
      for (int i = 0; i < refFieldCount; i++) {
        reader.readString();
      }
      int staticRefCount = reader.readLength();
      for (int i = 0; i < staticRefCount; i++) {
        reader.readString();
        readId(reader);
      }
      int staticPrimitiveCount = reader.readLength();
      for (int i = 0; i < staticPrimitiveCount; i++) {
        reader.readString();
        int fieldType = reader.readUnsignedByte();
        reader.skip(fieldSize(fieldType));
      }
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) throws IOException {
      ConversionSettings settings = context.idMap;
      long instanceSize = reader.readLong();
      long classOid = readId(reader);
      int classSerial = settings.toIndex(classOid);
      int superclassSerial = settings.toIndex(readId(reader));
      String className = reader.readString();
      int fieldCount = reader.readLength();
      FieldRef[] primitiveFields = newFieldArray(fieldCount);
      int[] primitiveFieldIds = ArrayUtils.newIntArray(fieldCount);
      char[] primitiveFieldTypes = ArrayUtils.newCharArray(fieldCount);
      int[] primitiveFieldOffsets = ArrayUtils.newIntArray(fieldCount);
      // Primitive instance fields are laid out back to back in listed order, by type size.
      int offset = 0;
      for (int i = 0; i < fieldCount; i++) {
        String name = reader.readString();
        primitiveFields[i] = new FieldRef(myDb, name);
        int fieldType = reader.readUnsignedByte();
        primitiveFieldTypes[i] = typeSizes.getTypeChar(hprofFile, fieldType);
        primitiveFieldOffsets[i] = offset;
        offset += typeSizes.getTypeSizeOf(primitiveFieldTypes[i]);
      }
      int refFieldCount = reader.readLength();
      FieldRef[] refFields = newFieldArray(refFieldCount);
      // Reference field ids stay 0.
      int[] refFieldIds = ArrayUtils.newIntArray(refFieldCount);
      for (int i = 0; i < refFieldCount; i++) {
        String name = reader.readString();
        refFields[i] = new FieldRef(myDb, name);
      }
      int staticRefCount = reader.readLength();
      FieldRef[] staticRefFields = newFieldArray(staticRefCount);
      int[] staticTargets = ArrayUtils.newIntArray(staticRefCount);
      for (int i = 0; i < staticRefCount; i++) {
        String name = reader.readString();
        staticRefFields[i] = new FieldRef(myDb, name);
        staticTargets[i] = settings.toIndex(readId(reader));
      }
      int staticPrimitiveCount = reader.readLength();
      // Static primitive offsets are measured from here, and the same base is stored with
      // graph.setSize.
      long offsetBase = reader.getPosition();
      FieldRef[] staticPrimitiveFields = newFieldArray(staticPrimitiveCount);
      char[] staticPrimitiveTypes = ArrayUtils.newCharArray(staticPrimitiveCount);
      int[] staticPrimitiveOffsets = ArrayUtils.newIntArray(staticPrimitiveCount);
      for (int i = 0; i < staticPrimitiveCount; i++) {
        String name = reader.readString();
        staticPrimitiveFields[i] = new FieldRef(myDb, name);
        int fieldType = reader.readUnsignedByte();
        staticPrimitiveTypes[i] = typeSizes.getTypeChar(hprofFile, fieldType);
        staticPrimitiveOffsets[i] = (int) (reader.getPosition() - offsetBase);
        reader.skip(typeSizes.getTypeSizeOf(staticPrimitiveTypes[i]));
      }
      NativeHeapSnapshot graph = context.graph;
      // The record index comes from the address range containing the class oid.
      graph.addClass(myDb, false, classSerial, superclassSerial, className, frameRangeIndex(classOid), sizeIndex(instanceSize), 0,
          staticRefFields, refFields, refFieldIds, staticPrimitiveFields, staticPrimitiveTypes, staticPrimitiveOffsets, primitiveFields,
          primitiveFieldIds, primitiveFieldTypes, primitiveFieldOffsets, ArrayUtils.EMPTY, pendingEntries);
      graph.setSize(classSerial, offsetBase);
      // Static references take slots from 5, as in ClassDumpHandler.
      for (int i = 0; i < staticTargets.length; i++) {
        int target = staticTargets[i];
        if (target != 0) {
          graph.setRef(classSerial, target, 5 + i);
        }
      }
    }
  }

  /**
   * Reads a record with an object id, a class id and a counted list of 2-byte elements. The digest
   * covers the elements, and the object gets no reference slots.
   */
  private class ObjectListHandler extends AbstractSubTagHandler {
    private ObjectListHandler() {
      super();
    }

    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      context.cursor.read(reader, false);
      long oid = readId(reader);
      context.passContext.addOid(oid);
      skipId(reader);
      reader.skipElements(reader.readLength(), 2);
    }

    @Override
    public long measure(DataFileReader reader, Pass2Reader.PassConfig config, Pass2Reader.ReaderEntry entry) throws IOException {
      config.cursor.read(reader, false);
      long objectId = readId(reader);
      long classId = readId(reader);
      long position = reader.getPosition();
      int length = reader.readLength();
      entry.recordCharArray(objectId, classId, length, position);
      // The body size is 2 bytes per element; 100 elements take 200 bytes.
      return length * 2L;
    }

    @Override
    public void apply(Pass2Reader.WorkerReader worker, Pass2Reader.ReaderEntry entry) {
      ConversionSettings settings = worker.settings;
      long oid = entry.objectId;
      int serialNumber = settings.toIndex(oid);
      int classSerial = settings.toIndex(entry.classId);
      long dataPosition = entry.dataPosition;
      int length = (int) entry.count;
      Digest digest = worker.digest;
      digest.reset();
      worker.getReader().readArray(worker.getProgressTask(), digest, length, 2);
      ChunkSink sink = worker.chunkSink;
      sink.setDigest(serialNumber, digest.value());
      // The record index comes from the address range containing the object's oid.
      sink.setInstance(serialNumber, classSerial, frameRangeIndex(oid), sizeIndex(entry.objectSize), 0);
      sink.setSize(serialNumber, dataPosition);
      entry.emit(sink, serialNumber);
    }
  }

  /**
   * Ranges are collected in pass 1 only, and pass 2 reads the same fields and drops them. When
   * pass 1 does not run, the list stays empty and frameRangeIndex returns 0.
   */
  private class FrameRangeHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) {
      int index = reader.readInt();
      long startAddress = readId(reader);
      long endAddress = readId(reader);
      frameRanges.add(new FrameRange(index, startAddress, endAddress));
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      reader.readInt();
      readId(reader);
      readId(reader);
    }
  }

  private class ReferenceHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
      skipId(reader);
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      long valueOid = readId(reader);
      long refsOid = readId(reader);
      // Pairs whose first id does not map to an object are not stored.
      int referentSerial = context.idMap.toIndex(valueOid);
      if (referentSerial != 0) {
        referenceIndex.put(refsOid, referentSerial);
      }
    }
  }

  private class ObjectArrayDumpHandler extends AbstractSubTagHandler {
    private ObjectArrayDumpHandler() {
      super();
    }

    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      context.cursor.read(reader, true);
      long oid = readId(reader);
      context.passContext.addOid(oid);
      skipInt(reader);
      long length = reader.readInt();
      skipId(reader);
      reader.skip(length * idSize());
      // The probe gets each array's oid and length to detect compressed references.
      context.updateRange(oid, length);
    }

    @Override
    public long measure(DataFileReader reader, @NotNull Pass2Reader.PassConfig config, Pass2Reader.ReaderEntry entry) throws IOException {
      config.cursor.read(reader, true);
      long objectId = readId(reader);
      skipInt(reader);
      long length = reader.readInt();
      long classId = readId(reader);
      // The body size is count × id width; for example, 10 elements with 8-byte ids take 80 bytes.
      long size = length * idSize();
      entry.recordObjectArray(objectId, classId, length);
      return size;
    }

    @Override
    public void apply(Pass2Reader.WorkerReader worker, Pass2Reader.ReaderEntry entry) {
      worker.objectArrayCount++;
      DataSink chunkReader = worker.getReader();
      ConversionSettings settings = worker.settings;
      int serialNumber = settings.toIndex(entry.objectId);
      // An unmapped array is read through but not recorded when writeStatus is set.
      boolean skipped = serialNumber == 0 && writeStatus.isSet();
      int length = MathUtil.clampToInt(entry.count, Integer.MAX_VALUE);
      int classSerial = settings.toIndex(entry.classId);
      long size;
      if (vanillaFormat) {
        // Example: compressed references and 3 elements give 12 + 4 + 3 × 4 = 28, aligned to 32.
        // With full 8-byte ids, 3 elements give 16 + 4 + 24 = 44, aligned to 48.
        size = nonNegative(MathUtil.alignToEight(instanceHeaderSize() + 4 + (long) (bigOids && !compressedOops ? 8 : 4) * length));
      } else {
        size = entry.objectSize;
      }
      ChunkSink sink = worker.chunkSink;
      if (!skipped) {
        sink.addObjectArray(serialNumber, classSerial, entry.index, size, length);
      }
      // An array is uniform when every element maps to the same index, with nulls counting as 0;
      // an empty array is never uniform.
      boolean uniform = length > 0;
      int first = 0;
      for (int i = 0; i < length; i++) {
        long refOid = readId(chunkReader);
        int target;
        // Null elements add no reference, but still take part in the uniformity test as 0.
        if (refOid != 0L) {
          target = settings.toIndex(refOid);
          sink.addRef(serialNumber, target, 1 + i);
        } else {
          target = 0;
        }
        if (i == 0) {
          first = target;
        } else if (uniform && target != first) {
          uniform = false;
        }
        // Progress is reported every 16,777,216 elements.
        if (i > 0 && (i & 0xffffff) == 0) {
          ProgressMonitor.getInstance().setProgress(chunkReader.getPosition(), fileLength);
        }
      }
      if (skipped) {
        return;
      }
      if (uniform) {
        sink.markUniform(serialNumber);
      }
      if (!vanillaFormat) {
        entry.emit(sink, serialNumber);
      }
    }
  }

  private class JavaFrameRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
      reader.readInt();
      reader.readInt();
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      int offset = context.idMap.toIndex(readId(reader));
      int serialNumber = reader.readInt();
      int frameNumber = reader.readInt();
      // The frame number is the skip count, so frames 0 to frameNumber - 1 of the thread's trace
      // are dropped before resolving.
      int stack = resolveStack(context.frameStats, context.results, serialNumber, frameNumber, false);
      addRoot(offset, RootType.STACK_LOCAL, serialNumber, stack);
    }
  }

  /**
   * Each record is one class id, added as a CLASS root.
   */
  private class StickyClassRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      int serialNumber = context.idMap.toIndex(readId(reader));
      addRoot(serialNumber, RootType.CLASS, 0, 0);
    }
  }

  /**
   * Each record is an object id and a thread serial, added as a NATIVE_STACK root.
   */
  private class NativeStackRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
      reader.readInt();
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      int offset = context.idMap.toIndex(readId(reader));
      int serialNumber = reader.readInt();
      addRoot(offset, RootType.NATIVE_STACK, serialNumber, 0);
    }
  }

  /**
   * Both passes skip the record's fixed 8-byte body.
   */
  private class AndroidHeapInfoHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      reader.skip(8L);
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) throws IOException {
      reader.skip(8L);
    }
  }

  private class MiscRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) {
      int offset = context.idMap.toIndex(readId(reader));
      addRoot(offset, RootType.HELD_BY_JVM, 0, 0);
    }
  }

  /**
   * Each record is an id followed by 8 bytes that are skipped; the id becomes a HELD_BY_JVM root.
   */
  private class AndroidRootHandler implements SubTagHandler {
    @Override
    public void scan(@NotNull DataFileReader reader, @NotNull Pass1Context context) throws IOException {
      skipId(reader);
      reader.skip(8L);
    }

    @Override
    public void load(@NotNull DataFileReader reader, @NotNull PassContext context) throws IOException {
      int serialNumber = context.idMap.toIndex(readId(reader));
      reader.skip(8L);
      addRoot(serialNumber, RootType.HELD_BY_JVM, 0, 0);
    }
  }

  /**
   * Collects references of an object that are added to the graph after its own references are known.
   */
  private static class ArrayRefFixer {
    final IntList refs = new IntList();
    final int arrayId;
    boolean linked;

    ArrayRefFixer(int arrayId) {
      this.arrayId = arrayId;
    }

    /**
     * Ignores index 0 and references to the owner itself.
     */
    void addRef(int refIndex) {
      if (refIndex != 0 && refIndex != arrayId) {
        refs.add(refIndex);
      }
    }

    /**
     * May run once per fixer. It adds only targets the owner does not already reference, each
     * once. Example: existing references {5, 7} and collected refs [7, 9, 9] add just 9.
     */
    void flushRefs(@NotNull NativeHeapSnapshot graph) {
      if (linked) {
        Assertions.fail();
      }
      linked = true;
      if (refs.isEmpty()) {
        return;
      }
      IntSet refSet = new IntSet();
      int count = graph.getRefCount(arrayId);
      for (int i = 0; i < count; ++i) {
        int target = graph.getRef(arrayId, i);
        if (target != 0) {
          refSet.add(target);
        }
      }
      IntList newRefs = new IntList();
      int size = refs.size();
      for (int i = 0; i < size; ++i) {
        int refId = refs.get(i);
        if (!refSet.contains(refId)) {
          newRefs.add(refId);
          refSet.add(refId);
        }
      }
      if (!newRefs.isEmpty()) {
        HeapSnapshot.addReferrers(HeapView.wrapTarget(graph), arrayId, newRefs.toArray());
      }
    }
  }

  /**
   * Decides whether pass 1 runs, which reader pass 2 uses, and when class layouts are finished.
   */
  interface PassStrategy {
    Pass2Reader createPass(@NotNull DataFileReader reader, @NotNull NativeHeapSnapshot heapPass, @NotNull ConversionSettings conversion,
        @NotNull int[] primClassIds, @NotNull Runnable progressTick, boolean loadObjects, boolean vanilla);

    void finishClasses();

    /**
     * Returning true for a sub-tag ends pass 1 at the first record with that sub-tag.
     */
    default boolean skipsTag(int tag) {
      return false;
    }

    default void finishPass() {
    }

    boolean configure(boolean loadObjects, @NotNull ChunkStats chunkStats);
  }

  /**
   * Pass 1 runs for every vanilla file, and for the other format only when objects load and
   * OidCollector.limitSpecified is set. Classes are finished on demand by the first instance.
   */
  class FullPassStrategy implements PassStrategy {
    @Override
    public void finishClasses() {
      HprofLoader.this.finishClasses();
    }

    @Override
    public boolean configure(boolean loadObjects, @NotNull ChunkStats chunkStats) {
      // The progress step is 40 when pass 1 runs and 1 otherwise.
      boolean needed = vanillaFormat || loadObjects && OidCollector.limitSpecified;
      chunkStats.setStep(needed ? 40 : 1);
      return needed;
    }

    @Override
    public Pass2Reader createPass(@NotNull DataFileReader reader, @NotNull NativeHeapSnapshot heapPass, @NotNull ConversionSettings conversion,
        @NotNull int[] primClassIds, @NotNull Runnable progressTick, boolean loadObjects, boolean vanilla) {
      return new ParallelSnapshotReader(reader, heapPass, conversion, primClassIds, progressTick, loadObjects, vanillaFormat);
    }
  }

  /**
   * Pass 1 runs whenever objects load and stops at the first instance or array dump (sub-tags 33
   * to 35). Class layouts are finished once, after pass 2, rather than on the first instance.
   */
  class StatsPassStrategy implements PassStrategy {
    public PassTwoStatistics createStatsPass(@NotNull DataFileReader reader, @NotNull NativeHeapSnapshot heapPass,
        @NotNull ConversionSettings conversion, @NotNull int[] primClassIds, @NotNull Runnable progressTick, boolean loadObjects,
        boolean vanilla) {
      return new PassTwoStatistics(new CompressedRefsProbe(), reader, heapPass, conversion, primClassIds, progressTick, vanilla);
    }

    @Override
    public boolean configure(boolean loadObjects, @NotNull ChunkStats chunkStats) {
      // The progress step is 5 when objects load and 1 otherwise.
      chunkStats.setStep(loadObjects ? 5 : 1);
      return loadObjects;
    }

    @Override
    public void finishPass() {
      HprofLoader.this.finishClasses();
    }

    @Override
    public void finishClasses() {
    }

    @Override
    public boolean skipsTag(int tag) {
      return tag == 35 || tag == 34 || tag == 33;
    }

    @Override
    public Pass2Reader createPass(@NotNull DataFileReader reader, @NotNull NativeHeapSnapshot heapPass, @NotNull ConversionSettings conversion,
        @NotNull int[] primClassIds, @NotNull Runnable progressTick, boolean loadObjects, boolean vanilla) {
      return createStatsPass(reader, heapPass, conversion, primClassIds, progressTick, loadObjects, vanilla);
    }
  }

  /**
   * Converts a byte size into the index SnapshotBuilder.checkShallowSize assigns to it.
   */
  private int sizeIndex(long size) {
    return SnapshotBuilder.checkShallowSize(size, hprofFile);
  }

  /**
   * A negative size is logged and replaced by Integer.MAX_VALUE.
   */
  private static long nonNegative(long size) {
    if (size < 0L) {
      Log.warn("negative size: " + size);
      return 2147483647L;
    }
    return size;
  }

  /**
   * An empty or null name is replaced by a label built from the formatted id.
   */
  @NotNull
  private static String groupName(@Nullable String name, long id) {
    return !StringUtils.isEmpty(name) ? name : "ID=" + StringUtils.formatId(id) + " (name unknown)";
  }

  private static FieldRef[] newFieldArray(int length) {
    if (length < 0) {
      Assertions.fail();
    }
    // Length 0 returns the shared FieldRef.EMPTY instead of a new array.
    return length == 0 ? FieldRef.EMPTY : new FieldRef[length];
  }

  /**
   * Objects without data or with an invalid class become instances of a placeholder class; references to them are cleared.
   */
  private void correctReferences(@NotNull NativeHeapSnapshot heapPass) {
    Log.info("correctReferences: enter");
    final int corruptableCount = heapPass.getObjectCount();
    final int javaNullClassSerial = heapPass.requireClassId(ClassNames.corruptedObjectClass());
    BitMarker corruptObjectIds = null;
    // Index 0 is never an object, so the scan starts at 1. An object with no reference slots is
    // treated as having no data and becomes an instance of the corrupted-object class.
    for (int i = 1; i < corruptableCount; ++i) {
      if (heapPass.getRefCount(i) == 0) {
        if (corruptObjectIds == null) {
          corruptObjectIds = new BitMarker(BitMarker.generateStandaloneId(), corruptableCount);
        }
        corruptObjectIds.mark(i);
        heapPass.setInstance(i, javaNullClassSerial, 0, 8, 0);
      } else {
        int classId = heapPass.getClassIdOf(i);
        // An object is also replaced when its class index is out of range, has no reference slots,
        // or was already replaced.
        if (classId != 0 && (classId >= corruptableCount || heapPass.getRefCount(classId) == 0
            || corruptObjectIds != null && corruptObjectIds.isSet(classId))) {
          if (corruptObjectIds == null) {
            corruptObjectIds = new BitMarker(BitMarker.generateStandaloneId(), corruptableCount);
          }
          corruptObjectIds.mark(i);
          heapPass.clearObject(classId);
          heapPass.setInstance(i, javaNullClassSerial, 0, 8, 0);
        }
      }
    }
    int correctedRefCount = 0;
    if (corruptObjectIds != null) {
      for (int i = 1; i < corruptableCount; ++i) {
        int refCount = heapPass.getRefCount(i);
        // Slot 0 is skipped; every reference slot that points at a replaced object is cleared to
        // 0.
        for (int j = 1; j < refCount; ++j) {
          int target = heapPass.getRef(i, j);
          if (target != 0 && corruptObjectIds.isSet(target)) {
            heapPass.setRef(i, 0, j);
            ++correctedRefCount;
          }
        }
      }
    }
    Log.info("correctReferences: exit: badObjects=" + (corruptObjectIds != null ? corruptObjectIds.countSet() : "null") + " correctedRefCount=" + correctedRefCount);
    // The graph is flushed only when something was marked or changed.
    if (corruptObjectIds != null || correctedRefCount > 0) {
      heapPass.flush();
    }
  }
}
