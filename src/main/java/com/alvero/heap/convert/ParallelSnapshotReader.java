/*
 * Runs the second pass over heap records, either on the calling thread or through a pool of worker
 * threads. For each record, readBody has the visitor measure it with baseReader. It applies the
 * record at once when batching is off or the record is larger than a batch buffer. Otherwise it
 * copies the record's bytes and its Entry into the current batch, and a full batch is exchanged
 * for an idle worker's cleared batch. Workers poll a volatile state that the reader moves from
 * READY_FOR_JOB to JOB_IS_PENDING; a worker moves it back, or to STOPPED_WITH_ERROR. shutdown must
 * run before finish, which flushes every sink and logs the per-thread counts.
 */
package com.alvero.heap.convert;

import com.alvero.ak.diff.view.ParallelExecutor;
import com.alvero.ak.diff.view.TaskBatch;
import com.alvero.util.Settings;
import com.alvero.util.MathUtil;
import com.alvero.util.WrappedException;
import com.alvero.util.Logger2.Log;
import com.alvero.heap.stats.NativeHeapSnapshot;

import java.io.IOException;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Dispatches records read from a {@link DataFileReader} to worker threads.
 */
final class ParallelSnapshotReader extends Pass2Reader {
  /**
   * These settings are read once at class load. The defaults are an 8 MiB buffer, 10,000 entries
   * per batch and 4 workers.
   */
  static final int BUFFER_BYTES = Settings.getInt("yk.snapshot.buffer_mb", 8) * 1024 * 1024;
  static final int BUFFER_MAX_COUNT = Settings.getInt("yk.snapshot.buffer_max_count", 10000);
  static final int ASYNC_WORKERS = Settings.getInt("yk.snapshot.async_workers", 4);

  private final PassConfig baseReader;
  private final WorkerThread[] workers;
  private final TaskBatch workerPool;

  /**
   * Receives the next record. After the record is queued, this is replaced by a recycled Entry, so
   * that queued entries are never overwritten.
   */
  public Entry state;

  /**
   * Batch currently accumulating objects to be dispatched for parallel processing.
   */
  @Nullable
  Batch currentBatch;


  public ParallelSnapshotReader(@NotNull DataFileReader input, @NotNull NativeHeapSnapshot heap, @NotNull ConversionSettings settings,
                                   @NotNull int[] classToDescriptorMap,
                                   @NotNull Runnable backgroundTask,
                                   boolean enableParallelReading, boolean calculateSize) {
    baseReader = new PassConfig(input, heap, settings, classToDescriptorMap, backgroundTask, new ObjectRecord(calculateSize));
    state = new Entry();

    // For example, 4 configured workers and a pool size of 2 give 2 workers. Zero is raised to 1,
    // and a count of 1 disables batching entirely.
    int workerCount = enableParallelReading ? Math.min(Math.max(1, ASYNC_WORKERS), ParallelExecutor.poolSize) : 1;
    Log.info("pass2: worker count: " + workerCount);
    if (workerCount == 1) {
      currentBatch = null;
      workerPool = null;
      workers = null;
      return;
    }

    currentBatch = new Batch();
    workerPool = new TaskBatch();
    workers = new WorkerThread[workerCount];

    for(int i = 0; i < workerCount; i++) {
      // Each worker gets its own sink and a spare Batch, which it gives up in exchange for the
      // first batch submitted to it.
      WorkerThread worker = new WorkerThread(new SnapshotChunkSink(heap), settings, classToDescriptorMap, new Batch());
      workers[i] = worker;
      workerPool.submit(worker);
    }
  }

