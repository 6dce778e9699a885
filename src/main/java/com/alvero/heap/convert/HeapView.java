/*
 * Presents HeapSnapshot and NativeHeapSnapshot through one abstract interface, so callers can read
 * classes, object counts, class ids, references and sizes, and write references, without knowing
 * which snapshot kind they hold. wrapSource and wrapTarget each return an anonymous subclass that
 * keeps no state of its own and forwards every call straight to the matching method of the wrapped
 * snapshot, so the view always reflects that snapshot's current contents.
 */
package com.alvero.heap.convert;

import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NativeHeapSnapshot;

import org.jetbrains.annotations.NotNull;

/** Common view over either kind of heap snapshot. */
public abstract class HeapView {
  public abstract ClassInfo classAt(int classId);
  public abstract int objectCount();

  public abstract int classIdOf(int objectId);

  /**
   * Both wrappers pass toObject, fromObject and refIndex through unchanged and in this same order.
   */
  public abstract void setReference(int toObject, int fromObject, int refIndex);
  public abstract int referenceAt(int objectId, int refIndex);

  /**
   * Both wrappers answer with the wrapped snapshot's getRefCount for the object.
   */
  public abstract int sizeOf(int objectId);
  /**
   * Both wrappers return the wrapped snapshot's handle value, from getNativeHandle or
   * getStorageHandle.
   */
  public abstract long maxId();

  public static HeapView wrapSource(@NotNull final HeapSnapshot source) {
    return new HeapView() {
      @Override
      public ClassInfo classAt(int classId) {
        return source.getClassInfo(classId);
      }

      @Override
      public int objectCount() {
        return source.getObjectCount();
      }

      @Override
      public int classIdOf(int objectId) {
        return source.getClassId(objectId);
      }

      @Override
      public void setReference(int toObject, int fromObject, int refIndex) {
        source.setReference(toObject, fromObject, refIndex);
      }

      @Override
      public long maxId() {
        return source.getNativeHandle();
      }

      @Override
      public int referenceAt(int objectId, int refIndex) {
        return source.referenceAt(objectId, refIndex);
      }

      @Override
      public int sizeOf(int objectId) {
        return source.getRefCount(objectId);
      }
    };
  }

  public static HeapView wrapTarget(@NotNull final NativeHeapSnapshot target) {
    return new HeapView() {
      @Override
      public ClassInfo classAt(int classId) {
        return target.getClassInfo(classId);
      }

      @Override
      public int objectCount() {
        return target.getObjectCount();
      }

      @Override
      public int classIdOf(int objectId) {
        return target.getClassIdOf(objectId);
      }

      @Override
      public void setReference(int toObject, int fromObject, int refIndex) {
        target.setRef(toObject, fromObject, refIndex);
      }

      @Override
      public long maxId() {
        return target.getStorageHandle();
      }

      @Override
      public int referenceAt(int objectId, int refIndex) {
        return target.getRef(objectId, refIndex);
      }

      @Override
      public int sizeOf(int objectId) {
        return target.getRefCount(objectId);
      }
    };
  }
}
