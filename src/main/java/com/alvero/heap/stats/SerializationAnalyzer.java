/*
 * Answers serialization questions about classes in a heap snapshot. The constructor takes the set
 * of classes that DominatorMarks.collectDominatedBy returns for java.io.Serializable. It then
 * registers known JDK classes: each one found is marked serializable, placed in the excluded set
 * and given field rules naming its fields. isSerializableNotExcluded combines the two sets.
 * isSerializationField matches a field's name against the rules of each rule class for which
 * isDominatedBy holds.
 */
package com.alvero.heap.stats;

import com.alvero.collections.primitive.IntSet;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class SerializationAnalyzer {
  @NotNull
  private final HeapSnapshot graph;

  @NotNull
  private final ObjectNode serializableClasses;

  @NotNull
  private final IntSet excludedClasses = new IntSet();

  /**
   * One rule per class and field name; a class may have several rules, and any one matching name
   * is enough.
   */
  private final ArrayList<FieldRule> fieldRules = new ArrayList<>();

  public SerializationAnalyzer(@NotNull HeapSnapshot graph) {
    if (graph == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.graph = graph;

    int serializableId = this.graph.classIdOrThrow("java.io.Serializable");
    serializableClasses = DominatorMarks.collectDominatedBy(this.graph, serializableId);

    registerKnownJdkClasses();
  }

  private void registerKnownJdkClasses() {
    HeapSnapshot heap = graph;
    registerClassFields("java.util.ArrayList", "elementData", "array");
    registerClassFields("java.util.HashMap", "table", "elementData");
    registerClassFields("java.util.HashMap$TreeNode");
    registerClassFields("java.util.HashSet", "map", "backingMap");
    registerClassFields("java.util.Hashtable", "table", "elementData");
    registerClassFields("java.util.LinkedHashMap$Entry");
    registerClassFields("java.util.LinkedList", "header", "first", "voidLink");
    registerClassFields("java.util.TreeMap", "root");
    registerClassFields("java.util.TreeMap$Entry");
    registerClassFields("java.util.concurrent.ConcurrentHashMap", "segments", "table", "nextTable");
    registerClassFields("java.util.concurrent.ConcurrentHashMap$HashEntry");
    registerClassFields("java.util.concurrent.ConcurrentHashMap$Node");
    registerClassFields("java.util.concurrent.ConcurrentHashMap$Segment", "table");

    // These entry classes come from helper lookups rather than from names and go straight to
    // registration; isSerializationField ignores any rule whose class ID is 0.
    registerClassFieldsById(heap.findHashMapEntryClass(), "key", "value");
    registerClassFieldsById(heap.findHashtableEntryClass(), "key", "value");
    registerClassFieldsById(heap.findLinkedListEntryClass(), "next");

    registerClassFields("java.util.concurrent.atomic.AtomicReference");
    registerClassFields("java.util.concurrent.atomic.AtomicReferenceArray");

    registerClassFields("java.beans.PropertyChangeSupport");

    registerClassFields("java.util.concurrent.ThreadPoolExecutor$Worker");

    // Classes matching these signatures are only excluded, not marked serializable, unlike the
    // registered classes above.
    for (int classId : heap.getClassIds()) {
      String sig = heap.getClassInfo(classId).getSignature();
      if (sig.endsWith("_jsp") || sig.startsWith("com.sun.proxy.$Proxy")) {
        excludedClasses.add(classId);
      }
    }
  }

  private void registerClassFields(String className, @NotNull String... fieldNames) {
    if (fieldNames == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    int classId = graph.findClassId(className);
    // Classes absent from the snapshot, for which findClassId gives a non-positive ID, get no mark
    // and no rules.
    if (classId > 0) {
      registerClassFieldsById(classId, fieldNames);
    }
  }

  private void registerClassFieldsById(int classId, @NotNull String... fieldNames) {
    if (fieldNames == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    serializableClasses.mark(classId);
    excludedClasses.add(classId);

    for (String fieldName : fieldNames) {
      fieldRules.add(new FieldRule(classId, fieldName));
    }
  }

  public boolean isSerializable(int classId) {
    return serializableClasses.isSetSafe(classId);
  }

  public boolean isSerializableNotExcluded(int classId) {
    return isSerializable(classId) && !excludedClasses.contains(classId);
  }

  @NotNull
  public ObjectNode getSerializableClasses() {
    ObjectNode result = serializableClasses;
    if (result == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return result;
  }

  public boolean isSerializationField(int classId, int fieldIndex) {
    ClassInfo classInfo = graph.getClassInfo(classId);
    for (FieldRule rule : fieldRules) {
      int ruleClassId = rule.classId;
      // A rule applies to its own class and to any class that isDominatedBy links to it; for
      // example, a rule for HashMap and table also matches such a class when its field at
      // fieldIndex is named table.
      if (ruleClassId == 0 || !DominatorMarks.isDominatedBy(graph, classId, ruleClassId)) {
        continue;
      }
      String fieldName = rule.myFieldName;
      String aFieldName = classInfo.getInstanceFieldName(fieldIndex);
      if (fieldName.equals(aFieldName)) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public ObjectNode getExternalizableClasses() {
    int classId = graph.findClassId("java.io.Externalizable");
    // When java.io.Externalizable is absent, the marker from acquireMarker is returned; otherwise
    // the collectDominatedBy result is computed again on every call.
    if (classId == 0) {
      ObjectNode result = graph.acquireMarker();
      if (result != null) {
        return result;
      }
    } else {
      ObjectNode result = DominatorMarks.collectDominatedBy(graph, classId);
      if (result != null) {
        return result;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  private static final class FieldRule {
    public final int classId;
    public final String myFieldName;

    public FieldRule(int classId, String fieldName) {
      this.classId = classId;
      this.myFieldName = fieldName;
    }
  }
}