  @Override
  public void readBody(DataFileReader reader, HprofLoader.AbstractSubTagHandler visitor) throws IOException {
    PassConfig synchronousReader = baseReader;
    Entry state = this.state;
    state.visitor = visitor;

    // The returned length is the number of body bytes later copied from reader into a batch.
    long byteLength = visitor.measure(reader, synchronousReader, state);
    state.copyFrom(synchronousReader.cursor);

    Batch batch = this.currentBatch;

    if (batch == null) {
      visitor.apply(synchronousReader, state);
      return;
    }

    // A record longer than an empty buffer could never fit, so it is applied on this thread.
    if (byteLength > BUFFER_BYTES) {
      visitor.apply(synchronousReader, state);
      return;
    }

    long remaining = batch.bufferRemaining();
    // A new batch starts when either the entry cap is reached or the record's bytes would overflow
    // the buffer.
    if (batch.count >= BUFFER_MAX_COUNT || byteLength > remaining) {
      batch = submitBatch(batch);
      this.currentBatch = batch;
    }

    // The bytes and the entries are appended in the same order, so a worker reading the buffer
    // sequentially meets each record's bytes in step with its entry.
    batch.buffer.copyTo(reader, byteLength);
    // items.set returns the Entry previously held in that slot, or a freshly added one. That Entry
    // becomes the next state, so Entries circulate between the reader and the batches without one
    // allocation per record.
    this.state = batch.addEntry(state);
  }

  /**
   * Hands the batch to an idle worker, waiting for one if needed, and returns
   * that worker's previous batch, cleared.
   */
  @NotNull
  Batch submitBatch(Batch oldBatch) {
    // The cursor is rewound so that the worker reads the copied bytes from the start.
    oldBatch.buffer.reset();

    while (true) {
      for (WorkerThread worker : this.workers) {
        if (worker.state == WorkerThread.WorkerState.READY_FOR_JOB) {
          Batch recycledBatch = worker.batch;
          worker.batch = oldBatch;
          // The batch is assigned before the volatile state write, so the worker sees the new
          // batch once it sees JOB_IS_PENDING.
          worker.state = WorkerThread.WorkerState.JOB_IS_PENDING;

          recycledBatch.clear();

          return recycledBatch;

        } else if (worker.state == WorkerThread.WorkerState.STOPPED_WITH_ERROR) {
          // A worker's failure is rethrown on the reader thread at the next submission.
          throw new WrappedException(worker.error);
        }
      }

      MathUtil.sleep(1);
    }
  }

  @Override
  public void shutdown() {
    Batch oldBatch = currentBatch;
    if (oldBatch == null) {
      return;
    }

    Throwable error = null;
    try {
      // The last partial batch is dispatched. A failure is kept rather than thrown, so the workers
      // are still stopped below.
      submitBatch(oldBatch);
    } catch (Throwable ex) {
      error = ex;
    }

    scheduleLoop: while (true) {
      MathUtil.sleep(1);
      for (WorkerThread worker : this.workers) {
        // The scan restarts until no job is pending. Only then is every worker marked FINISHED,
        // which ends its run loop.
        if (worker.state == WorkerThread.WorkerState.JOB_IS_PENDING) {
          continue scheduleLoop;
        } else if (worker.state == WorkerThread.WorkerState.STOPPED_WITH_ERROR) {
          error = worker.error; // transfer to top-level thread
        }
        worker.state = WorkerThread.WorkerState.FINISHED;
      }
      // Waits for every worker runnable to return before any error is rethrown.
      workerPool.awaitAll();

      if (error != null) {
        throw new WrappedException(error);
      }
      return;
    }
  }

  @Override
  public void finish() {
    baseReader.chunkSink.flush();
    StringBuilder s = new StringBuilder();
    s.append("worker:inst/prim/obj\n");
    s.append("sync:").append(baseReader.instanceCount).append("/").append(baseReader.primitiveCount).append("/").append(baseReader.objectArrayCount).append("\n");
    if (this.workers != null) {
      int idx = 1;
      for (WorkerReader worker: this.workers) {
        worker.chunkSink.flush();
        s.append("async#").append(idx++).append(":").append(worker.instanceCount).append("/").append(worker.primitiveCount).append("/").append(worker.objectArrayCount).append("\n");
      }
    }
    Log.info(s.toString());
  }

  static class Entry extends ReaderEntry {
    public HprofLoader.AbstractSubTagHandler visitor;
    public int count;
    public int size;
    public long offset;

    @Override public void recordInstance(long objectId, long classId, int length, long dataPosition) {
      this.objectId = objectId;
      this.classId = classId;
      this.length = length;
      this.dataPosition = dataPosition;
    }

    @Override
    public void recordPrimitiveArray(long objectId, long count, int elementType, long dataPosition) {
      this.objectId = objectId;
      super.count = count;
      this.elementType = elementType;
      this.dataPosition = dataPosition;
    }

