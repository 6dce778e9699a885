/*
 * Second-pass reader that gathers only object-id range statistics. readBody has each sub-tag
 * handler measure its record into a shared PassTwoRecorder, then skips the number of bytes measure
 * returns instead of parsing the body. The recorder stores the record's fields in its inherited
 * slots. It reports instance ids to RangeTracker.checkRange, and object array ids with their
 * counts to updateRange. onPassStart does nothing, and finish flushes the pass context's chunk
 * sink.
 */
package com.alvero.heap.convert;

import com.alvero.heap.stats.NativeHeapSnapshot;
import com.alvero.util.Logger2.Log;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

final class PassTwoStatistics extends Pass2Reader {
  private final PassConfig context;
  private final RangeTracker statistics;
  private final PassTwoRecorder recorder;

  public PassTwoStatistics(@NotNull final RangeTracker statistics, @NotNull final DataFileReader in, @NotNull final NativeHeapSnapshot heapSnapshot,
                           @NotNull final ConversionSettings conversionSettings, @NotNull final int[] oidPositions, @NotNull final Runnable passEndCallback,
                           final boolean skipOidPositions) {
    Log.info("pass2: only statistics");
    this.statistics = statistics;
    // The skipOidPositions flag goes to the ObjectRecord held by the shared context.
    final ObjectRecord objectData = new ObjectRecord(skipOidPositions);
    this.context = new PassConfig(in, heapSnapshot, conversionSettings, oidPositions, passEndCallback, objectData);
    recorder = new PassTwoRecorder();
  }

  @Override
  public void onPassStart() {}

  @Override
  public void readBody(final DataFileReader in, final HprofLoader.AbstractSubTagHandler visitor) throws IOException {
    final long length = visitor.measure(in, context, recorder);
    in.skip(length);
  }

  @Override
  public void finish() {
    this.context.chunkSink.flush();
  }

  /**
   * A single recorder serves every record, so its fields only ever hold the most recent record.
   */
  private class PassTwoRecorder extends ReaderEntry {
    @Override
    public void recordInstance(final long objectId, final long classId, final int length, final long dataPosition) {
      this.objectId = objectId;
      this.classId = classId;
      this.length = length;
      this.dataPosition = dataPosition;
      statistics.checkRange(objectId);
    }

    @Override
    public void recordObjectArray(final long objectId, final long classId, final long count) {
      this.objectId = objectId;
      this.classId = classId;
      this.count = count;
      statistics.updateRange(objectId, count);
    }

    /**
     * Primitive and char arrays are recorded but do not touch the statistics.
     */
    @Override
    public void recordPrimitiveArray(final long objectId, final long count, final int elementType, final long dataPosition) {
      this.objectId = objectId;
      this.count = count;
      this.elementType = elementType;
      this.dataPosition = dataPosition;
    }

    @Override
    public void recordCharArray(final long objectId, final long classId, final int count, final long dataPosition) {
      this.objectId = objectId;
      this.classId = classId;
      this.count = count;
      this.dataPosition = dataPosition;
    }
  }
}
