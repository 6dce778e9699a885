/*
 * Reports reference arrays with a high share of null elements, and NullSparseResults does the
 * search. createOptions sets the ratio and size option fields that createResults dereferences, so
 * it has to run first. createResults records the byte size of the inspected subset and passes the
 * option values to NullSparseResults. ResultsTable shows the per-class result rows with their
 * precomputed percent and waste. NodeRef rows for single arrays recompute these values through the
 * static helpers of NullSparseResults, and the table sorts by waste.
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

public final class SparseArraysInspection extends HeapInspection {

  private Inspection.NumberOption minSparseRatio;
  private Inspection.NumberOption minSize;
  /**
   * Byte size of the inspected subset. createResults sets it and the waste column passes it to
   * setTotal; it stays 0 until a run.
   */
  private long totalSize;

  public SparseArraysInspection(@NotNull final SessionComponent session, @NotNull final HeapSnapshot database, @NotNull final ObjectNode sub,
                                @NotNull final InspectionsPanel parent) {
    super(session, NAME, database, sub, "sparse-arrays", parent);
  }

  protected InspectionResultsTable createTableModel() {
    return new ResultsTable(getMemPart());
  }

  @Override
  protected ResultProvider createResults(final ObjectNode sub) {
    // Stored before the search so that the waste cells of this run have a total to pass along.
    totalSize = sub.getMemPart().getSizeCalculator().sizeOfSet(sub);

    return new NullSparseResults(getMemPart(), sub, minSparseRatio.getValue(), minSize.getValue(), icons);
  }

  @Override
  @NotNull
  protected String getDescription() {
    return "Find arrays with big number of 'null' elements.\n"
           + "Problem: possible memory waste.\n"
           + "Possible solution: use alternate data structures e.g. maps or rework algorithms.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions() {
    // Default is 50 percent. validate returns a message for values below 1 and null otherwise.
    minSparseRatio = new Inspection.NumberOption("Show arrays with at least ", 50, "% of 'null' elements", "min-sparse-ratio") {
      @Override
      protected String validate(int value) {
        if (value < 1) return "The value must be 1 or bigger";
        return null;
      }
    };
    // The minimum element count an array needs, default 10, which NullSparseResults compares with
    // refCount minus one.
    minSize = new Inspection.NumberOption(10);
    return new Inspection.InspectionOption[] {minSparseRatio, minSize};
  }

  @Override
  protected ResultsListener createResultsView() {
    return createTableModel();
  }

  private final class ResultsTable extends InspectionResultsTable {
    public ResultsTable(@NotNull HeapSnapshot parent) {
      super(SparseArraysInspection.this.session, parent, new ReportName(INSPECTION_NAME), "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull ColumnModel<Item> model) {
      model.addColumn(new ColumnDefinition<Item>("Name", new ItemComparator(heap), new ItemNode(SparseArraysInspection.this.icons, heap)));
      
      // Sorts by how many arrays a class row groups. Any pair that is not two result rows compares
      // equal.
      model.addColumn(new ColumnDefinition<Item>("Arrays", new Comparator<Item>() {
        public int compare(Item left, Item right) {
          if (left instanceof SparseArrayResult && right instanceof SparseArrayResult) {
            return MathUtil.compare(((SparseArrayResult) left).size(), ((SparseArrayResult) right).size());
          } else {
            return 0;
          }
        }
      }, new ColumnCalculator() {
        protected void updateValue(@NotNull final Item item) {
          if (item instanceof SparseArrayResult) {
            setValue(((SparseArrayResult)item).size());
          }
        }
        @Override
        protected void calculate(@NotNull final Object value) {
          updateValue((Item)value);
        }
      }, "Sparse array count"));

      // Added as the sort column, so rows start ordered by waste. Result rows compare their stored
      // sums, two array-like NodeRef rows recompute waste per node, and any mixed pair compares
      // equal.
      model.addColumnAsSort(new ColumnDefinition<Item>("Waste", new Comparator<Item>() {
        public int compare(Item left, Item right) {
          if (left instanceof SparseArrayResult && right instanceof SparseArrayResult) {
            return MathUtil.compareLongs(((SparseArrayResult) left).wastedBytes, ((SparseArrayResult) right).wastedBytes);
          } else if (left instanceof NodeRef && right instanceof NodeRef) {
            final int l = ((NodeRef)left).getNodeId();
            final int r = ((NodeRef)right).getNodeId();
            if (heap.isArrayLike(l) && heap.isArrayLike(r)) {
              return MathUtil.compare(NullSparseResults.getWaste(heap, l), NullSparseResults.getWaste(heap, r));
            }
          }
          return 0;
        }
      }, new WasteColumn(), "Memory waste (in bytes)"));

      // Same pattern as the waste comparator, using the stored or the recomputed null percent.
      model.addColumn(new ColumnDefinition<Item>("% of 'null'", new Comparator<Item>() {
        public int compare(Item left, Item right) {
          if (left instanceof SparseArrayResult && right instanceof SparseArrayResult) {
            return MathUtil.compare(((SparseArrayResult) left).nullPercent, ((SparseArrayResult) right).nullPercent);
          } else if (left instanceof NodeRef && right instanceof NodeRef) {
            final int l = ((NodeRef)left).getNodeId();
            final int r = ((NodeRef)right).getNodeId();
            if (heap.isArrayLike(l) && heap.isArrayLike(r)) {
              return MathUtil.compare(NullSparseResults.getNullPercent(heap, l), NullSparseResults.getNullPercent(heap, r));
            }
          }
          return 0;
        }
      }, new PercentNullColumn(), "The percent of array elements with 'null' value"));
    }

    private final class PercentNullColumn extends ColumnCalculator {
      protected void updateValue(@NotNull final Item item) {
        if (item instanceof SparseArrayResult) {
          setValue(((SparseArrayResult)item).nullPercent);
        } else if (item instanceof NodeRef) {
          final int node = ((NodeRef)item).getNodeId();
          // Only rows with edge index -1 get a value, and a 0 percent leaves the cell empty; the %
          // suffix is set in every branch.
          if (((NodeRef)item).getEdgeIndex() == -1 && heap.isArrayLike(node)) {
            final int percent = NullSparseResults.getNullPercent(heap, node);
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

    private final class WasteColumn extends ColumnCalculator {

      protected void updateValue(@NotNull final Item item) {
        if (item instanceof SparseArrayResult) {
          setValue(((SparseArrayResult)item).wastedBytes);
          setTotal(totalSize);
        } else if (item instanceof NodeRef) {
          // As in the percent column, only NodeRef rows with edge index -1 get a value, and that
          // value is set against totalSize.
          if (((NodeRef)item).getEdgeIndex() == -1) {
            setValue(NullSparseResults.getWaste(heap, ((NodeRef)item).getNodeId()));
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
   * One row per class: the grouped array nodes plus the null percent and waste that
   * NullSparseResults summed over them.
   */
  static final class SparseArrayResult extends InspectionResult {
    private final int nullPercent;
    private final long wastedBytes;

    public SparseArrayResult(@NotNull final ClassRef cls, final int[] nodes, final int nullPercent, final long wastedBytes, @NotNull final Icons icons) {
      super(buildDescription(cls, icons), nodes, 0, cls);
      this.nullPercent = nullPercent;
      this.wastedBytes = wastedBytes;
    }

    @Override
    protected String describeRange(int left, int right) {
      // Only the right bound is used, as the count of arrays the range covers.
      return ValueFormatter.formatWithNoun(right, "array");
    }
  }

  /**
   * NAME goes to the superclass constructor, and INSPECTION_NAME names the report of the results
   * table.
   */
  private static final String NAME = "Sparse arrays";
  private static final String INSPECTION_NAME = "Sparse arrays inspection";
}
