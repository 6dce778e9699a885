package com.alvero.heap.convert;

import com.alvero.heap.stats.NativeHeapSnapshot;
import com.alvero.util.log.Log;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Heap pass that only gathers statistics. The recorder keeps each record's fields and passes
 * object ids to the range tracker. No record data is written.
 */
final class PassTwoStatistics extends HeapPass {
  private final PassConfig context;
  private final RangeTracker statistics;
  private final PassTwoRecorder recorder;

  public PassTwoStatistics(@NotNull final RangeTracker statistics, @NotNull final DataFileReader in, @NotNull final NativeHeapSnapshot heapSnapshot,
                           @NotNull final ConversionSettings conversionSettings, @NotNull final int[] oidPositions, @NotNull final Runnable passEndCallback,
                           final boolean skipOidPositions) {
    Log.info("pass2: only statistics");
    this.statistics = statistics;
    final ObjectRecord objectData = new ObjectRecord(skipOidPositions);
    this.context = new PassConfig(in, heapSnapshot, conversionSettings, oidPositions, passEndCallback, objectData);
    recorder = new PassTwoRecorder();
  }

  @Override
  public void onPassStart() {}

  @Override
  public void writeTo(final DataFileReader in, final RecordWalker.NodeVisitor visitor) throws IOException {
    // The visitor returns how many bytes of the record remain. Skipping them leaves the reader at
    // the start of the next record.
    final long length = visitor.visit(in, context, recorder);
    in.skip(length);
  }

  @Override
  public void flushOutput() {
    this.context.output.flush();
  }

  private class PassTwoRecorder extends ReaderEntry {
    @Override
    public void onFrame(final StackFrame frame, int index) {}

    @Override
    public void onInstance(final long objectId, final long classId, final int dataLength, final long size) {
      this.objectId = objectId;
      this.classId = classId;
      this.dataLength = dataLength;
      this.size = size;
      // Instances only check the range, while object arrays update it with their length. Primitive
      // arrays and roots leave it unchanged.
      statistics.checkRange(objectId);
    }

    @Override
    public void onObjectArray(final long objectId, final long classId, final long length) {
      this.objectId = objectId;
      this.classId = classId;
      this.length = length;
      statistics.updateRange(objectId, length);
    }

    @Override
    public void onPrimitiveArray(final long objectId, final long classId, final int length, final long size) {
      this.objectId = objectId;
      this.classId = classId;
      this.length = length;
      this.size = size;
    }

    @Override
    public void onRoot(final long objectId, final long length, final int rootKind, final long size) {
      this.objectId = objectId;
      this.length = length;
      this.rootKind = rootKind;
      this.size = size;
    }
  }
}
