package com.alvero.heap.convert;

import com.alvero.heap.stats.NativeHeapSnapshot;
import com.alvero.util.Digest;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Reads the object records of pass 2. For each record the handler's measure reads the header
 * into an entry and returns the body length; its apply then reads the body through a worker.
 */
abstract class Pass2Reader {
  public abstract void readBody(@NotNull DataFileReader reader, @NotNull HprofLoader.AbstractSubTagHandler handler) throws IOException;

  public void onPassStart() {
  }

  /**
   * Called once reading ends, also after a failure: every record read so far is applied.
   */
  public void shutdown() {
  }

  /**
   * Called after a successful pass: the sinks hand over what they hold.
   */
  public void finish() {
  }

  /**
   * Applies records: reads their bodies and writes the objects to its sink.
   */
  abstract static class WorkerReader {
    @NotNull
    final ChunkSink chunkSink;
    @NotNull
    final ConversionSettings settings;
    /**
     * Object index of the class of each primitive array element type.
     */
    @NotNull
    final int[] primClassIds;
    @NotNull
    final Digest digest = new Digest();
    int instanceCount;
    int primitiveCount;
    int objectArrayCount;

    WorkerReader(@NotNull ChunkSink chunkSink, @NotNull ConversionSettings settings, @NotNull int[] primClassIds) {
      this.chunkSink = chunkSink;
      this.settings = settings;
      this.primClassIds = primClassIds;
    }

    @NotNull
    public abstract DataSink getReader();

    public abstract Runnable getProgressTask();

    /**
     * Where the bytes of the next readBlock start in the array it returns.
     */
    public abstract int getOffset();

    /**
     * Reads length bytes and returns the array that holds them from getOffset() on.
     */
    @NotNull
    public abstract byte[] readBlock(int length);
  }

  /**
   * The reader of the file itself: it measures the records and applies those it keeps, writing to
   * the snapshot directly.
   */
  static class PassConfig extends WorkerReader {
    @NotNull
    private final DataFileReader reader;
    @NotNull
    private final NativeHeapSnapshot target;
    @NotNull
    final ObjectRecord cursor;
    private final Runnable progressTask;
    private byte[] block = new byte[1024];

    PassConfig(@NotNull DataFileReader reader, @NotNull NativeHeapSnapshot target, @NotNull ConversionSettings settings,
               @NotNull int[] primClassIds, Runnable progressTask, @NotNull ObjectRecord cursor) {
      super(target, settings, primClassIds);
      this.reader = reader;
      this.target = target;
      this.progressTask = progressTask;
      this.cursor = cursor;
    }

    @NotNull
    public NativeHeapSnapshot getTarget() {
      return target;
    }

    @NotNull
    @Override
    public DataSink getReader() {
      return reader;
    }

    @Override
    public Runnable getProgressTask() {
      return progressTask;
    }

    @Override
    public int getOffset() {
      return 0;
    }

    @NotNull
    @Override
    public byte[] readBlock(int length) {
      if (block.length < length) {
        block = new byte[length];
      }
      reader.readFully(block, length);
      return block;
    }
  }

  /**
   * The header of one record, as measure reads it for apply.
   */
  abstract static class ReaderEntry {
    long objectId;
    long classId;
    /**
     * Element count of an array.
     */
    long count;
    /**
     * Body length of an instance.
     */
    int length;
    int elementType;
    long dataPosition;
    long objectSize;
    /**
     * The generation the record header carries.
     */
    int index;
    long lastIdField;

    public abstract void recordInstance(long objectId, long classId, int length, long dataPosition);

    public abstract void recordObjectArray(long objectId, long classId, long count);

    public abstract void recordPrimitiveArray(long objectId, long count, int elementType, long dataPosition);

    public abstract void recordCharArray(long objectId, long classId, int count, long dataPosition);

    /**
     * Writes the references the record header lists.
     */
    public void emit(@NotNull ChunkSink sink, int objectIndex) {
    }
  }
}
