/*
 * Heap inspection that lists arrays with a lower bound other than zero in some dimension, grouped
 * by array class. createResults(ObjectNode) hands the scan to NonZeroArraySource, which groups
 * matches into NonZeroArrayGroup rows. createResults() builds the table with a name column and an
 * array-count column, and createResultsView returns that table. The inspection has no options.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class NonZeroArrayInspection extends HeapInspection {
  private static final String NAME = "Non-zero-based arrays";
  private static final String INSPECTION_NAME = "Non-zero-based arrays inspection";

  public NonZeroArrayInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart, @NotNull ObjectNode scope, InspectionsPanel panel) {
    super(session, NAME, memPart, scope, "non-zero-based-arrays", panel);
  }

  protected InspectionResultsTable createResults() {
    // Anonymous table with a name column and an array-count column, which is the one used for
    // sorting.
    return new InspectionResultsTable(session, getMemPart(), new ReportName(INSPECTION_NAME), "Run inspection to see the results") {
      @Override
      protected void addColumns(@NotNull ColumnModel<Item> model) {
        model.addColumn(nameColumn());
        model.addColumnAsSort(new ColumnDefinition<>("Arrays",
          (item1, item2) -> {
            // Only pairs of groups are ordered, by member count; any other pair compares as equal,
            // so those rows keep their relative order only if the sort is stable.
            if (item1 instanceof NonZeroArrayGroup && item2 instanceof NonZeroArrayGroup) {
              return MathUtil.compare(((NonZeroArrayGroup)item1).size(), ((NonZeroArrayGroup)item2).size());
            }
            return 0;
          },
          new ColumnCalculator() {
            protected void fillCell(@NotNull Item item) {
              // The count cell is filled only for group rows, so other items show no count.
              if (item instanceof NonZeroArrayGroup) {
                setValue(((NonZeroArrayGroup) item).size());
              }
            }

            @Override
            protected void calculate(@NotNull Object obj) {
              fillCell((Item)obj);
            }
          },
          "Array count"));
      }
    };
  }

  @Override
  protected ResultProvider createResults(ObjectNode scope) {
    return new NonZeroArraySource(getMemPart(), scope, icons);
  }

  @Override
  protected @NotNull String getDescription() {
    return "Find non-zero-based arrays.\nNon-zero-based arrays can cause performance and portability problems.";
  }

  @Override
  protected InspectionOption[] createOptions() {
    // Returns an empty array rather than null, so there are no settings to show.
    return new InspectionOption[0];
  }

  @Override
  protected ResultsListener createResultsView() {
    return createResults();
  }

  /**
   * One result row per array class, holding the ids of its non-zero-based arrays.
   */
  static final class NonZeroArrayGroup extends InspectionResult {
    public NonZeroArrayGroup(@NotNull ClassRef classRef, int[] ids, @NotNull Icons icons) {
      super(buildDescription(classRef, icons), ids, 0L, classRef);
    }

    @Override
    protected String describeRange(int fromI, int toI) {
      // Only toI is used, as the array count in the description; fromI is ignored.
      return ValueFormatter.formatWithNoun(toI, "array");
    }
  }
}
