/*
 * Marks the objects reached by following outgoing references from the objects the left filter
 * selects. Each source is marked unconditionally. Any other object is marked, and its references
 * followed, only when the right filter's set contains it. A reference is followed only if every
 * applicable constraint allows that reference slot. Constraints come from NameLists whose name
 * equals a class signature, and each turns include and exclude field names into per-field masks.
 */
package com.alvero.i.b.query;

import com.alvero.collections.primitive.IntList;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.DominatorMarks;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NameLists;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.util.Assertions;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ReachabilityFilter extends Filter {
  private final Filter left;
  private final Filter right;
  private final NameLists[] nameLists;

  public ReachabilityFilter(Filter left, Filter right, NameLists[] nameLists) {
    this.left = left;
    this.right = right;
    this.nameLists = nameLists;
  }

  @Override // com.alvero.i.b.query.Filter
  public final ObjectNode evaluate(@NotNull HeapSnapshot heap) {
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ObjectNode dest = heap.acquireMarker();
    ObjectNode sources = this.left.evaluate(heap);
    ObjectNode blockers = this.right.evaluate(heap);
    Constraint[] constraints = buildConstraints(heap);
    BitMarkerIterator it = sources.iterator();
    while (it.advance()) {
      int srcIdx = it.getMyValue();
      // A source already marked while walking from an earlier source is skipped, because propagate
      // asserts that its start index is unmarked.
      if (!dest.isSet(srcIdx)) {
        propagate(heap, srcIdx, dest, blockers, constraints);
      }
    }
    return dest;
  }

  private Constraint[] buildConstraints(@NotNull HeapSnapshot heap) {
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    List<Constraint> out = new ArrayList<>();
    // Each name list gets a constraint only for the first class whose signature equals its name. A
    // name that matches no class adds nothing, so the result can be shorter than nameLists.
    for (NameLists nameList : this.nameLists) {
      for (int index : heap.getClassIds()) {
        ClassInfo classInfo = heap.getClassInfo(index);
        if (nameList.getName().equals(classInfo.getSignature())) {
          out.add(new Constraint(index, nameList.getIncludes(), nameList.getExcludes(), heap));
          break;
        }
      }
    }
    return out.toArray(new Constraint[0]);
  }

  private void propagate(@NotNull HeapSnapshot heap, int idx, @NotNull ObjectNode dest, @NotNull ObjectNode blockers, @NotNull Constraint[] constraints) {
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (dest == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (blockers == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }
    if (constraints == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }
    if (idx == 0) {
      Assertions.fail();
    }
    if (dest.isSet(idx)) {
      Assertions.fail();
    }
    IntList stack = new IntList();
    stack.add(idx);
    // Only the first round treats its node as a root that is marked regardless of the right set.
    // Nodes deferred to later rounds start again at depth 0 and must be in that set. The list is
    // copied and cleared before each round, so nodes deferred during a round go to the next one.
    boolean current = true;
    while (!stack.isEmpty()) {
      int[] keys = stack.toArray();
      stack.clear();
      for (int x : keys) {
        // The same node can be deferred more than once or be marked in the meantime. Marked nodes
        // are skipped here so the assertion in visit does not fire.
        if (!dest.isSet(x)) {
          visit(heap, x, dest, 0, stack, blockers, constraints, current);
        }
      }
      current = false;
    }
  }

  private void visit(@NotNull HeapSnapshot heap, int idx, @NotNull ObjectNode dest, int depth, @NotNull IntList stack, @NotNull ObjectNode blockers, @NotNull Constraint[] constraints, boolean isRoot) {
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (dest == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (stack == null) {
      throw new IllegalArgumentException("Parameter 5 must not be null");
    }
    if (blockers == null) {
      throw new IllegalArgumentException("Parameter 6 must not be null");
    }
    if (constraints == null) {
      throw new IllegalArgumentException("Parameter 7 must not be null");
    }
    if (dest.isSet(idx)) {
      Assertions.fail();
    }
    // The node is marked before its references are followed, so cycles end: marked targets are not
    // visited again. Slots are scanned from the last one down to slot 0.
    if (blockers.isSet(idx) || isRoot) {
      dest.mark(idx);
      for (int refIndex = heap.getRefCount(idx) - 1; refIndex >= 0; refIndex--) {
        int dstIdx = heap.referenceAt(idx, refIndex);
        // Reference value 0 is skipped, in line with the assertions that reject index 0 as a start
        // node or a constraint class. The constraint test receives the referring object and the
        // slot number.
        if (dstIdx != 0 && !dest.isSet(dstIdx) && isBlocked(idx, refIndex, heap, constraints)) {
          // recurse to a limited depth, deeper nodes are deferred to the stack
          if (depth < 1000) {
            visit(heap, dstIdx, dest, depth + 1, stack, blockers, constraints, false);
          } else {
            // Example: along a chain of objects that are all in the right set, one round visits
            // depths 0 through 1000 (1001 objects) and then defers the next one. A 2500-object
            // chain therefore takes three rounds, of 1001, 1001 and 498 objects.
            stack.add(dstIdx);
          }
        }
      }
    }
  }

  /**
   * Returns false as soon as a constraint rejects the slot, among the constraints for which
   * DominatorMarks.isDominatedByIndex holds for the object and the constraint's class index. With
   * no constraints, every slot is allowed.
   */
  protected boolean isBlocked(int dstIdx, int refIndex, @NotNull HeapSnapshot heap, @NotNull Constraint[] constraints) {
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (constraints == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }
    for (Constraint constraint : constraints) {
      if (DominatorMarks.isDominatedByIndex(heap, dstIdx, constraint.getIndex())) {
        if (!constraint.allows(refIndex)) {
          return false;
        }
      }
    }
    return true;
  }

  public static final class Constraint {
    private final int index;
    @Nullable
    private final boolean[] includeMask;
    @Nullable
    private final boolean[] excludeMask;

    public Constraint(int index, @NotNull String[] includes, @NotNull String[] excludes, @NotNull HeapSnapshot heap) {
      if (includes == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      } else if (excludes == null) {
        throw new IllegalArgumentException("Parameter 3 must not be null");
      } else if (heap == null) {
        throw new IllegalArgumentException("Parameter 4 must not be null");
      } else {
        if (index == 0) {
          Assertions.fail();
        }
        this.index = index;
        this.includeMask = buildMask(heap, includes);
        this.excludeMask = buildMask(heap, excludes);
      }
    }

    @Nullable
    private boolean[] buildMask(@NotNull HeapSnapshot heap, @NotNull String[] fieldNames) {
      if (heap == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      } else if (fieldNames == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      } else if (fieldNames.length == 0) {
        return null;
      } else {
        // The mask length equals the class's instance field count. A name that matches no field
        // leaves every entry false, and a repeated name sets the same entry again. An empty name
        // list returns null, which means no restriction.
        ClassInfo classInfo = heap.getClassInfo(this.index);
        int count = classInfo.getInstanceFieldCount();
        boolean[] mask = new boolean[count];
        for (int i = 0; i < count; i++) {
          String instanceFieldName = classInfo.getInstanceFieldName(i);
          for (String fieldName : fieldNames) {
            if (fieldName.equals(instanceFieldName)) {
              mask[i] = true;
            }
          }
        }
        return mask;
      }
    }

    public int getIndex() {
      return this.index;
    }

    public boolean allows(int offset) {
      // Slot 0 passes only when there is no include list, and slot n maps to field n-1. Example:
      // includes {next}, with next as field 2, gives mask[2] true, so allows(3) is true while
      // allows(1) and allows(0) are false.
      if (offset < 1) {
        return this.includeMask == null;
      }
      int offset2 = offset - 1;
      if (this.includeMask != null) {
        if (offset2 >= this.includeMask.length) {
          return false;
        }
        if (!this.includeMask[offset2]) {
          return false;
        }
      }
      // An excluded field rejects the slot, but slots beyond the exclude mask pass, unlike slots
      // beyond the include mask.
      if (this.excludeMask != null && offset2 < this.excludeMask.length) {
        if (this.excludeMask[offset2]) {
          return false;
        }
        return true;
      }
      return true;
    }
  }
}
