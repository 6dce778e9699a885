/*
 * Identifies one referrer entry by node id, root type, thread, depth and field name index. It has
 * value equality so that it can serve as a hash key.
 */
package com.alvero.heap.stats;

import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Assertions;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReferrerKey {
  public final int nodeId;
  public final RootType rootType;
  public final ProfiledThread fieldRef;
  public final int depth;
  private final int fieldNameIndex;

  /**
   * A node index of 0 and a negative depth are rejected. fieldRef may be null; equals and hashCode
   * both handle null.
   */
  public ReferrerKey(int referrerNodeIndexCounted, @NotNull RootType rootType, ProfiledThread fieldRef,
      int depth, int fieldNameIndex) {
    if (referrerNodeIndexCounted == 0) {
      Assertions.fail();
    }
    if (depth < 0) {
      Assertions.fail();
    }
    this.nodeId = referrerNodeIndexCounted;
    this.rootType = rootType;
    this.fieldRef = fieldRef;
    this.depth = depth;
    this.fieldNameIndex = fieldNameIndex;
  }

  /**
   * All five fields have to match. Root types are compared through RootType.equals, which looks
   * only at their bits.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (!(obj instanceof ReferrerKey)) {
      return false;
    }

    final ReferrerKey other = (ReferrerKey) obj;

    if (depth != other.depth) {
      return false;
    }

    if (nodeId != other.nodeId) {
      return false;
    }

    if (fieldNameIndex != other.fieldNameIndex) {
      return false;
    }

    if (!Objects.equals(fieldRef, other.fieldRef)) {
      return false;
    }

    if (!rootType.equals(other.rootType)) {
      return false;
    }

    return true;
  }

  /**
   * The field name is looked up in the given database's string table by the stored index.
   */
  @Nullable
  public String fieldName(@NotNull SnapshotDatabase db) {
    return db.getString(fieldNameIndex);
  }

  /**
   * Take nodeId 1, JNI_GLOBAL (hash 2), a null thread, depth 0 and field index 3. That gives
   * 29·1+2=31, then 29·31+0=899, then 29·899+0=26071, then 29·26071+3=756062.
   */
  @Override
  public int hashCode() {
    int result = 29 * nodeId + rootType.hashCode();
    result = 29 * result + (fieldRef != null ? fieldRef.hashCode() : 0);
    result = 29 * result + depth;
    result = 29 * result + fieldNameIndex;
    return result;
  }
}
