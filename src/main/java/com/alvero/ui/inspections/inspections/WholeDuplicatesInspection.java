/*
 * Finds groups of heap objects that are equal as whole structures and shows them in a results
 * table with detail tabs. find buckets candidate objects from the scope by a structural hash,
 * splits each bucket into groups that Structure.equal confirms, then drops nested groups and those
 * under the waste threshold. Structure counts a reference as part of an object only when that
 * object directly dominates the target; any other reference must be identical. getCount runs find
 * on the calling thread and hands the results to the table on the event thread.
 */
package com.alvero.ui.inspections.inspections;

import com.alvero.ak.detailtabs.AllocationsTab;
import com.alvero.ak.detailtabs.PathsFromGcRootsTab;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.p.inspections.DuplicateObjectsInspection;
import com.alvero.ak.p.inspections.DuplicateObjectsInspection.DuplicateObjects;
import com.alvero.ak.p.inspections.HeapInspection.InspectionResult;
import com.alvero.ak.p.inspections.HeapInspection.InspectionResultsTable;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntLongMap;
import com.alvero.collections.primitive.IntSet;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.ui.FilterManager;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.scroll.LabeledScrollPane;

import java.awt.EventQueue;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Heap inspection listing objects that are duplicates as a whole: objects of the same class whose
 * retained parts (the objects they dominate) have identical structure and values, and that refer
 * to the same objects outside. Objects inside a reported duplicate are not reported again.
 */
public final class WholeDuplicatesInspection extends Inspection {
  private static final String NAME = "Objects duplicated as a whole";
  private static final String DISPLAY_NAME = NAME + " inspection";

  @NotNull private final ObjectNode scope;
  /**
   * Set by createComponent; getCount and getResultsPane rely on it having run.
   */
  private InspectionResultsTable resultsView;
  /**
   * Set by createOptions and read on each run.
   */
  private NumberOption minDuplicatesOption;
  private NumberOption minWasteOption;

