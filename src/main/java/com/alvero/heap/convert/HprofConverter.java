/*
 * Rewrites an HPROF_ALVERO snapshot as plain HPROF, and the constructor drives the whole job.
 * copyRecords walks the tagged records up to the annotated data end and copies their fields
 * through the copy helpers. copyIdWithPosition writes each 4-byte input identifier at the output
 * width (8 bytes when the pointer size is 8) and appends its output offset to a temporary file.
 * Class dumps fill the objects map, and resolveObjects flattens it once into per-class field
 * layouts that size instance records, so class dumps must come before the first instance or array
 * dump. MappedBufferWriter then patches lengths and identifiers in the finished output.
 */
package com.alvero.heap.convert;

import com.alvero.collections.primitive.AbstractVisitor;
import com.alvero.collections.primitive.GroupedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.SnapshotAnnotations;
import com.alvero.snapshot2.SnapshotHeader;
import com.alvero.heap.stats.TypeSignatures;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.Assertions;
import com.alvero.util.FileUtils;
import com.alvero.util.MathUtil;
import com.alvero.util.ProfilerException;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.Logger2.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Converts an HPROF_ALVERO snapshot into plain HPROF in two phases. The first copies records and
 * logs the output position of every identifier. The second patches record lengths and rewrites
 * each non-zero identifier in place through a memory mapping.
 */
public final class HprofConverter {
  /**
   * Identifier width in the input. copyHeader rejects any other value, and STRING records subtract
   * it from the input length to find their text bytes.
   */
  private static final int DEFAULT_ID_SIZE = 4;
  @NotNull private final File snapshotFile;
  /**
   * True when the snapshot's pointer size is 8. It is set in copyRecords and read again while
   * rewriting, so identifiers are written and read back as longs.
   */
  private boolean wideIds;
  /**
   * Data end taken from the snapshot annotations rather than the file length, so bytes after it
   * are never read as records.
   */
  private final long fileSize;
  /**
   * Maps a class id to its field layout. Class dumps fill it, and instance records are sized from
   * it.
   */
  @NotNull private final GroupedMap<ObjectEntry> objects = new GroupedMap<ObjectEntry>();
  @NotNull private final TypeSignatures sizer;
  /**
   * Scratch buffer reused by copyBytes; it caps each read and write at 1024 bytes.
   */
  private final byte[] copyBuffer = new byte[1024];
  /**
   * Set once resolveObjects has run, so layouts are flattened at most once per converter.
   */
  private boolean objectsResolved;

