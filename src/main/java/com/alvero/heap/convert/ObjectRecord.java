/*
 * Holds the decoded header of one object record and hands its reference range on to a ChunkSink.
 * readHeader reads a flag byte and then, in fixed order, the size, an optional extra int, an
 * optional class id and an optional reference triple. Every part that is absent is reset to 0, so
 * one instance can be reused across records without carrying values over. A record built as
 * read-only ignores both reading and emitting and keeps its fields as they were.
 */
package com.alvero.heap.convert;

import com.alvero.snapshot2.ByteUtils;
import com.alvero.util.Assertions;
import com.alvero.util.Logger2.Log;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/** Header of an object record read from a dump. */
final class ObjectRecord {

  long objectSize;

  int extra;
  int refCount;
  int refIndex;
  long refValue;
  int classId;

  long nextOffset;
  long lastId;
  int flags;

  final int[] tagCounts = new int[256];
  final int[] tagSums = new int[256];

  long totalBytes;

  boolean hasExtra;
  long maxSize;

  final boolean readOnly;

  ObjectRecord(boolean readOnly) {
    this.readOnly = readOnly;
  }

  /**
   * Delegates to readHeader with extBit false.
   */
  void read(@NotNull DataFileReader reader, boolean readExtra) throws IOException {
    readHeader(reader, readExtra, false);
  }

  /**
   * Reads the object header; the leading flag byte tells which fields follow.
   */
  void readHeader(@NotNull DataFileReader reader, boolean readExtra, boolean extBit)
    throws IOException {

    // A read-only record consumes no bytes, so the reader's position and this record's fields stay
    // unchanged.
    if (readOnly) {
      return;
    }

    final int flags = reader.readUnsignedByte(); // bits: 8 = long size, 4 = extra, 1 = class id, 2 = references

    if ((flags & 8) != 0) {
      objectSize = reader.readLong();
    }
    else {
      final int size = reader.readInt();
      if (size < 0) {
        // a negative int size is taken as unsigned
        final long longSize = ByteUtils.composeLong(size, 0);
        Log.warn("negative size " + size + " replaced with unsigned " + longSize);
        objectSize = longSize;
      }
      else {
        objectSize = size;
      }
    }

    // The extra flag bit must agree with readExtra; a mismatch in either direction is reported
    // through Assertions.assertionFailed.
    if ((flags & 4) != 0) {
      if (!readExtra) {
        Assertions.assertionFailed();
      }
      this.extra = reader.readInt();
    }
    else {
      if (readExtra) {
        Assertions.assertionFailed();
      }
      this.extra = 0;
    }

    if ((flags & 1) != 0) {
      this.classId = reader.readInt();
    }
    else {
      this.classId = 0;
    }

    if ((flags & 2) != 0) {
      this.refCount = reader.readInt();
      this.refIndex = reader.readInt();
      this.refValue = reader.readLong();
    }
    else {
      // Resetting to 0 here keeps reference data from a previous record from being emitted again.
      this.refCount = 0;
      this.refIndex = 0;
      this.refValue = 0;
    }
  }

  public void emitRefs(@NotNull ChunkSink sink, int objectIndex) {
    if (readOnly) {
      return;
    }

    // With refCount 0 nothing reaches the sink, whatever refIndex and refValue hold.
    if (refCount == 0) {
      return;
    }

    sink.addReferences(objectIndex, refIndex, refCount, refValue);
  }
}
