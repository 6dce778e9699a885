/*
 * Splits a slice of heap node ids into groups based on the object that dominates each node at a
 * given depth. It then reorders the slice so each group's nodes sit together, and returns one
 * GroupRange per group along with its retained size. The constructor walks each node up the
 * dominator chain. It picks a fixed group (roots, unreachable, finalizer, multiple) or a
 * class-keyed group for the dominator it finds, and counts members per group index in an IndexMap.
 * Those counts become slot offsets, and the nodes are swapped into place. The int array is
 * rewritten in place and shared with the resulting ranges, which carry depth plus one.
 */
package com.alvero.ak.diff.view;

import com.alvero.util.Assertions;
import com.alvero.snapshot2.BitMarker;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.obfuscator.ClassRef;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntKeyedMap;
import com.alvero.collections.primitive.IndexOperation;
import com.alvero.collections.primitive.IntList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.jetbrains.annotations.NotNull;

public final class RetainedGroups {
  public static final String STATICS_PREFIX = "statics or constant pool of ";
  /**
   * Fixed groups use negative indices so they never clash with class-keyed groups, which are
   * numbered from 1.
   */
  private static final Group ROOTS = new Group(new GroupKey(false, new ClassRef(null, "(roots)")), -1);
  public static final Group ALL = new Group(new GroupKey(false, new ClassRef(null, "(all)")), -2);
  private static final Group UNREACHABLE = new Group(new GroupKey(false, new ClassRef(null, "(unreachable)")), -4);
  private static final Group MULTIPLE = new Group(new GroupKey(false, new ClassRef(null, "(multiple)")), -5);
  private static final Group FINALIZER = new Group(new GroupKey(false, new ClassRef(null, "(finalizer)")), -6);
  /**
   * Node ids shared with the caller; only the slice covered by the given range is reordered.
   */
  private final int[] nodeIds;
  private final HeapSnapshot heap;
  private final GroupRange[] groupRanges;

