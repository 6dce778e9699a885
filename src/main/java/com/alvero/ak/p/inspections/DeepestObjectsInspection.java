/*
 * Lists the objects in a selection that lie the most reference steps away from a GC root, so that
 * long chains such as linked lists, queues or trees stand out. createOptions builds the
 * object-count and depth-limit options, and createResults reads both when it builds a
 * DistanceGroups, so the options must exist before results are requested. DistanceGroups returns
 * DeepestObjectsGroup rows, which DeepestObjectsResults shows sorted by distance, with an
 * object-count column. Groups cut off by the depth limit show their distance as a lower bound.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.component.SessionComponent;
import com.alvero.export.ReportName;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class DeepestObjectsInspection extends HeapInspection {
  private static final String TITLE = "Objects with biggest distance to nearest GC root";
  private static final String INSPECTION_TITLE = TITLE + " inspection";

  /**
   * Both option fields stay null until createOptions runs, and createResults dereferences them.
   */
  private Inspection.NumberOption maxObjectCountOption;
  private Inspection.NumberOption depthLimitOption;

  public DeepestObjectsInspection(@NotNull SessionComponent sessionComponent, @NotNull HeapSnapshot heap, @NotNull ObjectNode objects, @NotNull InspectionsPanel inspectionsPanel) {
    super(sessionComponent, TITLE, heap, objects, "deepest-objects", inspectionsPanel);
    // Java requires the super call to come first, so these null checks run only after the
    // superclass constructor has already received the arguments.
    if (sessionComponent == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (heap == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (objects == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    if (inspectionsPanel == null) throw new IllegalArgumentException("Parameter 4 must not be null");
  }

  protected InspectionResultsTable createTable() {
    return new DeepestObjectsResults(getMemPart());
  }

  @Override
  protected ResultProvider createResults(ObjectNode objects) {
    // maxObjectCount caps the number of objects kept across all groups together, not per group,
    // and the depth limit stops the breadth-first walk.
    return new DistanceGroups(getMemPart(), objects, maxObjectCountOption.getValue(), depthLimitOption.getValue(), icons);
  }

  @Override
  protected @NotNull String getDescription() {
    return "Find objects with longest paths to GC root.\nIntention: helps finding longest chains of objects such as linked lists, queues, trees etc.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions() {
    // Defaults are 50 objects and a depth of 100000. Each option's validate rejects values below
    // 1.
    maxObjectCountOption = new MaxObjectCountOption(this, "Show up to ", 50, " objects with biggest distance", "max-object-count");
    depthLimitOption = new DepthLimitOption(this, "Depth limit ", 100000, "", "depth-limit");
    return new Inspection.InspectionOption[]{
      maxObjectCountOption,
      depthLimitOption
    };
  }

  @Override
  protected ResultsListener createResultsView() {
    return createTable();
  }

  private final class DeepestObjectsResults extends InspectionResultsTable {
    public DeepestObjectsResults(HeapSnapshot heap) {
      // The last text is what the table shows before the inspection has run.
      super(DeepestObjectsInspection.this.session, heap, new ReportName(INSPECTION_TITLE), "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull ColumnModel<Item> model) {
      if (model == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      model.addColumn(new ColumnDefinition<>("Name", new ItemComparator(heap), new ItemNode(session.getIcons(), heap)));
      // This is the sort column. getTotalSize holds the distance that DeepestObjectsGroup passed
      // to its superclass, not a byte size. Any pair that isn't two groups compares as equal.
      model.addColumnAsSort(new ColumnDefinition<Item>("Distance to GC Root", (o1, o2) -> {
        if (o1 instanceof DeepestObjectsGroup && o2 instanceof DeepestObjectsGroup) {
          return MathUtil.compareValues(((DeepestObjectsGroup)o1).getTotalSize(), ((DeepestObjectsGroup)o2).getTotalSize());
        }
        return 0;
      }, new ColumnCalculator<Item>() {
        @Override
        protected void calculate(@NotNull Item item) {
          if (item == null) throw new IllegalArgumentException("Parameter 1 must not be null");
          if (item instanceof DeepestObjectsGroup) {
            DeepestObjectsGroup group = (DeepestObjectsGroup)item;
            setValue(group.getTotalSize());
            // Percent display is off because a distance is not a share of any total.
            setShowPercent(false);
            // A group at the depth limit may really lie deeper. With a limit of 100000, its cell
            // reads ">= 100000".
            if (group.lowerBoundOnly) {
              addPrefix(">= ");
            }
          }
        }

      }, "Distance to the nearest GC root"));
      // Compares groups by how many objects they hold.
      model.addColumn(new ColumnDefinition<Item>("Object count", (o1, o2) -> {
        if (o1 instanceof DeepestObjectsGroup && o2 instanceof DeepestObjectsGroup) {
          return MathUtil.compare(((DeepestObjectsGroup)o1).size(), ((DeepestObjectsGroup)o2).size());
        }
        return 0;
      }, new ColumnCalculator<Item>() {
        @Override
        protected void calculate(@NotNull Item item) {
          if (item == null) throw new IllegalArgumentException("Parameter 1 must not be null");
          if (item instanceof DeepestObjectsGroup) {
            setValue(((DeepestObjectsGroup)item).size());
          }
        }

      }, "Object count"));
    }
  }

  /**
   * One result row per pair of distance and class, holding the indices of the matching objects.
   * lowerBoundOnly marks rows whose distance is only the depth limit.
   */
  static final class DeepestObjectsGroup extends InspectionResult {
    final boolean lowerBoundOnly;

    public DeepestObjectsGroup(@NotNull ClassRef type, int[] objectIndices, long distance, boolean lowerBoundOnly, @NotNull Icons icons) {
      // The distance goes into the superclass size slot, which the distance column reads back
      // through getTotalSize.
      super(buildDescription(type, icons), objectIndices, distance, type);
      if (type == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (icons == null) throw new IllegalArgumentException("Parameter 5 must not be null");
      this.lowerBoundOnly = lowerBoundOnly;
    }

    @Override
    protected String describeRange(int startIndex, int inRange) {
      // Child ranges are labelled only by their object count, and startIndex is not used.
      return ValueFormatter.formatWithNoun(inRange, "object");
    }
  }
}
