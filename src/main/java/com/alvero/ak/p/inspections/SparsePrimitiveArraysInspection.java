/*
 * Reports primitive arrays whose percent from PrimitiveSparseResults.getZeroPercent is high, and
 * PrimitiveSparseResults does the search. createOptions builds the ratio and size option fields
 * that createResults later dereferences, so it has to run first. createResults records the byte
 * size of the subset and starts the search. For a PHD dump getUnavailableMessage returns its own
 * text, which matches the empty result that PrimitiveSparseResults gives there.
 * PrimitiveResultsTable shows one row per class with stored values, recomputes values for
 * single-array NodeRef rows, and sorts by waste.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.export.ReportName;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.MathUtil;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public final class SparsePrimitiveArraysInspection extends HeapInspection {

  private Inspection.NumberOption minSparseRatio;
  private Inspection.NumberOption minSize;
  /**
   * Byte size of the inspected subset, set in createResults and passed to setTotal by the waste
   * column; it stays 0 before a run.
   */
  private long totalSize;

  public SparsePrimitiveArraysInspection(@NotNull final SessionComponent session, @NotNull final HeapSnapshot database, @NotNull final ObjectNode sub,
                                         @NotNull final InspectionsPanel parent) {
    super(session, NAME, database, sub, "sparse-primitive-arrays", parent);
  }

  protected InspectionResultsTable createTableModel() {
    return new PrimitiveResultsTable(getMemPart());
  }

  @Override
  @NotNull
  protected String getUnavailableMessage() {
    // Same PHD test as in PrimitiveSparseResults, which yields no rows for such dumps. Every other
    // case defers to the superclass message.
    if (myDb.isPhd()) {
      return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
    }
    return super.getUnavailableMessage();
  }

  @Override
  protected ResultProvider createResults(final ObjectNode sub) {
    // Recorded before the search so that the waste cells of this run can report against the subset
    // size.
    totalSize = sub.getMemPart().getSizeCalculator().sizeOfSet(sub);
    return new PrimitiveSparseResults(getMemPart(), sub, minSparseRatio.getValue(), minSize.getValue(), icons);
  }

  @Override
  @NotNull
  protected String getDescription() {
    return "Find arrays of primitive types with big number of 0 elements.\n" + "Problem: possible memory waste.\n"
           + "Possible solution: use alternate data structures e.g. maps or rework algorithms.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions() {
    // Default is 50 percent. Values below 1 get an error message, and null is returned for the
    // rest.
    minSparseRatio = new Inspection.NumberOption("Show arrays with at least ", 50, "% of 0 elements", "min-sparse-ratio") {
      @Override
      protected String validate(int value) {
        if (value < 1) return "The value must be 1 or bigger";
        return null;
      }
    };
    // The minimum element count, default 100. PrimitiveSparseResults compares it with the heap's
    // element count for each array.
    minSize = new Inspection.NumberOption(100);
    return new Inspection.InspectionOption[] {this.minSparseRatio, this.minSize};
  }

  @Override
  protected ResultsListener createResultsView() {
    return createTableModel();
  }

  private final class PrimitiveResultsTable extends InspectionResultsTable {
    public PrimitiveResultsTable(@NotNull final HeapSnapshot parent) {
      super(SparsePrimitiveArraysInspection.this.session, parent, new ReportName(INSPECTION_NAME), "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull ColumnModel<Item> model) {
      model.addColumn(new ColumnDefinition<Item>("Name", new ItemComparator(heap), new ItemNode(SparsePrimitiveArraysInspection.this.icons, heap)));
      
      // Orders class rows by how many arrays each groups. Every other pair compares equal, so
      // single-array rows keep their relative order here.
      model.addColumn(new ColumnDefinition<Item>("Arrays", new Comparator<Item>() {
        public int compare(Item left, Item right) {
          if (left instanceof PrimitiveSparseArrayResult && right instanceof PrimitiveSparseArrayResult) {
            return MathUtil.compare(((PrimitiveSparseArrayResult) left).size(), ((PrimitiveSparseArrayResult) right).size());
          } else {
            return 0;
          }
        }
      }, new ColumnCalculator() {
        protected void updateValue(@NotNull final Item item) {
          if (item instanceof PrimitiveSparseArrayResult) {
            setValue(((PrimitiveSparseArrayResult)item).size());
          }
        }
        @Override
        protected void calculate(@NotNull final Object value) {
          updateValue((Item)value);
        }
      }, "Sparse array count"));

      // This is the default sort column. Result rows compare their stored long sums, and two
      // array-like NodeRef rows recompute bytes per node.
      model.addColumnAsSort(new ColumnDefinition<Item>("Waste", new Comparator<Item>() {
        public int compare(Item left, Item right) {
          if (left instanceof PrimitiveSparseArrayResult && right instanceof PrimitiveSparseArrayResult) {
            return MathUtil.compareLongs(((PrimitiveSparseArrayResult) left).wastedBytes, ((PrimitiveSparseArrayResult) right).wastedBytes);
          } else if (left instanceof NodeRef && right instanceof NodeRef) {
            final int l = ((NodeRef)left).getNodeId();
            final int r = ((NodeRef)right).getNodeId();
            if (heap.isArrayLike(l) && heap.isArrayLike(r)) {
              // Reached only when both nodes pass isArrayLike. getWastedBytes then reads each
              // node's element type and size before multiplying.
              return MathUtil.compareLongs(PrimitiveSparseResults.getWastedBytes(heap, l), PrimitiveSparseResults.getWastedBytes(heap, r));
            }
          }

          // Mixed pairs, or pairs where a node is not array-like, count as equal.
          return 0;
        }
      }, new PrimitiveWasteColumn(), "Memory waste (in bytes)"));

      // Result rows compare by stored zeroPercent. Two array rows recompute it with
      // getZeroPercent, which returns the percent of zero elements.
      model.addColumn(new ColumnDefinition<Item>("% of 0", new Comparator<Item>() {
        public int compare(Item left, Item right) {
          if (left instanceof PrimitiveSparseArrayResult && right instanceof PrimitiveSparseArrayResult) {
            return MathUtil.compare(((PrimitiveSparseArrayResult) left).zeroPercent, ((PrimitiveSparseArrayResult) right).zeroPercent);
          } else if (left instanceof NodeRef && right instanceof NodeRef) {
            final int l = ((NodeRef)left).getNodeId();
            final int r = ((NodeRef)right).getNodeId();
            if (heap.isArrayLike(l) && heap.isArrayLike(r)) {
              return MathUtil.compare(PrimitiveSparseResults.getZeroPercent(heap, l), PrimitiveSparseResults.getZeroPercent(heap, r));
            }
          }
          return 0;
        }
      }, new PercentZeroColumn(), "The percent of array elements equal to 0"));
    }

    /**
     * Fills result rows from the stored percent, and NodeRef rows from any array-like node
     * whatever their edge index. A 0 percent leaves the cell blank, and the % suffix is set in
     * every branch.
     */
    private final class PercentZeroColumn extends ColumnCalculator {
      protected void updateValue(@NotNull final Item item) {
        if (item instanceof PrimitiveSparseArrayResult) {
          setValue(((PrimitiveSparseArrayResult)item).zeroPercent);
        } else if (item instanceof NodeRef) {
          final int node = ((NodeRef)item).getNodeId();
          if (heap.isArrayLike(node)) {
            final int percent = PrimitiveSparseResults.getZeroPercent(heap, node);
            if (percent > 0) setValue(percent);
          }
        } else {
          MathUtil.shouldNotReachHere();
        }
        setSuffix("%");
      }

      @Override
      protected void calculate(@NotNull final Object value) {
        updateValue((Item)value);
      }
    }

    /**
     * Result rows show their stored byte sum, and NodeRef rows with edge index -1 show bytes
     * recomputed for their node. Both are set against totalSize.
     */
    private final class PrimitiveWasteColumn extends ColumnCalculator {
      protected void updateValue(@NotNull final Item item) {
        if (item instanceof PrimitiveSparseArrayResult) {
          setValue(((PrimitiveSparseArrayResult)item).wastedBytes);
          setTotal(totalSize);
        } else if (item instanceof NodeRef) {
          if (((NodeRef)item).getEdgeIndex() == -1) {
            setValue(PrimitiveSparseResults.getWastedBytes(heap, ((NodeRef)item).getNodeId()));
            setTotal(totalSize);
          }
        } else {
          MathUtil.shouldNotReachHere();
        }
      }

      @Override
      protected void calculate(@NotNull final Object value) {
        updateValue((Item)value);
      }
    }
  }

  /**
   * One row per class: the grouped array nodes, and the percent and waste that
   * PrimitiveSparseResults summed over them.
   */
  static final class PrimitiveSparseArrayResult extends InspectionResult {
    private final int zeroPercent;
    private final long wastedBytes;

    public PrimitiveSparseArrayResult(@NotNull ClassRef type, final int[] nodes, final int zeroPercent, final long wastedBytes, @NotNull final Icons icons) {
      super(buildDescription(type, icons), nodes, 0, type);
      this.zeroPercent = zeroPercent;
      this.wastedBytes = wastedBytes;
    }

    @Override
    protected String describeRange(int left, int right) {
      // Only the right bound is used, as the count of arrays the range covers.
      return ValueFormatter.formatWithNoun(right, "array");
    }
  }

  /**
   * NAME is passed to the superclass constructor, and INSPECTION_NAME names the report of the
   * results table.
   */
  private static final String NAME = "Sparse primitive arrays";
  private static final String INSPECTION_NAME = "Sparse primitive arrays inspection";
}