  /**
   * All conversion happens here: the output file is complete when the constructor returns
   * normally.
   */
  public HprofConverter(@NotNull final File heapDumpFile, @NotNull final File outputHprofFile) throws IOException {
    this.snapshotFile = heapDumpFile;
    // Only HPROF_ALVERO is converted; every other format throws before any output file is opened.
    final SnapshotHeader snapshotHeader = SnapshotHeader.open(snapshotFile);
    switch (snapshotHeader.format) {
    case HPROF_ALVERO: {
      this.sizer = new TypeSignatures(snapshotHeader.sizeofPointer);
      this.fileSize = SnapshotAnnotations.getDataEnd(heapDumpFile);
      ProgressMonitor monitor = ProgressMonitor.getInstance();
      monitor.setRange(0, 40);
      File oidPositionsTemp = FileUtils.createTempFile("yjp_oid_positions_", ".data");
      try {
      // Indexed by object id, so slot 0 stays unused and every logged identifier must lie in
      // 1..snapshotHeader.oidCount. copyRecords fills it with byte sizes, which are later turned
      // into offsets in place.
      long[] sizes = new long[snapshotHeader.oidCount + 1];
      ArrayList<Segment> overwriteSites = new ArrayList<Segment>();
      long oidCount;
      try (DataFileReader in = new DataFileReader(heapDumpFile); DataFileWriter out = new DataFileWriter(outputHprofFile); DataFileWriter oidPositions = new DataFileWriter(oidPositionsTemp)) {
        copyRecords(in, out, snapshotHeader, overwriteSites, oidPositions, sizes);
        // Each logged position is one 8-byte long, so this counts logged identifiers, not the
        // header's oidCount.
        oidCount = oidPositions.position()/8;
      } finally {
        monitor.finish();
      }
      // patch record lengths, then replace class ids with the offsets of their class records
      try (RandomAccessFile hprofFile = new RandomAccessFile(outputHprofFile, "rw")) {
        FileChannel fileChannel = hprofFile.getChannel();
        MappedBufferWriter buffer = new MappedBufferWriter(fileChannel);
        // Writes each recomputed length over the placeholder that copyRecords left. For 8-byte ids
        // this includes the header's identifier-size field, which is set to 8.
        for (Segment segment : overwriteSites) {
          buffer.seek(segment.offset);
          buffer.writeInt(segment.length);
        }
        // Turns sizes into a running prefix sum that starts at 0x1000. With sizes[1]=16 and
        // sizes[2]=24, sizes[1] becomes 0x1000, sizes[2] becomes 0x1010 and the next offset is
        // 0x1028. A non-positive size is logged and counted as 8, so offsets keep rising.
        long offset = 0x1000;
        for (int i = 1; i < sizes.length; i++) {
          long size = sizes[i];
          sizes[i] = offset;
          if (size <= 0) {
            Log.warn("bad size " + size + " at " + i);
            size = 8;
          }
          offset += size;
        }
        try (DataInputStream oidIn = new DataInputStream(new BufferedInputStream(new FileInputStream(oidPositionsTemp)))) {
          // Visits identifiers in the order they were written. The value read back is the original
          // 4-byte id, widened when 8-byte ids are used, so the int cast recovers it.
          for (long i = 0; i < oidCount; i++) {
            final long oid = oidIn.readLong();
            buffer.seek(oid);
            int classId = (int)(wideIds ? buffer.readLong() : buffer.readInt());
            // Zero identifiers stay zero. Any other id is replaced by its computed offset,
            // whatever kind of record it names.
            if (classId != 0) {
              buffer.seek(oid);
              long classOffset = sizes[classId];
              if (wideIds) buffer.writeLong(classOffset);
              else buffer.writeInt((int)classOffset);
            }
          }
        }
      }
      } finally {
        // Runs even if a phase throws, so the position log never outlives the conversion.
        FileUtils.delete(oidPositionsTemp);
      }
      break;
    }
    case PHD:
      throw new ProfilerException("Portable Heap Dump cannot be converted to HPROF");
    case HPROF_VANILLA:
      throw new ProfilerException("Nothing to do: this snapshot is already in the HPROF format");
    case ALVERO_PRE_V2014:
      throw new ProfilerException("This snapshot was captured with a version earlier than v2014 and cannot be converted");
    default:
      throw new UnexpectedTypeException(snapshotHeader.format);
    }
  }

  /**
   * Each copy helper reads one value and writes it unchanged, returning it so callers can act on
   * the counts and ids they pass through.
   */
  private int copyInt(@NotNull DataFileReader in, @NotNull final DataFileWriter out) throws IOException {
    final int value = in.readInt();
    out.writeInt(value);
    return value;
  }

  private int copyShort(@NotNull final DataFileReader in, @NotNull final DataFileWriter out) throws IOException {
    // Shorts and bytes are read unsigned, so a count of 0xffff gives 65535 iterations rather than
    // a negative count.
    final int value = in.readUnsignedShort();
    out.writeShort(value);
    return value;
  }

  private int copyByte(@NotNull final DataFileReader in, @NotNull final DataFileWriter out) throws IOException {
    final int value = in.readUnsignedByte();
    out.writeByte(value);
    return value;
  }