    @Override
    public void recordObjectArray(long objectId, long classId, long count) {
      this.objectId = objectId;
      this.classId = classId;
      super.count = count;
    }

    @Override
    public void recordCharArray(long objectId, long classId, int count, long dataPosition) {
      this.objectId = objectId;
      this.classId = classId;
      super.count = count;
      this.dataPosition = dataPosition;
    }

    void copyFrom(ObjectRecord source) {
      // A readOnly source leaves this entry's fields as they are.
      if (source.readOnly) {
        return;
      }
      this.objectSize = source.objectSize;

      this.index = source.extra;

      this.count = source.refCount;
      this.size = source.refIndex;
      this.offset = source.refValue;

      // lastIdField is zero whenever nextOffset is zero.
      this.lastIdField = source.nextOffset != 0L ? source.lastId : 0L;
    }

    @Override public void emit(ChunkSink chunkSink, int typeIndex) {
      // A zero count writes nothing to the sink.
      if (count == 0) {
        return; // nothing to write
      }

      chunkSink.addReferences(typeIndex, size, count, offset);
    }
  }

  private static class Batch {
    final ArrayList<Entry> items;
    final ByteArrayBuffer buffer = new ByteArrayBuffer();
    int count, readIndex;

    public Batch() {
      items = new ArrayList<Entry>(ParallelSnapshotReader.BUFFER_MAX_COUNT);
    }

    @NotNull
    public Entry addEntry(ParallelSnapshotReader.Entry entry) {
      // The list grows lazily, one fresh Entry at a time, until it reaches the largest count used
      // so far.
      if (count == items.size()) {
        items.add(new Entry());
      }
      return items.set(count++, entry);
    }

    @Nullable
    public ParallelSnapshotReader.Entry nextEntry() {
      // Returns null once readIndex catches up with count, which ends the worker's loop over the
      // batch.
      if (readIndex == count) {
        return null;
      } else {
        return items.get(readIndex++);
      }
    }

    public void clear() {
      count = 0;
      readIndex = 0;
      buffer.reset();
    }

    public long bufferRemaining() {
      return buffer.remaining();
    }
  }

  private static class WorkerThread extends WorkerReader implements Runnable {
    enum WorkerState {
      READY_FOR_JOB, JOB_IS_PENDING, STOPPED_WITH_ERROR, FINISHED
    }
    /**
     * Both fields are written by the reader thread and polled by the worker, so they are volatile.
     */
    public volatile WorkerState state;
    public volatile Batch batch;
    /**
     * error is assigned before the volatile state write, so the reader sees it once it sees
     * STOPPED_WITH_ERROR.
     */
    public Throwable error;

    public WorkerThread(@NotNull ChunkSink output, @NotNull ConversionSettings settings,
                           @NotNull int[] classToDescriptorMap, @NotNull Batch batch) {
      super(output, settings, classToDescriptorMap);
      state = WorkerState.READY_FOR_JOB;
      this.batch = batch;
    }

    @Override public void run() {
      // The worker polls while idle, processes a pending batch entry by entry, then reports
      // READY_FOR_JOB.
      while (state != WorkerState.FINISHED) {
        if (state != WorkerState.JOB_IS_PENDING) {
          MathUtil.sleep(1);
          continue;
        }
        try {
          Batch batch = this.batch;
          ParallelSnapshotReader.Entry entry;
          while ((entry = batch.nextEntry()) != null) {
            entry.visitor.apply(this, entry);
          }
        } catch (Throwable ex) {
          error = ex;
          state = WorkerState.STOPPED_WITH_ERROR;
          return;
        }

        state = WorkerState.READY_FOR_JOB;
      }
    }

    @NotNull
    public ByteArrayBuffer buffer() {
      return batch.buffer;
    }

    @NotNull
    @Override public byte[] readBlock(int count) {
      // Reserves count bytes at the batch cursor and returns the whole array. getOffset, taken
      // beforehand, locates the reserved region.
      return batch.buffer.reserve(count);
    }

    @Override public int getOffset() {
      return (int)batch.buffer.getPosition();
    }

    @Override public Runnable getProgressTask() {
      return null;
    }

    @Override @NotNull
    public DataSink getReader() {
      return buffer();
    }
  }
}
