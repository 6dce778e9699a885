/*
 * Heap inspection that finds classes with the same name in several class loaders.
 * createResults(ObjectNode) hands the work to SameNameClassSource, which builds SameNameClassGroup
 * rows holding each name's class ids and distinct loader count. createResults() builds the table
 * of those rows, and createResultsView returns it. The inspection has no options.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.StyledText;
import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.ui.ColumnCalculator;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class SameNameClassInspection extends HeapInspection {
  private static final String NAME = "Classes with same name";
  private static final String INSPECTION_NAME = "Classes with same name inspection";

  public SameNameClassInspection(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart, @NotNull ObjectNode scope, @NotNull InspectionsPanel panel) {
    super(session, NAME, memPart, scope, "classes-with-same-name", panel);
  }

  protected InspectionResultsTable createResults() {
    return new SameNameClassResults(session, getMemPart());
  }

  @Override
  protected ResultProvider createResults(ObjectNode scope) {
    // The scan runs in the SameNameClassSource constructor, so building it does all the work for
    // the given scope.
    return new SameNameClassSource(getMemPart(), scope);
  }

  @Override
  protected @NotNull String getDescription() {
    return "Finds identically named classes loaded in multiple class loaders.";
  }

  @Override
  protected InspectionOption[] createOptions() {
    // Returns an empty array rather than null, because the inspection has no settings.
    return new InspectionOption[0];
  }

  @Override
  protected ResultsListener createResultsView() {
    return createResults();
  }

  private final class SameNameClassResults extends InspectionResultsTable {
    public SameNameClassResults(@NotNull SessionComponent session, @NotNull HeapSnapshot memPart) {
      super(session, memPart, new ReportName(INSPECTION_NAME), "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull ColumnModel<Item> model) {
      model.addColumn(new ColumnDefinition<Item>("Class Name", new ItemComparator(heap), new ItemNode(SameNameClassInspection.this.session.getIcons(), heap)));
      // This is the sort column; groups compare by distinct loader count, and any other pair
      // compares as equal.
      model.addColumnAsSort(new ColumnDefinition<Item>("Class Loaders",
        (item1, item2) -> {
          if (item1 instanceof SameNameClassGroup && item2 instanceof SameNameClassGroup) {
            return MathUtil.compare(((SameNameClassGroup)item1).classLoaderCount, ((SameNameClassGroup)item2).classLoaderCount);
          }
          return 0;
        }, new ColumnCalculator() {
        protected void fillCell(@NotNull Item item) {
          if (item instanceof SameNameClassGroup) {
            // Only group rows get a loader count; other items leave the cell unset.
            setValue(((SameNameClassGroup)item).classLoaderCount);
          }
        }

        @Override
        protected void calculate(@NotNull Object obj) {
          fillCell((Item)obj);
        }
      }, "How many class loaders have a class with this name"));
    }
  }

  /**
   * One row per duplicated class name; its count is the number of distinct loaders, which can be
   * less than the number of classes it holds.
   */
  static final class SameNameClassGroup extends InspectionResult {
    private final int classLoaderCount;

    public SameNameClassGroup(ClassRef classRef, int classLoaders, int[] ids) {
      // The row's label is the plain full class name rather than a buildDescription result.
      super(toClassNameKey(classRef.getFullName()), ids, 0L, classRef);

      classLoaderCount = classLoaders;
    }

    /**
     * Wraps the name in a StyledText with no styling applied.
     */
    protected static @NotNull StyledText toClassNameKey(@NotNull String name) {
      StyledText key = new StyledText();
      key.appendText(name);
      return key;
    }

    @Override
    protected String describeRange(int fromI, int toI) {
      // The range is ignored; the text depends only on the class's simple name, so every range of
      // one group reads the same.
      ClassRef classRef = getDetails();
      if (classRef == null) {
        // A group without details is treated as an assertion failure before the simple name is
        // read.
        Assertions.fail();
      }
      return "Classes " + classRef.getSimpleName();
    }
  }
}