  /**
   * Logs where the id lands in the output before writing it, so the logged offset points at the
   * id's first byte. With 8-byte ids the int is sign-extended into a long.
   */
  private int copyIdWithPosition(@NotNull final DataFileReader in, @NotNull final DataFileWriter out, @NotNull final DataFileWriter oidPositions) throws IOException {
    final int id = in.readInt();
    oidPositions.writeLong(out.position());
    if (wideIds) out.writeLong(id);
    else out.writeInt(id);
    return id;
  }

  /**
   * Copies in chunks of at most 1024 bytes: 2500 bytes go as 1024, 1024 and 452. A zero or
   * negative length copies nothing.
   */
  private void copyBytes(@NotNull final DataFileReader in, @NotNull final DataFileWriter out, long len) throws IOException {
    while (len > 0) {
      final int bufferSize = MathUtil.min(len, copyBuffer.length);
      in.readFully(copyBuffer, bufferSize);
      out.writeBytes(copyBuffer, bufferSize);
      len -= bufferSize;
    }
  }

  private void copyRecords(@NotNull DataFileReader in, @NotNull final DataFileWriter out, @NotNull final SnapshotHeader snapshotHeader,
                           @NotNull ArrayList<Segment> overwriteSites, @NotNull final DataFileWriter oidPositions, @NotNull final long[] byteSizes)
    throws IOException {
    ProgressMonitor monitor = ProgressMonitor.getInstance();
    // The header is copied first so that the input is positioned at the first record.
    long segmentTimestampOffset = copyHeader(in, out);
    wideIds = snapshotHeader.sizeofPointer == 8;
    // copyHeader returns the offset of the identifier-size field. That offset is the same in both
    // files because the header is rewritten at the same length, and patching it with 8 declares
    // the wider identifiers.
    if (wideIds) overwriteSites.add(new Segment(segmentTimestampOffset, Long.SIZE/Byte.SIZE));
    boolean segmentMode = false;
    ObjectRecord objectData = new ObjectRecord(false);
    while (in.getPosition() < fileSize) {
      monitor.setProgress(in.getPosition(), fileSize);
      final int tag = in.readUnsignedByte();
      final int timestamp = in.readInt();
      // Lengths are unsigned 32-bit values, so a raw -1 becomes 4294967295 instead of a negative
      // skip.
      final long len = unsignedInt(in.readInt());
      if (tag == HprofConstants.TAG_ALVERO_EXTENSION) {
        in.skip(len);
        continue;
      }
      // segmentMode makes this happen only once. The record body is 12 bytes of three zero ints.
      if (tag == HprofConstants.TAG_HEAP_DUMP_SEGMENT && !segmentMode) {
        // empty stack trace record written before the first heap dump segment
        out.writeByte(HprofConstants.TAG_STACK_TRACE);
        out.writeInt(timestamp);
        out.writeInt(12);
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        segmentMode = true;
      }
      out.writeByte(tag);
      out.writeInt(timestamp);
      // The input length is written as a placeholder. Records whose size depends on identifier
      // width register an overwrite site later, and other tags keep this value as is.
      final long lenOffset = out.position();
      out.writeInt((int)len);

      if (tag == HprofConstants.TAG_STRING) {
        final long tagOffset = out.position();
        copyIdWithPosition(in, out, oidPositions);
        // The text is whatever follows the 4-byte input id. The output length is measured afresh
        // because the id may have grown to 8 bytes, so a 10-byte input record becomes 14.
        copyBytes(in, out, len - DEFAULT_ID_SIZE);
        final long recordLen = out.position() - tagOffset;
        overwriteSites.add(new Segment(lenOffset, (int)recordLen));
      } else if (tag == HprofConstants.TAG_LOAD_CLASS) {
        final long tagOffset = out.position();
        // LOAD_CLASS copies a fixed 16 input bytes as int, id, int, id, and the input length is
        // not consulted.
        copyInt(in, out);
        copyIdWithPosition(in, out, oidPositions);
        copyInt(in, out);
        copyIdWithPosition(in, out, oidPositions);
        final long recordLen = out.position() - tagOffset;
        overwriteSites.add(new Segment(lenOffset, (int)recordLen));
      } else if (tag == HprofConstants.TAG_HEAP_DUMP_SEGMENT) {
        final long tagOffset = out.position();
        // Sub-records are read until the segment end, clipped to fileSize.
        long segmentLimit = limitEnd(in, len);
        while (in.getPosition() < segmentLimit) {
          monitor.setProgress(in.getPosition(), fileSize);
          int subTag = in.readUnsignedByte();
          // Sub-tag 255 keeps only its tag and one id in the output; the 20 input bytes that
          // follow are read and dropped.
          if (subTag == 255) {
            out.writeByte(subTag);
            copyIdWithPosition(in, out, oidPositions);
            in.readInt();
            in.readInt();
            skipInt(in);
            in.readInt();
            in.readInt();
            continue;
          }
          out.writeByte(subTag);
          final ObjectEntry entry;
          switch (subTag) {
            case HprofConstants.INSTANCE_DUMP: {
              // Layouts are flattened at the first instance or array dump. Class dumps read after
              // that stay unresolved, with totalSize 0.
              resolveObjects();
              // objectData receives the stream before the id is copied, and its objectSize is
              // stored under that id for the offset pass.
              objectData.read(in, false);
              byteSizes[copyIdWithPosition(in, out, oidPositions)] = objectData.objectSize;
              copyInt(in, out);
              final int classId = copyIdWithPosition(in, out, oidPositions);
              entry = objects.get(classId);
              if (entry == null) Assertions.fail();
              // When the input length is zero but the class layout has fields, a zero length is
              // written with no data. Otherwise the input length is dropped and recomputed from
              // the layout; for example, one object field and one int field give 12 with 8-byte
              // ids.
              if (!(in.readInt() != 0 || entry.totalSize == 0)) {
                out.writeInt(0); // the record carries no field data
                break;
              }
              out.writeInt(entry.totalSize);
              final int dataSize = entry.references.size();
              // Copies values from the last layout entry to the first. The class's own fields were
              // appended last by computeSize, so they come out before inherited ones.
              for (int i = 0; i < dataSize; i++) {
                copyValue(in, out, oidPositions, entry.references.get(dataSize - i - 1));
              }
              break;
            }

            case HprofConstants.PRIMITIVE_ARRAY_DUMP: {
              resolveObjects();
              objectData.read(in, true);
              byteSizes[copyIdWithPosition(in, out, oidPositions)] = objectData.objectSize;
              copyInt(in, out);
              final int rawLen = copyInt(in, out);
              final int typeId = copyByte(in, out);
              final int valueSize = typeSize(typeId);
              // Computed as a long so large arrays do not overflow: 600000000 eight-byte elements
              // need 4800000000 bytes.
              final long dataLen = (long)valueSize * rawLen;
              copyBytes(in, out, dataLen);
              break;
            }

            case HprofConstants.OBJECT_ARRAY_DUMP: {
              resolveObjects();
              objectData.read(in, true);
              byteSizes[copyIdWithPosition(in, out, oidPositions)] = objectData.objectSize;
              copyInt(in, out);
              final int arrayLen = copyInt(in, out);
              // Copies the array's class id and then one id per element, each logged for
              // rewriting.
              copyIdWithPosition(in, out, oidPositions);
              for (int i = 0; i < arrayLen; i++) {
                copyIdWithPosition(in, out, oidPositions);
              }
              break;
            }

            // Class dumps do not call resolveObjects; they only feed the objects map that later
            // instance dumps read.
            case HprofConstants.CLASS_DUMP: {
              objectData.read(in, false);
              final int classId = copyIdWithPosition(in, out, oidPositions);
              byteSizes[classId] = objectData.objectSize;
              copyInt(in, out);
              final int superclassId = copyIdWithPosition(in, out, oidPositions);
              copyIdWithPosition(in, out, oidPositions);
              copyIdWithPosition(in, out, oidPositions);
              copyIdWithPosition(in, out, oidPositions);
              copyIdWithPosition(in, out, oidPositions);
              copyIdWithPosition(in, out, oidPositions);
              copyInt(in, out);
              // Constant pool and static entries are each followed by a value whose width depends
              // on the type byte just copied.
              final int constantCount = copyShort(in, out);
              for (int i = 0; i < constantCount; i++) {
                copyShort(in, out);
                final int valueType = copyByte(in, out);
                copyValue(in, out, oidPositions, valueType);
              }
              final int staticCount = copyShort(in, out);
              for (int i = 0; i < staticCount; i++) {
                copyIdWithPosition(in, out, oidPositions);
                final int valueType = copyByte(in, out);
                copyValue(in, out, oidPositions, valueType);
              }
              final int fieldCount = copyShort(in, out);
              final IntList fields = new IntList();
              for (int i = 0; i < fieldCount; i++) {
                copyIdWithPosition(in, out, oidPositions);
                final int valueType = copyByte(in, out);
                // Each field carries 4 extra input bytes that are read and dropped, not copied.
                in.readInt();
                fields.add(valueType);
              }
              // A superclass id of 0 marks a class with no parent when computeSize walks the
              // chain.
              this.objects.put(classId, new ObjectEntry(superclassId, fields));
              break;
            }

            default:
              throw new IOException("Unexpected subTag: " + subTag);
          }
        }

        final long recordLen = out.position() - tagOffset;
        overwriteSites.add(new Segment(lenOffset, (int)recordLen));
      } else copyBytes(in, out, len);
    }
  }

