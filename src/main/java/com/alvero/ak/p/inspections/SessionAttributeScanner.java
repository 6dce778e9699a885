/*
 * Finds session objects of known servlet container classes in a heap snapshot, and for each
 * attribute name collects the objects reachable from that attribute that the serialization
 * analysis reports. All work runs in the constructor. It maps the known session classes and their
 * subclasses to the field holding the attribute map, then walks the given session set, marks each
 * matching object into the scope node, and groups attribute entries by key. A second pass runs a
 * reachability search for each key and keeps only groups with results, which getResults returns.
 * Any early return leaves the empty result array in place.
 */
package com.alvero.ak.p.inspections;

import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.SerializationAnalyzer;
import com.alvero.i.b.a.FlowAnalysis;
import com.alvero.heap.stats.collections.KeyedRecordList;
import com.alvero.heap.stats.collections.KeyValueIterator;
import com.alvero.heap.convert.SnapshotUtils;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

final class SessionAttributeScanner implements ResultProvider {
  /**
   * Left unchanged on every early return in the constructor.
   */
  private HeapInspection.InspectionResult[] results = HeapInspection.InspectionResult.EMPTY3;

  public SessionAttributeScanner(@NotNull ObjectNode session, @NotNull ObjectNode scope) {
    if (session == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (scope == null) throw new IllegalArgumentException("Parameter 2 must not be null");

    HeapSnapshot snapshot = session.getMemPart();
    SnapshotDatabase database = snapshot.getDatabase();
    // These formats are rejected up front, which matches the inspection's unavailable message.
    if (database.isHprofVanilla() || database.isPhd()) return;

    // Keys are class signatures as returned by getSignature; values name the instance field that
    // holds the attribute map in that class.
    Map<String, String> knownSessionNameToAttributeField = new HashMap<String, String>();
    knownSessionNameToAttributeField.put("org.apache.catalina.session.StandardSession", "attributes");
    knownSessionNameToAttributeField.put("io.undertow.server.session.InMemorySessionManager$SessionImpl", "attributes");
    knownSessionNameToAttributeField.put("com.ibm.ws.session.store.memory.MemorySession", "_attributes");
    knownSessionNameToAttributeField.put("weblogic.servlet.internal.session.SessionData", "attributes");
    knownSessionNameToAttributeField.put("org.eclipse.jetty.server.session.MemSession", "_attributes");
    knownSessionNameToAttributeField.put("org.mortbay.jetty.servlet.AbstractSessionManager$Session", "_values");
    knownSessionNameToAttributeField.put("com.caucho.server.session.SessionImpl", "_values");

    int[] classIds = snapshot.getClassIds();
    // Sized for every class because subclasses are added below.
    IntKeyedMap<String> dataRootIdToImplName = new IntKeyedMap<String>(classIds.length);
    for (int classId : classIds) {
      String name = snapshot.getClassInfo(classId).getSignature();
      if (knownSessionNameToAttributeField.containsKey(name)) dataRootIdToImplName.put(classId, name);
    }

    // No known session class exists in this snapshot, so no object can match.
    if (dataRootIdToImplName.isEmpty()) return;

    // propagate to subclasses until nothing changes
    for (boolean progress = false; !progress; ) {
      progress = true;
      for (int classId : classIds) {
        if (dataRootIdToImplName.get(classId) != null) continue;
        int superClassId = snapshot.getClassInfo(classId).getSuperIndex();
        String implName = dataRootIdToImplName.get(superClassId);
        if (implName != null) {
          dataRootIdToImplName.put(classId, implName);
          progress = false;
        }
      }
    }

    IntKeyedMap<SessionFieldLocator> dataRootIdToFieldOffset = new IntKeyedMap<SessionFieldLocator>();
    for (int classId : classIds) {
      String implName = dataRootIdToImplName.get(classId);
      if (implName == null) continue;
      String fieldName = knownSessionNameToAttributeField.get(implName);
      // Looked up on each class, subclasses included; a class for which this returns -1 gets no
      // locator and is skipped below.
      int fieldIndex = snapshot.getClassInfo(classId).indexOfInstanceField(fieldName);
      if (fieldIndex != -1) dataRootIdToFieldOffset.put(classId, new SessionFieldLocator(fieldIndex));
    }

    if (dataRootIdToFieldOffset.isEmpty()) return;

    Map<String, IntList> groups = new HashMap<String, IntList>();
    ObjectNode root = snapshot.getObjectsSet();
    ProgressMonitor monitor = ProgressMonitor.getInstance();
    // The first phase reports progress from 0 to 20; the per-attribute pass below covers 20 to 99.
    monitor.setRange(0, 20);
    try {
      ProgressMonitor.NodeIterator cursor = monitor.iterate(session);
      while (cursor.hasNext()) {
        int index = cursor.next();
        SessionFieldLocator locator = dataRootIdToFieldOffset.get(snapshot.getClassId(index));
        if (locator == null) continue;

        // This marking is what fills the inspection's shared scope and label set; only objects
        // whose class has a locator are marked.
        scope.mark(index);

        KeyValueIterator iterator = locator.iterateReferences(snapshot, index);
        while (iterator.moveNext()) {
          int name = iterator.getKey();
          int value = iterator.getValue();
          int viaIndex = iterator.currentId();
          // Zero stands for no reference, so entries missing a key, value or via id are skipped.
          if (name == 0 || value == 0 || viaIndex == 0) continue;
          String key = snapshot.readString(name, true);
          // Keys that readString cannot turn into a string are dropped.
          if (key == null) continue;
          // Entries with the same attribute name from every session share one list, so a group
          // spans all sessions.
          IntList elements = CollectionUtils.getOrCreateValue(groups, key, 2);
          // The via id from currentId is stored rather than the value, and it becomes a start
          // point for the reachability search below.
          elements.add(viaIndex);
        }
      }
    } finally {
      monitor.finish();
    }

    SerializationAnalyzer analyzer = snapshot.getSerializationAnalyzer();

    ProgressMonitor.Counter steps = monitor.startSteps(20, 99, groups.size());
    try {
      ArrayList<NonSerializableSessionInspection.NonSerializableGroup> nonSerializableGroups = new ArrayList<NonSerializableSessionInspection.NonSerializableGroup>();
      ReferenceChainFinder.ReferenceFilter nameFilter = new ReferenceChainFinder.ReferenceFilter(snapshot);
      int emptyArrayList = SnapshotUtils.findHashSetPresent(snapshot);
      for (Map.Entry<String, IntList> entry : groups.entrySet()) {
        // Searches from all start points of one attribute name at once, with root as the object
        // set and the same nameFilter that the group keeps.
        int[] nonSerializable = ReferenceChainFinder.findReachable(entry.getValue().toArray(), analyzer, root, snapshot, nameFilter, false, emptyArrayList);
        // An attribute with nothing found produces no row.
        if (nonSerializable.length != 0) {
          nonSerializableGroups.add(new NonSerializableSessionInspection.NonSerializableGroup(entry.getKey(), nonSerializable, nameFilter));
        }
        // One step per attribute name, which matches the count given to startSteps.
        steps.step();
      }
      this.results = HeapInspection.InspectionResult.toArray(nonSerializableGroups);
    } finally {
      monitor.finish();
    }
  }

  @Override
  public HeapInspection.InspectionResult[] getResults() {
    return results;
  }

  private static class SessionFieldLocator {
    final int offset;

    SessionFieldLocator(int offset) {
      this.offset = offset;
    }

    int readFieldValue(@NotNull HeapSnapshot snapshot, int index) {
      if (snapshot == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      // A negative offset yields 0, meaning no object; otherwise the reference slot read is one
      // past the offset.
      return offset >= 0 ? snapshot.referenceAt(index, 1 + offset) : 0;
    }

    /**
     * Never returns null: falls back to EMPTY_REFERENCES when the field holds no object or its
     * class's flow analysis is not a KeyedRecordList.
     */
    @NotNull KeyValueIterator iterateReferences(@NotNull HeapSnapshot snapshot, int index) {
      if (snapshot == null) throw new IllegalArgumentException("Parameter 1 must not be null");

      KeyValueIterator iterator;

      int value = readFieldValue(snapshot, index);
      if (value != 0) {
        FlowAnalysis fa = snapshot.getClassInfoOf(value).getFlowAnalysis();
        if (fa instanceof KeyedRecordList) {
          iterator = ((KeyedRecordList)fa).entries(snapshot, value);
          if (iterator == null) {
            String message = "Method must not return null";
            throw new IllegalStateException(message);
          }
          return iterator;
        }
      }

      iterator = FlowAnalysis.emptyEntries;
      if (iterator == null) {
        String message = "Method must not return null";
        throw new IllegalStateException(message);
      }

      return iterator;
    }
  }
}