  public RetainedGroups(int[] group, final HeapSnapshot heap, GroupRange range) {
    nodeIds = group;
    this.heap = heap;
    final SnapshotDatabase database = heap.getDatabase();
    // Built per instance with the snapshot's database, unlike the shared fixed groups.
    final Group OTHER = new Group(new GroupKey(false, new ClassRef(database, "(other)")), -4);
    // Maps each node id to its chosen group; read back during reordering and range building.
    final IntKeyedMap<Group> map = new IntKeyedMap<>(group.length, 1.0f);
    final HashSet<Group> groups = new HashSet<>();
    final HashSet<Group> staticGroups = new HashSet<>();
    // Counts nodes per group index, then is turned into slot offsets and used as a per-group write
    // cursor.
    final IndexMap indexMap = new IndexMap();
    final HashMap<GroupKey,Group> keyToGroup = new HashMap<>();
    int i = range.start;
    while (true) {
      if (i>=range.end) break;
      final int node = this.nodeIds[i];
      IntList nodes = new IntList();
      nodes.add(node);
      // Steps depth-1 times up the dominator chain; expandReferrers drops zero dominators, so the
      // list never grows and holds at most one id, or none if the chain ended.
      for (int j = 0; j<range.depth-1; j++)
        nodes = expandReferrers(nodes);
      final ObjectNode reachableAll = this.heap.getReachableSetAll();
      {
        boolean done = false;
        for (int k = 0; k<nodes.size(); k++) {
          int h = nodes.get(k);
          // A nonzero flag value on the ancestor puts the node in ROOTS, and an ancestor outside
          // the reachable set puts it in UNREACHABLE; otherwise the node goes on to
          // classification. With an empty list no check runs and the node falls through.
          if (this.heap.getNodeFlags(h, true)!=0) {
              assignGroup(map, indexMap, node, ROOTS);
              done = true;
              break;
          } else if (reachableAll.isSet(h)) {
            continue;
          } else {
            assignGroup(map, indexMap, node, UNREACHABLE);
            done = true;
            break;
          }
        }
        if (done) {
          i++;
          continue;
        }
      }
      Group commonGroup = null;
      boolean foundCommonGroup = true;
      // One more step gives the dominator that decides the class-keyed group.
      nodes = expandReferrers(nodes);
      // With no dominator left, the reference kind picks FINALIZER, otherwise MULTIPLE.
      if (nodes.isEmpty()) {
        if (this.heap.getReferenceKind(node)==ReachabilityLevel.FINALIZER)
          commonGroup = FINALIZER;
        else
          commonGroup = MULTIPLE;
      } else
        for (int k = 0; k<nodes.size(); k++) {
          int h = nodes.get(k);
          final GroupKey key;
          // A class object as dominator yields a static key for that class itself; any other
          // object yields a key for its class.
          if (this.heap.isClassObject(h))
            key = new GroupKey(true, this.heap.getClassInfo(h).getClassKey().getClassFile());
          else
            key = new GroupKey(false, this.heap.getClassInfoOf(h).getClassKey().getClassFile());

          Group g = keyToGroup.get(key);
          if (g==null) {
            // New keys get indices 1, 2, 3 in order of first appearance.
            g = new Group(key, keyToGroup.size() + 1);
            keyToGroup.put(key, g);
          }
          if (commonGroup==null)
            commonGroup = g;
          else if (!commonGroup.equals(g))
            foundCommonGroup = false;
          if (g.isStaticGroup())
            staticGroups.add(g);
          else
            groups.add(g);
        }

      if (!foundCommonGroup)
        commonGroup = OTHER;
      if (commonGroup==null)
        Assertions.fail();
      assignGroup(map, indexMap, node, commonGroup);
      i++;
    }
    // All static groups are gathered under one synthetic static group, which is then listed with
    // the other groups as a subgroup of OTHER.
    if (!staticGroups.isEmpty()) {
      final Group group1 = new Group(new GroupKey(true, new ClassRef(database, "(static and constant pool)")), keyToGroup.size() + 1);
      final Group[] sub = new Group[0];
      group1.staticSubgroups = staticGroups.toArray(sub);
      groups.add(group1);
    }
    {
      OTHER.subgroups = groups.toArray(new Group[0]);
    }

    // The operation returns the running total before adding each count, so counts 3 and 2 become
    // offsets 0 and 3.
    indexMap.assignOffsets(new IndexOperation() {
      int total;

      @Override
      public int execute(int set) {
        int res = total;
        total+=set;
        return res;
      }
    });

    // move every node into the contiguous slot range of its group
    final int start = range.start;
    final int len = range.end-range.start;
    // Bit pos+1 is set once slot pos holds a node that has been placed by its group's cursor.
    final BitMarker marker = new BitMarker(BitMarker.generateStandaloneId(), len+1);
    for (int col = 0; col<len; col++) {
      // Keeps swapping the node at col into its group's next free slot and pulling the displaced
      // node back to col until col itself is filled. Example with a in group 2 and b, c in group 1
      // (offsets 0 and 2): a goes to slot 2 and c comes to col 0, then c stays at slot 0, then b
      // fills slot 1, giving c, b, a.
      while (!marker.isSet(col+1)) {
        final int node = this.nodeIds[start+col];
        Group g = map.get(node);
        int groupId = g.index;
        final int pos = indexMap.get(groupId);
        final int index = start+pos;
        final int old = this.nodeIds[index];
        this.nodeIds[index]=node;
        this.nodeIds[start+col] = old;
        marker.mark(pos+1);
        // Advances the group's cursor so its next member lands in the following slot.
        indexMap.add(groupId, 1);
      }
    }

    {
      Group prev = null;
      int begin = range.start;
      ArrayList<GroupRange> lst = new ArrayList<>();
      // Each maximal run of equal groups becomes one range, one level deeper than the input range.
      for (int n = range.start; n<range.end; n++) {
        final int node = this.nodeIds[n];
        final Group group1 = map.get(node);
        if (prev!=null && !group1.equals(prev)) {
          lst.add(new GroupRange(heap, group, prev, begin, n, range.depth + 1));
          begin = n;
        }
        prev = group1;
      }
      // An empty input range leaves prev null and fails here.
      if (prev==null)
        Assertions.fail();
      lst.add(new GroupRange(heap, group, prev, begin, range.end, range.depth+1));
      groupRanges = lst.toArray(new GroupRange[0]);
    }
    for (GroupRange g : groupRanges) {
      // With fewer than five ranges the size calculator measures each slice; otherwise sumSizes
      // adds up per-node raw retained sizes.
      if (groupRanges.length < 5)
        g.retainedSize = this.heap.getSizeCalculator().sizeOfRange(nodeIds, g.start, g.end);
      else
        g.retainedSize = sumSizes(g);
    }

  }

  /**
   * Records the node's group and bumps that group's count by one.
   */
  private static void assignGroup(@NotNull IntKeyedMap<Group> map, @NotNull IndexMap indexMap, int node, @NotNull Group group) {
    map.put(node, group);
    indexMap.add(group.index, 1);
  }

