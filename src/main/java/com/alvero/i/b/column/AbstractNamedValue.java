/*
 * Resolves a display name for a heap object and uses it both as the shown text and as the sort
 * key. findName asks the snapshot for the thread that allocated the object and, when there is one,
 * returns that thread's name. Only when there is none does it fall back to readName, which each
 * subclass implements by reading its own string field. nameText and getText both pass that result
 * through StringUtils.nullToEmpty, and getSortKey sorts by the nameText string.
 */
package com.alvero.i.b.column;

import com.alvero.snapshot2.ProfiledThread;
import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractNamedValue extends BaseAttribute {
  public AbstractNamedValue(@NotNull ClassInfo classInfo) {
    super(classInfo);
  }

  @Nullable
  public final String findName(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      ProfiledThread thread = snapshot.getAllocatorThread(objectId);
      // A recorded allocator thread wins even when the object has its own name field, so readName
      // is not consulted at all in that case.
      return thread != null ? thread.getName() : this.readName(snapshot, objectId);
    }
  }

  @Nullable
  protected abstract String readName(@NotNull HeapSnapshot snapshot, int objectId);

  @NotNull
  public String nameText(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      String text = StringUtils.nullToEmpty(this.findName(snapshot, objectId));
      if(text == null) { throw new IllegalStateException("Method must not return null"); } else {
        return text;
      }
    }
  }

  @Override
  @NotNull
  public String getText(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      String text = StringUtils.nullToEmpty(this.findName(snapshot, objectId));
      if(text == null) { throw new IllegalStateException("Method must not return null"); } else {
        return text;
      }
    }
  }

  @Override
  @NotNull
  public Comparable getSortKey(@NotNull HeapSnapshot snapshot, int objectId) {
    if(snapshot == null) { throw new IllegalArgumentException("Parameter 1 must not be null"); } else {
      Comparable key = this.nameText(snapshot, objectId);
      if(key == null) { throw new IllegalStateException("Method must not return null"); } else {
        return key;
      }
    }
  }
}