  private void copyValue(@NotNull final DataFileReader in, @NotNull final DataFileWriter out, @NotNull final DataFileWriter oidPositions, final int type)
    throws IOException {
    // Object values go through the position log; every other type is copied as raw bytes of its
    // type width.
    if (type == HprofConstants.TYPE_OBJECT) copyIdWithPosition(in, out, oidPositions);
    else copyBytes(in, out, typeSize(type));
  }

  /**
   * Clips the end so an overlong segment length cannot read past fileSize: position 1000, length
   * 5000 and fileSize 4000 give 4000.
   */
  private long limitEnd(DataFileReader in, long len) {
    long segmentLimit = in.getPosition() + len;
    if (segmentLimit > fileSize) segmentLimit = fileSize;
    return segmentLimit;
  }

  private static long unsignedInt(final int raw) {
    return raw & 0x00000000ffffffffL;
  }

  private void skipInt(final DataFileReader in) {
    in.readInt();
  }

  /**
   * The input and output headers both take 18 bytes before the terminator byte, so offsets up to
   * the identifier size agree in both files.
   */
  private long copyHeader(@NotNull DataFileReader in, @NotNull final DataFileWriter out) throws IOException {
    final byte[] header = new byte[18];
    in.readFully(header, header.length);
    out.write(StringUtils.toBytes("JAVA PROFILE 1.0.2"));
    copyBytes(in, out, 1);
    final long segmentTimestampOffset = in.getPosition();
    final int identifierSize = in.readInt();
    // Only 4-byte input ids are accepted. The output declares 4 here until the patch pass raises
    // it to 8.
    if (identifierSize != DEFAULT_ID_SIZE) throw new IOException("unexpected ID size " + identifierSize);
    out.writeInt(identifierSize);
    copyInt(in, out);
    copyInt(in, out);
    return segmentTimestampOffset;
  }

