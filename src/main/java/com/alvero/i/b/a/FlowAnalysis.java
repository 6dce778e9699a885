/*
 * Defines a reader for one collection class. sizeOf gives the element count or -1, and records
 * walks the elements as object ids. analyze builds the subclass that fits a class name, trying the
 * class's own name first and then the names in the set. It returns null for classes it does not
 * know. The shared empty walks stand in wherever there is nothing to list.
 */
package com.alvero.i.b.a;

import com.alvero.heap.stats.BaseAttribute;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.ClassNameSet;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.collections.ArrayRecordList;
import com.alvero.heap.stats.collections.FieldReferenceList;
import com.alvero.heap.stats.collections.IntMarkSet;
import com.alvero.heap.stats.collections.KeyValueEntryList;
import com.alvero.heap.stats.collections.KeyValueIterator;
import com.alvero.heap.stats.collections.LinkedListRecordList;
import com.alvero.heap.stats.collections.OpenHashSetRecordList;
import com.alvero.heap.stats.collections.PackedLong;
import com.alvero.heap.stats.collections.Record;
import com.alvero.heap.stats.collections.SubListRecordList;
import com.alvero.heap.stats.collections.TreeMapRecordList;
import com.alvero.heap.stats.flow.CollectionFlowAnalysis;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How the elements of a collection class are laid out in the heap: its size and its records.
 */
public abstract class FlowAnalysis {
  /**
   * A stateless walk that never advances and whose getters all give 0. Because it is both a
   * KeyValueIterator and an IntMarkSet, one instance also serves as emptyRecords.
   */
  public static final KeyValueIterator emptyEntries = new KeyValueIterator() {
    @Override
    public boolean moveNext() {
      return false;
    }

    @Override
    public int currentId() {
      return 0;
    }

    @Override
    public int getKey() {
      return 0;
    }

    @Override
    public int getValue() {
      return 0;
    }
  };

  /**
   * No records: the empty entries, walked as records.
   */
  public static final IntMarkSet emptyRecords = emptyEntries;

  /**
   * The element count, or -1 if unknown.
   */
  public abstract int sizeOf(@NotNull HeapSnapshot snapshot, int instanceId);

  /**
   * ArrayRecordList returns emptyRecords when it finds no backing array, rather than null.
   */
  @NotNull
  public abstract IntMarkSet records(@NotNull HeapSnapshot snapshot, int instanceId);

  /**
   * The object a static field of the class holds, or -1 if the class has no such field.
   */
  protected static int findConstant(@NotNull HeapSnapshot snapshot, @NotNull String name, int classId) {
    ClassInfo classInfo = snapshot.getClassInfo(classId);
    // The class id is used as an object id, so static values are read as references of the class
    // object itself.
    int index = classInfo.indexOfStaticField(name);
    // static field slots of the class object start at reference index 5
    return index < 0 ? -1 : snapshot.referenceAt(classId, 5 + index);
  }

  /**
   * The analysis for a known collection class, looked up by the class and its superclasses; null
   * for any other class.
   */
  @Nullable
  public static FlowAnalysis analyze(@NotNull ClassNameSet names, @NotNull ClassInfo classInfo) {
    // The first non-null forClass result wins. For example, a class extending java.util.HashMap
    // whose own name is not listed gets a CollectionFlowAnalysis through the HashMap name in the
    // set.
    return BaseAttribute.byClassNames(names, classInfo, FlowAnalysis::forClass);
  }

  @Nullable
  private static FlowAnalysis forClass(@NotNull String name, @NotNull ClassInfo classInfo) {
    // Each case matches one exact name. Where a class appears under an old and a new package name,
    // both names map to the same reader.
    switch (name) {
      case "java.util.ArrayList":
      case "java.util.Vector":
      case "java.util.concurrent.CopyOnWriteArrayList":
        return new ArrayRecordList(classInfo);
      case "java.util.ArrayList$SubList":
      case "java.util.AbstractList$SubList":
      case "java.util.SubList":
        return new SubListRecordList(classInfo);
      case "java.util.LinkedList":
        return new LinkedListRecordList(classInfo);
      case "java.util.HashMap":
      case "java.util.Hashtable":
      case "java.util.concurrent.ConcurrentHashMap":
        // These three share one chained-table walk, which reads a "table" field and a "size",
        // "count" or "baseCount" field.
        return new CollectionFlowAnalysis(classInfo);
      case "java.util.TreeMap":
        return new TreeMapRecordList(classInfo);
      // Each of these is read through the one named field passed to FieldReferenceList.
      case "java.util.TreeSet":
        return new FieldReferenceList(classInfo, "m");
      case "java.util.HashSet":
      case "java.util.Properties":
        return new FieldReferenceList(classInfo, "map");
      case "java.util.Collections$UnmodifiableCollection":
      case "java.util.Collections$SynchronizedCollection":
        return new FieldReferenceList(classInfo, "c");
      case "java.util.Collections$UnmodifiableMap":
      case "java.util.Collections$SynchronizedMap":
        return new FieldReferenceList(classInfo, "m");
      // Single map entries get their own reader, KeyValueEntryList.
      case "java.util.HashMap$Node":
      case "java.util.HashMap$Entry":
      case "java.util.Hashtable$Entry":
      case "java.util.TreeMap$Entry":
      case "java.util.AbstractMap$SimpleEntry":
      case "java.util.AbstractMap$SimpleImmutableEntry":
      case "java.util.concurrent.ConcurrentHashMap$Node":
        return new KeyValueEntryList(classInfo);
      case "gnu.trove.THashSet":
      case "gnu.trove.set.hash.THashSet":
        return new OpenHashSetRecordList(classInfo);
      case "gnu.trove.THashMap":
      case "gnu.trove.map.hash.THashMap":
        return new Record(classInfo);
      case "gnu.trove.TIntArrayList":
      case "gnu.trove.TLongArrayList":
      case "gnu.trove.list.array.TIntArrayList":
      case "gnu.trove.list.array.TLongArrayList":
        return new PackedLong(classInfo);
      // Returning null lets byClassNames go on to the next name in the set.
      default:
        return null;
    }
  }
}