  public WholeDuplicatesInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot heap, @NotNull ObjectNode scope,
                                   @NotNull InspectionsPanel panel) {
    super(session, NAME, heap.getDatabase(), "whole-duplicates", panel);
    this.scope = scope;
  }

  @NotNull
  @Override
  protected String getDescription() {
    return "Find objects which are duplicates as a whole: objects of the same class together with all the objects they retain " +
           "have equal values, e.g. equal copies of a collection or of a configuration structure.\n" +
           "Problem: duplicated object structures waste memory.\n" +
           "Possible solution: share one instance of the structure.";
  }

  @Override
  @NotNull
  protected String getUnavailableMessage() {
    // Snapshots for which isPhd holds get their own text; all others use the inherited one.
    if (myDb.isPhd()) {
      return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
    }
    return super.getUnavailableMessage();
  }

  @Override
  protected InspectionOption[] createOptions() {
    minDuplicatesOption = DuplicateObjectsInspection.createMinDuplicatesOption(this);
    minWasteOption = new SizeOption();
    return new InspectionOption[]{minDuplicatesOption, minWasteOption, new DefaultOption()};
  }

  @Override
  @NotNull
  protected JComponent createComponent() {
    HeapSnapshot heap = myDb.getMemoryPartOrFail();
    resultsView = new InspectionResultsTable(session, heap, new ReportName(DISPLAY_NAME), "Run inspection to see the results") {
      @Override
      protected void addColumns(@NotNull ColumnModel<Item> columns) {
        columns.addColumn(nameColumn());
        DuplicateObjectsInspection.addDuplicateColumns(columns, "Number of equal objects",
                                                       "Memory retained by all the copies but one (in bytes)");
      }
    };
    return new TabbedDetailsPane(resultsView,
                                 Arrays.asList(new Tab[]{new PathsFromGcRootsTab(session, heap), AllocationsTab.create(session, heap)}),
                                 session.getSettingsRegistry()).getComponent();
  }

  @Override
  @NotNull
  protected LabeledScrollPane getResultsPane() {
    return (TreeScrollPane)resultsView.getComponent();
  }

  @Override
  protected int getCount(boolean filtered) {
    // Clears the table before the search starts.
    SwingUtils.invokeLater(() -> resultsView.update(InspectionResult.EMPTY3, false));
    HeapSnapshot heap = myDb.getMemoryPartOrFail();
    // When filtered, the snapshot's filter is passed so the classes it bypasses are skipped;
    // otherwise every class is considered.
    InspectionResult[] results = find(heap, scope, filtered ? myDb.getSource() : null, minDuplicatesOption.getValue(),
                                      minWasteOption.getValue(), icons);
    EventQueue.invokeLater(() -> resultsView.update(results, false));
    int count = 0;
    for (InspectionResult result : results) {
      // The count is the sum of each group's count, not the number of groups.
      count += result.getCount();
    }
    return count;
  }

  /**
   * Groups of objects equal as a whole, each with at least minDuplicates objects and wasting at
   * least minWaste bytes. With a filter, objects of the classes it bypasses are left out.
   */
  @NotNull
  public static InspectionResult[] find(@NotNull HeapSnapshot heap, @NotNull ObjectNode scope, FilterManager filter, int minDuplicates,
                                 int minWaste, @NotNull Icons icons) {
    Structure structure = new Structure(heap);
    HashMap<Long, IntList> byHash = new HashMap<>();
    ProgressMonitor monitor = ProgressMonitor.getInstance();
    // Collecting candidates covers progress 0 to 90.
    monitor.setRange(0, 90);
    try {
      ProgressMonitor.NodeIterator it = monitor.iterate(scope);
      while (it.hasNext()) {
        int id = it.next();
        // Class objects, strings and objects that dominate nothing through their references are
        // not candidates.
        if (heap.isClassObject(id) || heap.isStringInstance(id) || !structure.retainsOthers(id)) {
          continue;
        }
        if (filter != null && filter.isBypassed(heap.getClassInfoOf(id).getSignature())) {
          continue;
        }
        // Objects with equal structure always land in the same bucket; a bucket may also hold hash
        // collisions, which the next stage separates.
        byHash.computeIfAbsent(structure.hashOf(id), k -> new IntList(2)).add(id);
      }
    } finally {
      monitor.finish();
    }

    ArrayList<int[]> groups = new ArrayList<>();
    IntSet members = new IntSet();
    for (IntList candidates : byHash.values()) {
      IntList rest = candidates;
      // Each pass splits off the objects equal to the first remaining one; once fewer than
      // minDuplicates remain, no further group is possible. Example: bucket a, b, c, d with a
      // equal to c and b equal to d, minDuplicates 2: the first pass yields a, c and leaves b, d;
      // the second yields b, d.
      while (rest.size() >= minDuplicates) {
        int first = rest.get(0);
        IntList same = new IntList(2);
        IntList other = new IntList();
        for (int i = 0; i < rest.size(); i++) {
          // The first object joins its own group without comparison; every other one goes to same
          // or other by full structural equality.
          int id = rest.get(i);
          (i == 0 || structure.equal(first, id) ? same : other).add(id);
        }
        if (same.size() >= minDuplicates) {
          int[] ids = same.toArray();
          groups.add(ids);
          for (int id : ids) {
            // members collects every object of every group that met minDuplicates, before the
            // waste check.
            members.add(id);
          }
        }
        rest = other;
      }
    }

    ArrayList<InspectionResult> results = new ArrayList<>();
    // The dominator of the group's first object decides whether the whole group is nested.
    for (int[] ids : groups) {
      // A copy that belongs to a reported duplicate is part of that duplicate as a whole.
      if (members.contains(heap.getDominator(ids[0]))) {
        continue;
      }
      // Waste counts every copy but one at the first object's retained size. Example: 4 copies
      // retaining 120 bytes each waste 360.
      long waste = heap.getRetainedSizeRaw(ids[0]) * (ids.length - 1);
      if (waste < minWaste) {
        continue;
      }
      ClassInfo classInfo = heap.getClassInfoOf(ids[0]);
      results.add(new DuplicateObjects(classInfo.getClassKey().getClassFile(), ids, waste, icons, "copy"));
    }
    return results.toArray(InspectionResult.EMPTY3);
  }

  /**
   * Compares objects by their retained parts: a reference to an object the owner dominates is
   * followed, any other reference must point at the very same object. Reference slot 0 is the
   * class, so the fields (or elements) start at 1.
   */
  private static final class Structure {
    @NotNull private final HeapSnapshot heap;
    /**
     * Structural hashes by object id, shared by all hashOf calls during one find, so each subtree
     * is hashed once.
     */
    @NotNull private final IntLongMap hashes = new IntLongMap();
    /**
     * Marks the ids whose hash in hashes is finished.
     */
    @NotNull private final IntSet hashed = new IntSet();

    Structure(@NotNull HeapSnapshot heap) {
      this.heap = heap;
    }

    private boolean isOwned(int owner, int target) {
      // Target 0 is no reference; self-references and class objects are excluded, and only a
      // target whose immediate dominator is the owner belongs to it.
      return target != 0 && target != owner && !heap.isClassObject(target) && heap.getDominator(target) == owner;
    }

    boolean retainsOthers(int id) {
      int count = heap.getRefCount(id);
      // Slot 0 holds the class and is skipped.
      for (int j = 1; j < count; j++) {
        if (isOwned(id, heap.referenceAt(id, j))) {
          return true;
        }
      }
      return false;
    }

    /**
     * The object's own values: its class, primitive fields or array data.
     */
    private long ownHash(int id) {
      // Object arrays hash only their class here; their contents enter through the reference slots
      // in hashOf.
      long h = heap.getClassId(id);
      if (heap.isPrimitiveArray(id)) {
        // Primitive arrays mix in their length and raw bytes.
        h = h * 31 + heap.getElementCount(id);
        h = h * 31 + Arrays.hashCode(heap.readBytes(id, false));
      } else if (!heap.isArrayLike(id)) {
        ClassInfo classInfo = heap.getClassInfoOf(id);
        for (int i = 0; i < classInfo.getPrimitiveFieldCount(); i++) {
          h = h * 31 + heap.readPrimitiveAt(id, i);
        }
      }
      return h;
    }

    private boolean ownEqual(int a, int b) {
      // Reference counts must match before equal walks both objects' slots in parallel.
      if (heap.getClassId(a) != heap.getClassId(b) || heap.getRefCount(a) != heap.getRefCount(b)) {
        return false;
      }
      if (heap.isPrimitiveArray(a)) {
        return heap.getElementCount(a) == heap.getElementCount(b) &&
               Arrays.equals(heap.readBytes(a, false), heap.readBytes(b, false));
      }
      if (!heap.isArrayLike(a)) {
        ClassInfo classInfo = heap.getClassInfoOf(a);
        for (int i = 0; i < classInfo.getPrimitiveFieldCount(); i++) {
          if (heap.readPrimitiveAt(a, i) != heap.readPrimitiveAt(b, i)) {
            return false;
          }
        }
      }
      return true;
    }

    /**
     * Computed children first (the dominator tree has no cycles), each object once.
     */
    long hashOf(int root) {
      ArrayDeque<Integer> stack = new ArrayDeque<>();
      stack.push(root);
      while (!stack.isEmpty()) {
        // Post-order without recursion: a node stays on the stack until all its owned children
        // have hashes, and is then visited again.
        int id = stack.peek();
        // A node can be pushed more than once, for instance when its owner refers to it from two
        // slots; the later copies are popped here.
        if (hashed.contains(id)) {
          stack.pop();
          continue;
        }
        boolean ready = true;
        int count = heap.getRefCount(id);
        for (int j = 1; j < count; j++) {
          int target = heap.referenceAt(id, j);
          if (isOwned(id, target) && !hashed.contains(target)) {
            stack.push(target);
            ready = false;
          }
        }
        if (!ready) {
          continue;
        }
        long h = ownHash(id);
        for (int j = 1; j < count; j++) {
          int target = heap.referenceAt(id, j);
          // Owned targets add their structural hash and other targets add their id, so copies
          // referring to the same outside object agree. Example: slots class, owned B, outside X
          // give h = ownHash, then h * 31 + hash(B), then that * 31 + X.
          h = h * 31 + (isOwned(id, target) ? hashes.get(target) : target);
        }
        hashes.put(id, h);
        hashed.add(id);
        stack.pop();
      }
      return hashes.get(root);
    }

    boolean equal(int a, int b) {
      // Walks both structures in parallel, pair by pair; this is where hash collisions are
      // rejected.
      ArrayDeque<int[]> pairs = new ArrayDeque<>();
      pairs.push(new int[]{a, b});
      while (!pairs.isEmpty()) {
        int[] pair = pairs.pop();
        int x = pair[0];
        int y = pair[1];
        if (!ownEqual(x, y)) {
          return false;
        }
        int count = heap.getRefCount(x);
        for (int j = 1; j < count; j++) {
          int tx = heap.referenceAt(x, j);
          int ty = heap.referenceAt(y, j);
          boolean ownedX = isOwned(x, tx);
          // Slot j must be owned on both sides or on neither.
          if (ownedX != isOwned(y, ty)) {
            return false;
          }
          if (ownedX) {
            // Owned slots are compared through the stack; the dominator tree keeps the walk finite
            // without a visited set.
            pairs.push(new int[]{tx, ty});
          } else if (tx != ty) {
            return false;
          }
        }
      }
      return true;
    }
  }
}