  private long sumSizes(GroupRange range) {
    long longsum = 0;
    for (int n = range.start; n<range.end; n++) {
      final int node = nodeIds[n];
      final long val = longsum;
      if (val==0)
        longsum = heap.getRetainedSizeRaw(node);
      else if (val>0)
        longsum = -val-heap.getRetainedSizeRaw(node);
      else
        longsum-= heap.getRetainedSizeRaw(node);
    }
    return longsum;
  }

  /**
   * Replaces each id by its dominator, skipping ids whose dominator is 0.
   */
  private IntList expandReferrers(@NotNull IntList nodes) {
    IntList res = new IntList();
    for (int j = 0; j<nodes.size(); j++) {
      int h = nodes.get(j);
      final int dominator = heap.getDominator(h);
      if (dominator!=0) res.add(dominator);
    }
    return res;
  }

  /**
   * Identity of a class-keyed group: the class plus whether it stands for that class's statics.
   */
  private static final class GroupKey {
    public final boolean statics;
    public final ClassRef classRef;

    public GroupKey(boolean statics, ClassRef classRef) {
      this.statics = statics;
      this.classRef = classRef;
    }

    @Override
    public boolean equals(Object obj) {
      if (this==obj) return true;
      if (!(obj instanceof GroupKey)) return false;
      GroupKey key = (GroupKey) obj;
      if (statics!=key.statics) return false;
      if (!classRef.equals(key.classRef)) return false;
      return true;
    }

    @Override
    public int hashCode() {
      // Combines the static flag and the class hash so the two keys for one class hash apart.
      return 29*(statics ? 1 : 0)+classRef.hashCode();
    }
  }

  public static final class Group {
    public Group[] subgroups;
    public Group[] staticSubgroups;
    private final int index;
    private final GroupKey key;

    public Group(@NotNull GroupKey key, int index) {
      this.key = key;
      this.index = index;
    }

    public boolean isStaticGroup() {
      return key.statics;
    }

    @Override
    public boolean equals(Object obj) {
      // Equality ignores index and subgroups, so groups with equal keys count as the same group.
      return obj instanceof Group && ((Group) obj).key.equals(key);
    }

    @Override
    public int hashCode() {
      return key.hashCode();
    }

    @Override
    public String toString() {
      String clazz = key.classRef.getFullName();
      return key.statics ? STATICS_PREFIX+clazz : clazz;
    }
  }

  public static final class GroupRange extends ClassKey {
    public final Group group;
    public final int start;
    public final int end;
    public final int depth;
    final boolean allReachDepth;
    public long retainedSize;

    public GroupRange(@NotNull HeapSnapshot heap, @NotNull int[] nodeIds, Group group, int start, int end, int depth) {
      super(group.key.classRef, Integer.MAX_VALUE, 0);
      this.group = group;
      this.start = start;
      this.end = end;
      this.depth = depth;
      allReachDepth = allReachDepth(heap, nodeIds);
    }

    /**
     * True when every node's dominator chain is at least depth-1 steps long and ends at a node
     * with nonzero flags; an empty range gives true.
     */
    private boolean allReachDepth(@NotNull HeapSnapshot snapshot, @NotNull int[] nodeIds) {
      for (int n = start; n<end; n++) {
        int node = nodeIds[n];
        for (int j = 0; j<depth-1; j++) {
          node = snapshot.getDominator(node);
          if (node==0)
            return false;
        }
        if (snapshot.getNodeFlags(node, true)==0)
          return false;
      }
      return true;
    }

    public boolean isRoots() {
      return ROOTS.equals(group);
    }

    public boolean isMultiple() {
      return MULTIPLE.equals(group);
    }

    public boolean isFinalizer() {
      return FINALIZER.equals(group);
    }

    public boolean isUnreachable() {
      return UNREACHABLE.equals(group);
    }

    public boolean isAll() {
      return ALL.equals(group);
    }

    public boolean hasSubgroups() {
      return group.subgroups !=null;
    }

    public boolean hasStaticSubgroups() {
      return group.staticSubgroups !=null;
    }

    /**
     * True for the fixed groups and for any group carrying subgroups or static subgroups.
     */
    public boolean isSpecial() {
      return isRoots() || isMultiple() || isFinalizer() || isUnreachable() || isAll() || hasSubgroups() || hasStaticSubgroups();
    }

  }

  public final GroupRange[] getGroupRanges() {
    return groupRanges;
  }

}