  /**
   * Object values have no fixed width here and must go through copyIdWithPosition, so TYPE_OBJECT
   * fails the assertion.
   */
  private int typeSize(final int typeId) {
    if (typeId == HprofConstants.TYPE_OBJECT) Assertions.fail();
    return sizer.getTypeSize(snapshotFile, typeId);
  }

  /**
   * Holds the offset of a 4-byte length field in the output and the value to write over it in the
   * patch pass.
   */
  private static final class Segment {
    final long offset;
    final int length;

    private Segment(long offset, int length) {
      this.offset = offset;
      this.length = length;
    }
  }

  /**
   * Field layout of one class. ownReferences lists the class's own field types, references gets
   * the flattened chain, and totalSize gets the byte size of one instance's field data.
   */
  private final class ObjectEntry {
    final IntList references = new IntList();
    final long parentId;
    private final IntList ownReferences;
    private boolean resolved;
    private int totalSize;

    public ObjectEntry(final int parentId, @NotNull IntList references) {
      this.parentId = parentId;
      this.ownReferences = references;
    }

    /**
     * resolved is set before recursing, so each entry is flattened once and a class met again in
     * its own chain stops the recursion. Parent types are appended before own types.
     */
    public void computeSize() {
      if (resolved) return;
      resolved = true;
      if (parentId != 0) {
        ObjectEntry parentEntry = objects.get(parentId);
        if (parentEntry == null) Assertions.fail();
        parentEntry.computeSize();
        references.addAll(parentEntry.references);
      }
      references.addAll(ownReferences);
      final int size = references.size();
      for (int i = 0; i < size; i++) totalSize += fieldSize(references.get(i));
    }

