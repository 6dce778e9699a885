/*
 * Groups the objects of a scope by their contents and reports each group that has enough copies
 * and wastes enough bytes. A run builds a DuplicateObjectsFinder from the current values of the
 * two options. The finder keys a hash map by Content, which combines the class, the primitive
 * values, the references and the raw array bytes, and turns each large enough group into a
 * DuplicateObjects row. The results table shows the class name, the copy count and the waste,
 * sorted by waste. The column helper and the option factory are static and take their owner or
 * column model as arguments.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.collections.primitive.IntList;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.ui.ProgressMonitor;
import com.alvero.util.MathUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Heap inspection listing objects of the same class with identical contents: the same primitive
 * field values and the same referenced objects, or for arrays the same elements. Strings are left
 * to the duplicate strings inspection.
 */
public final class DuplicateObjectsInspection extends HeapInspection {
  private static final String NAME = "Duplicate objects";
  private static final String DISPLAY_NAME = NAME + " inspection";

  private NumberOption minDuplicatesOption;
  private NumberOption minWasteOption;

  public DuplicateObjectsInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot mem, @NotNull ObjectNode nodes,
                                    @NotNull InspectionsPanel parent) {
    super(session, NAME, mem, nodes, "duplicate-objects", parent);
  }

  @Override
  @NotNull
  protected String getUnavailableMessage() {
    // When myDb.isPhd() holds, the run reports PORTABLE_UNAVAILABLE_MESSAGE and skips counting;
    // otherwise the superclass decides.
    if (myDb.isPhd()) {
      return PORTABLE_UNAVAILABLE_MESSAGE;
    }
    return super.getUnavailableMessage();
  }

  @Override
  protected ResultProvider createResults(ObjectNode nodes) {
    // Dereferences both option fields, which stay null until createOptions has run. Their values
    // are read once here, so editing an option only affects the next run.
    return new DuplicateObjectsFinder(getMemPart(), nodes, minDuplicatesOption.getValue(), minWasteOption.getValue(), icons);
  }

  @NotNull
  @Override
  protected String getDescription() {
    return "Find objects of the same class with identical field values, and arrays with identical elements.\n" +
           "Problem: duplicate objects waste memory.\n" +
           "Possible solution: share one instance, e.g. via a cache or a factory returning canonical instances.";
  }

  @Override
  protected InspectionOption[] createOptions() {
    // Keeps each option in a field as well as returning it, because createResults reads their
    // values. A later call replaces both fields with new objects bound to the same setting keys.
    minDuplicatesOption = createMinDuplicatesOption(this);
    minWasteOption = new SizeOption();
    return new InspectionOption[]{minDuplicatesOption, minWasteOption};
  }

  /**
   * The least number of copies a reported group has (this inspection's option and that of the
   * whole duplicates inspection).
   */
  @NotNull
  public static NumberOption createMinDuplicatesOption(@NotNull Inspection owner) {
    // The option is an inner object of owner, so its setting lives under the owner's key, for
    // example inspections.duplicate-objects.min-duplicates here. It defaults to 2, and validate
    // rejects anything lower, because a group of one has no copy.
    return owner.new NumberOption("Minimum number of duplicates:", 2, null, "min-duplicates") {
      @Override
      protected String validate(int number) {
        if (number < 2) return "The value must be 2 or bigger";
        return null;
      }
    };
  }

  @Override
  protected ResultsListener<Item> createResultsView() {
    return new InspectionResultsTable(session, getMemPart(), new ReportName(DISPLAY_NAME), "Run inspection to see the results") {
      @Override
      protected void addColumns(@NotNull ColumnModel<Item> columns) {
        columns.addColumn(nameColumn());
        addDuplicateColumns(columns, "Number of objects with the same contents", "Memory waste (in bytes)");
      }
    };
  }

  /**
   * The Duplicates and Waste columns over DuplicateObjects results, waste the sort column.
   */
  public static void addDuplicateColumns(@NotNull ColumnModel<Item> columns, @NotNull String countDescription,
                                         @NotNull String wasteDescription) {
    // Orders rows by copy count. A row that is not a DuplicateObjects compares equal to
    // everything, and its cell is left unset.
    columns.addColumn(new ColumnDefinition<Item>("Duplicates", (a, b) -> {
      if (a instanceof DuplicateObjects && b instanceof DuplicateObjects) {
        return MathUtil.compare(((DuplicateObjects)a).getCount(), ((DuplicateObjects)b).getCount());
      }
      return 0;
    }, new ColumnCalculator<Item>() {
      @Override
      protected void calculate(@NotNull Item element) {
        if (element instanceof DuplicateObjects) {
          setValue(((DuplicateObjects)element).getCount());
        }
      }
    }, countDescription));
    // Registered with addColumnAsSort, so rows are ordered by wasted bytes. The comparison uses
    // compareLong because waste is a long.
    columns.addColumnAsSort(new ColumnDefinition<Item>("Waste", (a, b) -> {
      if (a instanceof DuplicateObjects && b instanceof DuplicateObjects) {
        return MathUtil.compareLong(((DuplicateObjects)a).wastedBytes, ((DuplicateObjects)b).wastedBytes);
      }
      return 0;
    }, new ColumnCalculator<Item>() {
      @Override
      protected void calculate(@NotNull Item element) {
        if (element instanceof DuplicateObjects) {
          setValue(((DuplicateObjects)element).wastedBytes);
        }
      }
    }, wasteDescription));
  }

  /**
   * Objects of one class that are copies of each other (the same contents here, equal as a whole
   * in WholeDuplicatesInspection); every copy but one is waste. The noun names one copy.
   */
  public static final class DuplicateObjects extends InspectionResult {
    /**
     * Bytes taken by every copy except the first; the Waste column reads this field directly.
     */
    final long wastedBytes;
    @NotNull private final String noun;

    public DuplicateObjects(@NotNull ClassRef classRef, int[] ids, long wastedBytes, @NotNull Icons icons, @NotNull String noun) {
      super(buildDescription(classRef, icons), ids, 0, classRef);
      this.wastedBytes = wastedBytes;
      this.noun = noun;
    }

    @Override
    protected String describeRange(int start, int count) {
      // Formats the size of the range with the noun given at construction, which is "duplicate"
      // for this inspection.
      return ValueFormatter.formatWithNoun(count, noun);
    }
  }

  /**
   * What two duplicates have in common: the class, the primitive values, the referenced objects
   * and the raw data of primitive arrays.
   */
  private static final class Content {
    final int classId;
    @NotNull final long[] values;
    @NotNull final int[] references;
    @Nullable final byte[] data;
    private final int hash;

    Content(int classId, @NotNull long[] values, @NotNull int[] references, @Nullable byte[] data) {
      this.classId = classId;
      this.values = values;
      this.references = references;
      this.data = data;
      // The hash is computed once, at construction. The arrays must not change afterwards, or
      // hash-map lookups and equals would disagree.
      hash = ((classId * 31 + Arrays.hashCode(values)) * 31 + Arrays.hashCode(references)) * 31 + Arrays.hashCode(data);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof Content)) return false;
      Content c = (Content)o;
      // Comparing the cached hashes first rejects unequal keys cheaply. Arrays.equals treats two
      // null data arrays as equal, so objects that are not primitive arrays match on values and
      // references alone.
      return hash == c.hash && classId == c.classId && Arrays.equals(values, c.values) &&
             Arrays.equals(references, c.references) && Arrays.equals(data, c.data);
    }
  }

  static final class DuplicateObjectsFinder implements ResultProvider {
    private final InspectionResult[] results;

    DuplicateObjectsFinder(@NotNull HeapSnapshot heap, @NotNull ObjectNode nodes, int minDuplicates, int minWaste, @NotNull Icons icons) {
      // Maps each distinct content to the ids that share it; every scanned object that is not
      // skipped lands in exactly one list.
      HashMap<Content, IntList> groups = new HashMap<>();
      ProgressMonitor monitor = ProgressMonitor.getInstance();
      // The scan reports over 0 to 90 of the progress range. Calling finish in the finally block
      // ends the monitor even when iteration throws.
      monitor.setRange(0, 90);
      try {
        ProgressMonitor.NodeIterator it = monitor.iterate(nodes);
        while (it.hasNext()) {
          int id = it.next();
          // Class objects and String instances never join a group.
          if (heap.isClassObject(id) || heap.isStringInstance(id)) {
            continue;
          }
          groups.computeIfAbsent(contentOf(heap, id), k -> new IntList(2)).add(id);
        }
      } finally {
        monitor.finish();
      }
      ArrayList<InspectionResult> list = new ArrayList<>();
      for (Map.Entry<Content, IntList> e : groups.entrySet()) {
        int[] ids = e.getValue().toArray();
        // With the default minimum of 2, this drops every object that has no copy.
        if (ids.length < minDuplicates) {
          continue;
        }
        // Every copy is assumed to have the shallow size of the first. For example, 3 copies of a
        // 24-byte object give 24 * 2 = 48 bytes, which is below the 1024-byte SizeOption default,
        // so that group is dropped.
        long waste = heap.getShallowSizeRaw(ids[0]) * (ids.length - 1);
        if (waste < minWaste) {
          continue;
        }
        // Every id in a group shares the key's classId, so the class can be taken from the key.
        ClassInfo classInfo = heap.getClassInfo(e.getKey().classId);
        list.add(new DuplicateObjects(classInfo.getClassKey().getClassFile(), ids, waste, icons, "duplicate"));
      }
      results = InspectionResult.toArray(list);
    }

    @NotNull
    private static Content contentOf(@NotNull HeapSnapshot heap, int id) {
      int classId = heap.getClassId(id);
      boolean array = heap.isArrayLike(id);
      int refCount = heap.getRefCount(id);
      // Slot 0 of an array is its class, the elements follow.
      int first = array ? 1 : 0;
      // Math.max keeps the length at 0 for an array whose only slot is its class.
      int[] references = new int[Math.max(refCount - first, 0)];
      for (int j = first; j < refCount; j++) {
        references[j - first] = heap.referenceAt(id, j);
      }
      long[] values;
      byte[] data = null;
      if (heap.isPrimitiveArray(id)) {
        values = new long[]{heap.getElementCount(id)};
        data = heap.readBytes(id, false);
      } else if (array) {
        values = new long[0];
      } else {
        ClassInfo classInfo = heap.getClassInfo(classId);
        values = new long[classInfo.getPrimitiveFieldCount()];
        for (int i = 0; i < values.length; i++) {
          values[i] = heap.readPrimitiveAt(id, i);
        }
      }
      return new Content(classId, values, references, data);
    }

    @Override
    public InspectionResult[] getResults() {
      // Returns the same array on every call, since it is fixed at construction.
      return results;
    }
  }
}
