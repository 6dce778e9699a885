/*
 * Loads a snapshot file's JSON into a NativeHeapSnapshot and wraps it in a HeapSnapshot, exposed
 * through getMemPart. A first pass gives each node a signature: leaf nodes share one signature per
 * type and edge-name list, and other nodes get a fresh mock each. Builtin nodes are then added,
 * and every registered id becomes a class root. A second pass gives each node one id in index
 * order and stores its size and edges. A third pass names each node's class, from its prototype
 * chain's constructor where one is found. All ids come from one ChunkStats allocator, so the order
 * of allocate calls fixes every id.
 */
package com.alvero.heapsnapshot;

import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.ObjectIntVisitor;
import com.alvero.obfuscator.ClassRef;
import com.alvero.obfuscator.FieldRef;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NativeHeapSnapshot;
import com.alvero.heap.stats.OopsWidth;
import com.alvero.heap.stats.PlaceholderStrings;
import com.alvero.heap.stats.ReferrerKey;
import com.alvero.heap.stats.RootType;
import com.alvero.heap.stats.TypeSignatures;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.ChunkStats;
import com.alvero.util.FileUtils;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.Logger2.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class HeapSnapshotLoader {
  /**
   * Ints per node in the flat nodes array of older snapshots; meta.node_fields gives the count. The
   * ones read here are 0 type, 1 name string index, 3 self size and 4 edge count.
   */
  public static final int NODE_FIELD_COUNT = 6;
  /**
   * Ints per edge in the flat edges array: 0 is the type code, 1 the name string index, and 2 the
   * target's offset into nodes.
   */
  public static final int EDGE_FIELD_COUNT = 3;

  static final int OFFSET_ONE = 1;
  /**
   * Passed as the offset argument of every setInstance call here.
   */
  static final int OFFSET_ZERO = 0;

  /**
   * Set once, at the end of the constructor.
   */
  @NotNull
  private final HeapSnapshot memPart;
  /**
   * Class keys in creation order, so a key's group index equals its position here. addNode passes
   * the same list to addClass.
   */
  @NotNull
  private final ArrayList<ClassKey> groups = new ArrayList<>();

  /**
   * A plain prefix test on the raw text. It matches only when snapshot, meta and node_fields come
   * first, in that order, with no whitespace between them.
   */
  public static boolean isSnapshotJson(String text) {
    return text.startsWith("{\"snapshot\":{\"meta\":{\"node_fields\":");
  }

  /**
   * Throws IOException if the file cannot be read, and SnapshotParseException on an array length
   * mismatch or an unknown node or edge type code.
   */
  public HeapSnapshotLoader(@NotNull SnapshotDatabase db) throws IOException {
    String s = FileUtils.readText(db.getSnapshotFileOrFail());

    final SnapshotJsonReader reader = new SnapshotJsonReader(s);
    final int nodeCount = reader.nodeCount;
    final int nodeFieldCount = reader.nodeFieldCount;
    final int[] nodeFields = reader.nodeFields;
    final int[] edgeFields = reader.edgeFields;
    final String[] strings = reader.strings;

    // Every id below comes from this one allocator, so the order of allocate calls decides every
    // id in the result.
    ChunkStats chunkAllocator = new ChunkStats(1);

    // allocate IDs, reserving ones for a few builtin types

    final int nodesTopNodeId = chunkAllocator.allocate();
    final int nodesNodeId = chunkAllocator.allocate();
    final int gcRootsId = chunkAllocator.allocate();
    final int heapNodeId = chunkAllocator.allocate();
    final IdentityMap<NodeType> nodeTypeIds = new IdentityMap<>();

    // Only Object, Closure, Native and Hidden get an id here. It becomes the parent type of the
    // mock signatures registered for nodes of that type.
    for (NodeType nodeType : NodeType.values()) {
      if (!isLeafType(nodeType)) {
        nodeTypeIds.put(nodeType, chunkAllocator.allocate());
      }
    }

    String[] nodeNames = new String[nodeCount]; // leaf type names; other class names are resolved later
    NodeType[] nodeTypes = new NodeType[nodeCount];
    // Array nodes keep the default zero here.
    int[] nodeSignatureIds = new int[nodeCount];

    // Signature ids come from the same allocator, so they follow the builtin and type ids.
    NodeRegistry registry = new NodeRegistry(db) {
      @Override
      int allocateId() {
        return chunkAllocator.allocate();
      }
    };

    // Running offset into edgeFields. Each node's edges follow the previous node's edges, so
    // walking nodes in order consumes the edges in order.
    int edgesStart = 0;
    for (int nodeIdx = 0; nodeIdx < nodeCount; nodeIdx++) {
      int n = nodeIdx * nodeFieldCount;
      // Node field 0 is the type code and field 4 the edge count.
      NodeType type = NodeType.fromCode(nodeFields[n + 0]);
      nodeTypes[nodeIdx] = type;
      int edgeCount = nodeFields[n + 4];
      String[] properties = new String[edgeCount];

      for (int edgeIdx = 0; edgeIdx < edgeCount; edgeIdx++) {
        // Edge i's name becomes property i of the signature, so a property index later maps
        // straight back to an edge index.
        properties[edgeIdx] = edgeName(strings, edgeFields[edgesStart + 1], nodeIdx, edgeIdx);
        edgesStart += EDGE_FIELD_COUNT;
      }

      // Leaf nodes are named by their type alone.
      String leafName = isLeafType(type) ? type.getName() : null;

      nodeNames[nodeIdx] = leafName;
      // arrays keep signature ID zero
      if (type != NodeType.Array) {
        if (leafName != null) {
          // Reuses the existing id when type, name and property list all match. For example, two
          // String nodes with no edges get the same id.
          int id = registry.register(heapNodeId, leafName, properties);
          nodeSignatureIds[nodeIdx] = id;
        } else {
          int registeredId = nodeTypeIds.get(type);
          int registeredMockId = registry.registerMock(registeredId, properties);
          nodeSignatureIds[nodeIdx] = registeredMockId;
        }
      }
    }

    // The allocator's current value is used both as the registered count and, below, as
    // nodeBaseId, the first node's id.
    int registeredCount = chunkAllocator.peek();
    // The capacity is registeredCount + nodeCount - 1. For example, a count of 20 with 100 nodes
    // gives 119.
    NativeHeapSnapshot heapSnapshot = new NativeHeapSnapshot(registeredCount + nodeCount - 1, new TypeSignatures(8), false);
    // Class infos for every signature must exist before they are linked and looked up by id below.
    registry.populate(heapSnapshot);

    ArrayList<ReferrerKey> externalRoots = new ArrayList<>();
    // HeapNode has referrer 0. nodesNode and each Node_ type node hang under it, and the GC roots
    // node hangs under the top node.
    this.addNode(db, heapSnapshot, heapNodeId, 0, "HeapNode");
    this.addNode(db, heapSnapshot, nodesTopNodeId, 0, PlaceholderStrings.throwingString1());
    this.addNode(db, heapSnapshot, nodesNodeId, heapNodeId, PlaceholderStrings.throwingString2());
    this.addNode(db, heapSnapshot, gcRootsId, nodesTopNodeId, PlaceholderStrings.throwingString4());
    nodeTypeIds.forEachEntry((ObjectIntVisitor<NodeType>) (nodeType, value) -> {
      this.addNode(db, heapSnapshot, value, heapNodeId, "Node_" + nodeType.getName());
      return true;
    });

    // mark all registered ids as class roots
    for (int i = 1; i < registeredCount; i++) {
      // The range covers builtin ids and type ids as well as signature ids, since all of them were
      // allocated before registeredCount was read.
      heapSnapshot.setClassRef(i, gcRootsId);
      externalRoots.add(new ReferrerKey(i, RootType.CLASS, null, 0, 0));
    }

    // link all registered classes
    for (int registeredId : registry.registeredIds()) {
      // Depends on populate having created these class infos.
      heapSnapshot.getClassInfo(registeredId).link(heapSnapshot);
    }

    // Node index k is given id nodeBaseId + k. This holds only because the loop below allocates
    // exactly one id per node, in index order, with nothing else allocated in between.
    int nodeBaseId = registeredCount;
    final String[] importedNames = new String[nodeCount];  // names of nodes, which are imported into the namespace of this snapshot
    EdgeTypeStore edgeTypeStore = new EdgeTypeStore();
    // Walks edgeFields across all nodes, three ints per edge, just as edgesStart did in the first
    // pass.
    int i = 0;
    for (int srcNodeOffset = 0; srcNodeOffset < nodeCount; srcNodeOffset++) {
      int n = srcNodeOffset * nodeFieldCount;
      int srcNodeId = chunkAllocator.allocate();
      // Node field 1 is an index into strings. The raw name is also used later when naming classes
      // by constructor.
      String name = strings[nodeFields[n + 1]];
      importedNames[srcNodeOffset] = name;
      // Each node named exactly (GC roots) becomes a root held by the JVM.
      if ("(GC roots)".equals(name)) {
        externalRoots.add(new ReferrerKey(srcNodeId, RootType.HELD_BY_JVM, null, 0, 0));
      }
      int selfSize = nodeFields[n + 3];
      int edgeCount = nodeFields[n + 4];
      int signatureId = nodeSignatureIds[srcNodeOffset];
      // Array nodes, which keep signature id zero, take nodesNode as their class instead.
      if (signatureId > 0) {
        // A self size of 0 is stored as 1.
        heapSnapshot.setInstance(srcNodeId, signatureId, OFFSET_ZERO, Math.max(selfSize, 1), edgeCount);
      }
      else {
        heapSnapshot.setInstance(srcNodeId, nodesNodeId, OFFSET_ZERO, Math.max(selfSize, 1), edgeCount);
      }

      for (int edgeIndex = 0; edgeIndex < edgeCount; edgeIndex++) {
        int typeCode = edgeFields[i];
        EdgeType edgeType = EdgeType.fromCode(typeCode);
        int dstOffset = edgeFields[i + 2];
        // Stored with a zero-based index, so getEdgeType subtracts 1 from its ref slot.
        edgeTypeStore.put(srcNodeId, edgeIndex, edgeType);
        // Target is an offset into nodes. For example, offset 18 divided by 6 fields is node index
        // 3, which gives id nodeBaseId + 3.
        int dstNodeId = nodeBaseId + dstOffset / nodeFieldCount;
        // Edge k goes in ref slot k + 1, the same numbering findChildIndex reads back.
        heapSnapshot.setRef(srcNodeId, dstNodeId, 1 + edgeIndex);
        i += EDGE_FIELD_COUNT;
      }
    }

    // Flushed before the naming pass reads refs back through getRef.
    heapSnapshot.flush();

    // assign a class key to every non-array node
    Map<String, ClassKey> mapClassNameToClassKey = new HashMap<>();
    for (int idx = 0; idx < nodeCount; idx++) {
      if (nodeTypes[idx] != NodeType.Array) {
        int nodeId = idx + nodeBaseId;
        String className = nodeNames[idx];
        // Only non-leaf nodes get here, because leaf nodes already carry their type name.
        if (className == null) {
          // Follows the __proto__ chain. At each link, a constructor edge whose target has a
          // non-empty raw name supplies the class. For example, an object whose prototype's
          // constructor is named Point is classed as Point.
          int potentialProtoId = findChildIndex(heapSnapshot, nodeId, "__proto__");
          while (potentialProtoId > 0) {
            int constructorNodeId = findChildIndex(heapSnapshot, potentialProtoId, "constructor");
            if (constructorNodeId > 0) {
              // Subtracting nodeBaseId turns the constructor's id back into a node index.
              String name = importedNames[constructorNodeId - nodeBaseId];
              if (!StringUtils.isNullOrEmpty(name)) {
                className = name;
                break;
              }
            }
            potentialProtoId = findChildIndex(heapSnapshot, potentialProtoId, "__proto__");
          }
          // Fallbacks in order: the node's own raw name, then its type name.
          if (StringUtils.isNullOrEmpty(className)) {
            className = importedNames[idx];
          }

          if (StringUtils.isNullOrEmpty(className)) {
            className = nodeTypes[idx].getName();
          }
          nodeNames[idx] = className;
        }

        // Nodes with the same class name share one ClassKey, whose group index is its position in
        // groups.
        ClassKey key = mapClassNameToClassKey.get(className);
        if (key == null) {
          key = new ClassKey(new ClassRef(db, className), groups.size(), 0);
          groups.add(key);
          mapClassNameToClassKey.put(className, key);
        }
        // Setting the key on the node's class info replaces the shared Mock key that populate
        // assigned.
        ClassInfo classInfo = heapSnapshot.getClassInfoOf(nodeId);
        classInfo.setClassKey(key);
        classInfo.link(heapSnapshot);
      }
    }

    heapSnapshot.flush();
    // Maps ids from nodeBaseId upward back to each node's type, raw name, class name and edge
    // types.
    SnapshotNodes externalIndex = new SnapshotNodes(nodeBaseId, nodeTypes, importedNames, nodeNames, edgeTypeStore);
    memPart = new HeapSnapshot(db.getSnapshotFileOrFail(), heapSnapshot, db, externalIndex, collectMarkedNodes(heapSnapshot),
                               externalRoots.toArray(new ReferrerKey[0]), OopsWidth._64_BIT_FULL, groups, new IndexMap(), false);
  }

  /**
   * Returns the target id of nodeId's edge named fieldName, found as field j in ref slot j + 1.
   * Returns 0 when the class info has no such field, which ends the caller's prototype walk.
   */
  private int findChildIndex(NativeHeapSnapshot heapSnapshot, int nodeId, String fieldName) {
    ClassInfo classInfo = heapSnapshot.getClassInfoOf(nodeId);
    if (classInfo == null) {
      Assertions.assertFail();
    }
    int childIndex = classInfo.indexOfInstanceField(fieldName);
    if (childIndex < 0) {
      return 0;
    } else {
      return heapSnapshot.getRef(nodeId, 1 + childIndex);
    }
  }

  @NotNull
  private String edgeName(@NotNull String[] strings, int nameOrIndex, int node, int i) {
    String name;
    if (nameOrIndex < strings.length) {
      name = strings[nameOrIndex];
    }
    else {
      Log.warn("Cannot get edge name because of unknown index to string table: " + "node=" + node + " i=" + i + " nameOrIndex=" + nameOrIndex + " strings.length=" + strings.length);
      name = "<unknown index " + nameOrIndex + ">";
    }
    if (name == null) throw new IllegalStateException("Method must not return null");
    return name;
  }

  /**
   * Adds a builtin class with no fields, sized 1, under referrerId.
   */
  private void addNode(@NotNull SnapshotDatabase db, NativeHeapSnapshot result, int nodeId, int referrerId, String name) {
    result.addClass(db, false, nodeId, referrerId, name, 0, 1, 1, FieldRef.EMPTY, FieldRef.EMPTY, ArrayUtils.EMPTY_INT_ARRAY, FieldRef.EMPTY, ArrayUtils.EMPTY_ARRAY, ArrayUtils.EMPTY_INT_ARRAY, FieldRef.EMPTY, ArrayUtils.EMPTY_INT_ARRAY, ArrayUtils.EMPTY_ARRAY, ArrayUtils.EMPTY_INT_ARRAY, ArrayUtils.EMPTY_INT_ARRAY, groups);
  }

  /**
   * Scans ids 1 to getObjectCount() - 1 and keeps the ones that are class objects.
   */
  private int[] collectMarkedNodes(@NotNull NativeHeapSnapshot heapSnapshot) {
    final IntList ints = new IntList();

    for (int i = 1; i < heapSnapshot.getObjectCount(); i++) {
      if (heapSnapshot.isClassObject(i)) {
        ints.add(i);
      }
    }

    return ints.toArray();
  }

  /**
   * Together the two groups cover all sixteen NodeType constants, so the default branch throws
   * only for a constant added later.
   */
  private static boolean isLeafType(@NotNull NodeType t) {
    switch (t) {
      case Array:
      case String:
      case RegExp:
      case ConsString:
      case SlicedString:
      case Code:
      case HeapNumber:
      case Symbol:
      case BigInt:
      case ObjectShape:
      case WasmObject:
      case Synthetic:
        return true;
      case Object:
      case Closure:
      case Native:
      case Hidden:
        return false;
      default:
        throw new UnexpectedTypeException(t);
    }
  }

  @NotNull
  public HeapSnapshot getMemPart() {
    final HeapSnapshot result = this.memPart;
    if (result == null) throw new IllegalStateException("Method must not return null");
    return result;
  }
}