    private int fieldSize(final int typeId) {
      // Object fields take the output identifier width, 8 or 4 bytes; primitive fields use
      // TypeSignatures.
      if (typeId == HprofConstants.TYPE_OBJECT) return wideIds ? DEFAULT_ID_SIZE *2 : DEFAULT_ID_SIZE;
      return sizer.getTypeSize(snapshotFile, typeId);
    }
  }

  private void resolveObjects() {
    if (objectsResolved) return;
    objectsResolved = true;
    // Visits every stored entry. computeSize resolves parents first, so the visiting order does
    // not affect the result.
    objects.forEachValue(new AbstractVisitor() {
      protected void handle(@NotNull final ObjectEntry entry) {
        entry.computeSize();
      }

      @Override
      protected void visit(@NotNull final Object t) {
        handle((ObjectEntry)t);
      }
    });
  }

  /**
   * Reads and writes values at arbitrary offsets of the output through a sliding memory-mapped
   * window of at most 10 MiB.
   */
  static class MappedBufferWriter {
    static final int MAP_SIZE = 10*1024*1024;
    private final FileChannel channel;
    /**
     * The size is captured once, so windows never extend past the file size seen at construction.
     */
    private final long channelSize;
    MappedByteBuffer mapping;
    long mapOffset;
    long mapLength;

    public MappedBufferWriter(final FileChannel channel) throws IOException {
      this.channel = channel;
      this.mapOffset = 0;
      this.channelSize = channel.size();
    }

    public void seek(final long position) throws IOException {
      // Remaps when the position is outside the window or within its last 8 bytes, so a long
      // always fits. The new window starts at the position rounded down to a multiple of 8; for
      // example, 10485765 maps from 10485760.
      if (mapping == null || position < mapOffset || position > mapOffset + mapLength - 8) {
        this.mapOffset = position & ~7;
        this.mapLength = Math.min(MAP_SIZE, channelSize - mapOffset);
        mapping = channel.map(FileChannel.MapMode.READ_WRITE, mapOffset, mapLength);
        mapping.order(ByteOrder.BIG_ENDIAN);
      }
      // The window is at most MAP_SIZE long, so the offset within it fits in an int.
      mapping.position((int)(position - mapOffset));
    }

    public void writeInt(final int value) {
      mapping.putInt(value);
    }

    public int readInt() {
      return mapping.getInt();
    }

    public void writeLong(final long value) {
      mapping.putLong(value);
    }

    public long readLong() {
      return mapping.getLong();
    }
  }
}
