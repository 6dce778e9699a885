package com.alvero.heap.convert;

import com.alvero.collections.primitive.GroupedMap;
import com.alvero.heap.stats.ClassInfo;

import org.jetbrains.annotations.NotNull;

/**
 * Receives the per-object data of a heap dump. Writes are collected in chunks, one per kind of
 * data, and handed to the set methods when a chunk fills up or is flushed; a reader flushes the
 * chunk of a kind before it reads that kind. Each chunk is also the lock of its kind.
 */
public abstract class ChunkSink {
  private static final int CHUNK_SIZE = 4096;

  /**
   * Object ids run from 1 to objectCount - 1.
   */
  public final int objectCount;
  /**
   * Placeholder classes created for instances of unknown classes, by class oid.
   */
  @NotNull
  public final GroupedMap<HprofLoader.LoadedClass> classesByOid = new GroupedMap<>();

  protected final Chunk markLock = new Chunk() {
    @Override
    void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count) {
      markIndices(indices, count);
    }
  };
  protected final Chunk arrayLengthLock = new Chunk() {
    @Override
    void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count) {
      setArrayLengths(indices, ints, count);
    }
  };
  protected final Chunk generationLock = new Chunk() {
    @Override
    void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count) {
      setGenerations(indices, ints, count);
    }
  };
  protected final Chunk crcLock = new Chunk() {
    @Override
    void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count) {
      setCrc32(indices, ints, count);
    }
  };
  protected final Chunk oidLock = new Chunk() {
    @Override
    void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count) {
      setOids(indices, longs, count);
    }
  };
  protected final Chunk primitiveLock = new Chunk() {
    @Override
    void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count) {
      setPrimitiveDataPositions(indices, longs, count);
    }
  };
  /**
   * Entries are (object, referenced object, slot); a negative referenced object only makes room
   * for the slot.
   */
  protected final Chunk refLock = new Chunk() {
    @Override
    void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count) {
      setRefs(indices, ints, ints2, count);
    }
  };
  protected final Chunk shallowSizeLock = new Chunk() {
    @Override
    void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count) {
      setShallowSizes(indices, longs, count);
    }
  };
  protected final Chunk allocatorLock = new Chunk() {
    @Override
    void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count) {
      setAllocators(indices, ints, ints2, longs, count);
    }
  };

  protected ChunkSink(int objectCount) {
    this.objectCount = objectCount;
  }

  public abstract void markIndices(int[] indices, int indexCount);

  public abstract void setArrayLengths(int[] indices, int[] entries, int count);

  public abstract void setGenerations(int[] indices, int[] entries, int count);

  public abstract void setCrc32(int[] indices, int[] entries, int count);

  public abstract void setOids(int[] indices, long[] entries, int count);

  public abstract void setPrimitiveDataPositions(int[] indices, long[] entries, int count);

  public abstract void setRefs(int[] indices, int[] entries, int[] entries2, int count);

  public abstract void setShallowSizes(int[] indices, long[] entries, int count);

  public abstract void setAllocators(int[] indices, int[] entries, int[] entries2, long[] entries3, int count);

  public abstract void setClassId(int index, int classId);

  public abstract ClassInfo getClassInfo(int classId);

  public abstract boolean isClassObject(int index);

  /**
   * Whether markUniform was called for the object.
   */
  public abstract boolean isMarked(int index);

  public int getObjectCount() {
    return objectCount;
  }

  /**
   * An object of the class with refCount reference fields; slot 0 holds the class, the fields take
   * slots 1 to refCount.
   */
  public void setInstance(int index, int classId, int generation, long size, int refCount) {
    setRef(index, classId, 0);
    setRefCount(index, refCount + 1);
    setClassId(index, classId);
    setGeneration(index, generation);
    setObjectSize(index, size);
  }

  /**
   * A primitive array.
   */
  public void addRecord(int index, int classId, int generation, long size, int length) {
    setInstance(index, classId, generation, size, 0);
    arrayLengthLock.add(index, length, 0, 0);
  }

  /**
   * An object array; its elements take slots 1 to length.
   */
  public void addObjectArray(int index, int classId, int generation, long size, int length) {
    setInstance(index, classId, generation, size, length);
    arrayLengthLock.add(index, length, 0, 0);
  }

  public void setRef(int index, int target, int slot) {
    refLock.add(index, target, slot, 0);
  }

  /**
   * Makes room for at least count reference slots.
   */
  public void setRefCount(int index, int count) {
    if (count > 0) {
      refLock.add(index, -1, count - 1, 0);
    }
  }

  public void addRef(int index, int target, int slot) {
    setRef(index, target, slot);
  }

  /**
   * refCount references to consecutive objects from refValue on, in slots from refIndex on.
   */
  public void addReferences(int index, int refIndex, int refCount, long refValue) {
    for (int i = 0; i < refCount; i++) {
      setRef(index, (int) refValue + i, refIndex + i);
    }
  }

  public void setGeneration(int index, int generation) {
    if (generation != 0) {
      generationLock.add(index, generation, 0, 0);
    }
  }

  /**
   * A size of 0 or less leaves the size unknown; it is estimated once all objects are read.
   */
  public void setObjectSize(int index, long size) {
    if (size > 0) {
      shallowSizeLock.add(index, 0, 0, size);
    }
  }

  /**
   * The file position of the object's primitive data, or the negated value of its only primitive
   * field.
   */
  public void setSize(int index, long dataPosition) {
    primitiveLock.add(index, 0, 0, dataPosition);
  }

  /**
   * The object's address in the dump; a 32-bit address is taken as unsigned.
   */
  public void setAddress(int index, boolean is64Bit, long address) {
    oidLock.add(index, 0, 0, is64Bit ? address : address & 0xFFFFFFFFL);
  }

  public void setDigest(int index, int crc32) {
    crcLock.add(index, crc32, 0, 0);
  }

  public void markUniform(int index) {
    markLock.add(index, 0, 0, 0);
  }

  public void flush() {
    markLock.flush();
    arrayLengthLock.flush();
    generationLock.flush();
    crcLock.flush();
    oidLock.flush();
    primitiveLock.flush();
    refLock.flush();
    shallowSizeLock.flush();
    allocatorLock.flush();
  }

  /**
   * Pending writes of one kind.
   */
  protected abstract static class Chunk {
    private final int[] indices = new int[CHUNK_SIZE];
    private final int[] ints = new int[CHUNK_SIZE];
    private final int[] ints2 = new int[CHUNK_SIZE];
    private final long[] longs = new long[CHUNK_SIZE];
    private int count;

    abstract void write(int[] indices, int[] ints, int[] ints2, long[] longs, int count);

    synchronized void add(int index, int value, int value2, long longValue) {
      indices[count] = index;
      ints[count] = value;
      ints2[count] = value2;
      longs[count] = longValue;
      if (++count == CHUNK_SIZE) {
        flush();
      }
    }

    public synchronized void flush() {
      if (count > 0) {
        write(indices, ints, ints2, longs, count);
        count = 0;
      }
    }
  }
}
