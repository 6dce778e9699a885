/*
 * Defines the heap inspection that reports classes with many separate zero-length array instances.
 * ZeroLengthArrayFinder runs with the size option as its byte threshold and produces one
 * ZeroLengthArray row per class. The table shows the class name, the number of instances and the
 * wasted bytes, and rows are sorted by waste. Rows have no child elements, so the tree hides its
 * root handles. The option field is assigned only in createOptions, so that method must run before
 * results are computed.
 */
package com.alvero.ak.p.inspections;

import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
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

import org.jetbrains.annotations.NotNull;

public final class ZeroLengthArrayInspection extends HeapInspection {
  private static final String NAME = "Zero length arrays";
  private static final String INSPECTION_NAME = "Zero length arrays inspection";

  private Inspection.NumberOption zeroLengthOption;

  public ZeroLengthArrayInspection(@NotNull final SessionComponent session, @NotNull final HeapSnapshot memPart,
                                   @NotNull final ObjectNode root, @NotNull final InspectionsPanel owner) {
    super(session, NAME, memPart, root, "zero-length-arrays", owner);
  }

  protected InspectionResultsTable createResults() {
    return new InspectionResultsTable(session, getMemPart(), new ReportName(INSPECTION_NAME), "Run inspection to see the results") {
      {
        // Rows never expand, because ZeroLengthArray reports size 0, so the expand handles would
        // serve no purpose.
        tree.setRootHandlesVisible(false);
      }

      @Override
      protected void addColumns(@NotNull final ColumnModel<Item> columns) {
        columns.addColumn(nameColumn());
        columns.addColumn(new ColumnDefinition<>("Duplicates", (o1, o2) -> {
          if (o1 instanceof ZeroLengthArray && o2 instanceof ZeroLengthArray) {
            return MathUtil.compare(((ZeroLengthArray) o1).length, ((ZeroLengthArray) o2).length);
          }
          return 0;
        }, new ColumnCalculator() {
          protected void measure(@NotNull final Item object) {
            // Any InspectionResult with a positive count shows that count; ZeroLengthArray
            // overrides getCount to return its number of arrays.
            if (object instanceof InspectionResult) {
              final long count = ((InspectionResult) object).getCount();
              if (count > 0) {
                setValue(count);
              }
            }
          }

          @Override
          protected void calculate(@NotNull final Object object) {
            measure((Item) object);
          }
        }, "Zero-length array count"));
        // The waste column is the sort column. Only ZeroLengthArray pairs are ordered by waste,
        // and every other pair compares as equal.
        columns.addColumnAsSort(new ColumnDefinition<>("Waste", (o1, o2) -> {
          if (o1 instanceof ZeroLengthArray && o2 instanceof ZeroLengthArray) {
            return MathUtil.compareLongs(((ZeroLengthArray) o1).wasteBytes, ((ZeroLengthArray) o2).wasteBytes);
          }
          return 0;
        }, new ColumnCalculator() {
          protected void measure(@NotNull final Item object) {
            if (object instanceof ZeroLengthArray) {
              final long waste = ((ZeroLengthArray) object).wasteBytes;
              if (waste > 0) {
                setValue(waste);
              }
            }
          }

          @Override
          protected void calculate(@NotNull final Object object) {
            measure((Item) object);
          }
        }, "Memory waste (in bytes)"));
      }
    };
  }

  @Override
  protected ResultProvider createResults(final ObjectNode filtered) {
    final HeapSnapshot memPart = getMemPart();
    // The size option value is passed as the minimum waste in bytes a class must reach to be
    // listed.
    return new ZeroLengthArrayFinder(memPart, filtered, zeroLengthOption.getValue(), icons);
  }

  @Override
  @NotNull
  protected String getDescription() {
    return "Find multiple instances of zero-length arrays of particular type.\n" +
        "Problem: memory waste and additional load for garbage collector.\n" +
        "Possible solution: use per class empty array singleton, e.g. via a static field in the class.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions() {
    // Assigned here and read in createResults, so options must be created before the inspection
    // runs.
    zeroLengthOption = new Inspection.SizeOption();
    return new Inspection.InspectionOption[]{zeroLengthOption};
  }

  @Override
  protected ResultsListener createResultsView() {
    return createResults();
  }

  /**
   * One row per array class, carrying the grouped array nodes, their count, and the waste figure
   * that ZeroLengthArrayFinder computed.
   */
  static final class ZeroLengthArray extends InspectionResult {
    private final int length;
    private final long wasteBytes;

    public ZeroLengthArray(@NotNull final ClassRef classRef, final int[] nodes, final long wasteBytes, @NotNull final Icons icons) {
      super(buildDescription(classRef, icons), nodes, wasteBytes, classRef);
      length = nodes.length;
      this.wasteBytes = wasteBytes;
    }

    @Override
    protected String describeRange(final int index, final int count) {
      return ValueFormatter.formatWithNoun(count, "array");
    }

    @Override
    public int getCount() {
      return length;
    }

    /**
     * Returns 0 so the row shows no child elements, even though it holds the array nodes and their
     * count.
     */
    @Override
    public int size() {
      return 0;
    }

    @Override
    @NotNull
    public Item getElement(final int index) {
      // Never reached in normal use, because size reports no elements.
      throw new UnsupportedOperationException();
    }
  }
}
