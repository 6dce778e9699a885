package com.alvero.heap.stats.flow;

import com.alvero.collections.primitive.IntList;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.collections.KeyValueIterator;
import com.alvero.heap.stats.collections.KeyedRecordList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lists the entries of a chained hash table: a "table" array of buckets, each a list of nodes
 * linked through "next" and holding "key" and "value".
 */
public class CollectionFlowAnalysis extends KeyedRecordList {

  private final int tableOffset;

  private final int sizeOffset;

  /**
   * Node field indexes, read from the class of the first node seen.
   */
  private int nextOffset = -1;

  private int keyOffset = -1;

  private int valueOffset = -1;

  private int nodeClassId;

  public CollectionFlowAnalysis(@NotNull final ClassInfo relatedMyClass) {
    tableOffset = relatedMyClass.indexOfInstanceField("table");
    sizeOffset = relatedMyClass.indexOfPrimitiveFieldAny("size", "count", "baseCount");
  }

  @Override
  public int sizeOf(@NotNull final HeapSnapshot snapshot, final int instanceId) {
    return sizeOffset < 0 ? -1 : (int) snapshot.readPrimitiveAt(instanceId, sizeOffset);
  }

  private int getTable(@NotNull final HeapSnapshot snapshot, final int instanceId) {
    return tableOffset < 0 || instanceId == 0 ? 0 : snapshot.referenceAt(instanceId, 1 + tableOffset);
  }

  /**
   * Resolves the node fields once, from the class of the given node.
   */
  private boolean resolveNode(@NotNull final HeapSnapshot snapshot, final int node) {
    final int classId = snapshot.getClassId(node);
    if (classId != nodeClassId) {
      final ClassInfo nodeClass = snapshot.getClassInfo(classId);
      nextOffset = nodeClass.indexOfInstanceField("next");
      keyOffset = nodeClass.indexOfInstanceField("key");
      valueOffset = nodeClass.indexOfInstanceFieldAny("value", "val");
      nodeClassId = classId;
    }
    return nextOffset >= 0 && keyOffset >= 0;
  }

  /**
   * The number of entries in each bucket of the table, empty buckets included; null without a
   * table.
   */
  @Nullable
  public IntList getEntryCounts(@NotNull final HeapSnapshot snapshot, final int instanceId) {
    final int table = getTable(snapshot, instanceId);
    if (table == 0) {
      return null;
    }
    final int length = snapshot.getArrayLength(table, 0);
    final IntList counts = new IntList(length);
    for (int bucket = 0; bucket < length; bucket++) {
      int count = 0;
      for (int node = snapshot.referenceAt(table, 1 + bucket); node != 0 && resolveNode(snapshot, node); node = snapshot.referenceAt(node, 1 + nextOffset)) {
        count++;
      }
      counts.add(count);
    }
    return counts;
  }

  @NotNull
  @Override
  public KeyValueIterator entries(@NotNull final HeapSnapshot snapshot, final int instanceId) {
    final int table = getTable(snapshot, instanceId);
    if (table == 0) {
      return emptyEntries;
    }
    final int length = snapshot.getArrayLength(table, 0);
    return new KeyValueIterator() {
      int bucket = -1;
      int node;

      @Override
      public boolean moveNext() {
        if (node != 0) {
          node = snapshot.referenceAt(node, 1 + nextOffset);
        }
        while (node == 0 && ++bucket < length) {
          node = snapshot.referenceAt(table, 1 + bucket);
        }
        // A node whose class has no key or next field ends the walk.
        if (node != 0 && !resolveNode(snapshot, node)) {
          node = 0;
          bucket = length;
        }
        return node != 0;
      }

      @Override
      public int currentId() {
        return node;
      }

      @Override
      public int getKey() {
        return snapshot.referenceAt(node, 1 + keyOffset);
      }

      @Override
      public int getValue() {
        return valueOffset < 0 ? 0 : snapshot.referenceAt(node, 1 + valueOffset);
      }
    };
  }
}
