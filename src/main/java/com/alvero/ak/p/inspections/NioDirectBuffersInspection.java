/*
 * Reports the native memory held by NIO direct buffers, which lies outside the Java heap.
 * createResults builds a DirectBufferGroups over the getMemPart snapshot. The table shows one row
 * per buffer class with its buffer count and summed native bytes, sorted by native memory. Single
 * object rows get their own native size through DirectBufferGroups.nativeSize. There are no
 * options, and when the database reports isPhd the inspection is marked unavailable, matching the
 * empty result DirectBufferGroups returns there.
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
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.obfuscator.ClassRef;
import com.alvero.util.MathUtil;

import org.jetbrains.annotations.NotNull;

public final class NioDirectBuffersInspection extends HeapInspection {
  private static final String TITLE = "NIO direct buffers native memory usage";
  private static final String INSPECTION_TITLE = TITLE + " inspection";

  /**
   * Java requires the super call to come first, so these null checks run only after the superclass
   * has already received the arguments.
   */
  public NioDirectBuffersInspection(@NotNull SessionComponent sessionComponent, @NotNull HeapSnapshot heap, @NotNull ObjectNode objects, @NotNull InspectionsPanel inspectionsPanel) {
    super(sessionComponent, TITLE, heap, objects, "direct-buffers", inspectionsPanel);
    if (sessionComponent == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (heap == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (objects == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    if (inspectionsPanel == null) throw new IllegalArgumentException("Parameter 4 must not be null");
  }

  protected InspectionResultsTable createTable() {
    return new NioDirectBuffersResults(getMemPart());
  }

  @Override
  protected @NotNull String getUnavailableMessage() {
    // The PHD check comes before the superclass message, so it takes priority over whatever the
    // superclass would report.
    if (myDb.isPhd()) return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
    String s = super.getUnavailableMessage();
    // Rejects a null superclass message because this override is declared @NotNull.
    if (s == null) throw new IllegalStateException("Method must not return null");
    return s;
  }

  @Override
  protected ResultProvider createResults(ObjectNode objects) {
    return new DirectBufferGroups(getMemPart(), objects, icons);
  }

  @Override
  protected @NotNull String getDescription() {
    return "Show native memory usage of NIO direct buffers.\nDirect buffers allocate memory outside the Java heap, thus contributing to overall JVM process memory usage.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions() {
    // An empty array, because the inspection takes no settings.
    return new Inspection.InspectionOption[0];
  }

  @Override
  protected ResultsListener createResultsView() {
    return createTable();
  }

  private final class NioDirectBuffersResults extends InspectionResultsTable {
    public NioDirectBuffersResults(HeapSnapshot heap) {
      super(NioDirectBuffersInspection.this.session, heap, new ReportName(INSPECTION_TITLE), "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull ColumnModel<Item> model) {
      if (model == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      // Name column, shared with other heap views through ItemComparator and ItemNode.
      model.addColumn(new ColumnDefinition<>("Direct Buffers", new ItemComparator(heap), new ItemNode(session.getIcons(), heap)));
      // Compares only groups, by the number of buffers they hold. All other pairs compare as
      // equal.
      model.addColumn(new ColumnDefinition<Item>("Count", (o1, o2) -> {
        if (o1 instanceof DirectBufferGroup && o2 instanceof DirectBufferGroup) {
          return MathUtil.compare(((DirectBufferGroup)o1).size(), ((DirectBufferGroup)o2).size());
        }
        return 0;
      }, new ColumnCalculator<Item>() {
        @Override
        protected void calculate(@NotNull Item item) {
          if (item == null) throw new IllegalArgumentException("Parameter 1 must not be null");
          if (item instanceof DirectBufferGroup) {
            setValue(((DirectBufferGroup)item).size());
          }
        }

      }, "Direct buffer count"));
      // This is the sort column. Groups compare by their summed nativeBytes. Object rows compare
      // by nativeSize, which reads each object's capacity again on every comparison.
      model.addColumnAsSort(new ColumnDefinition<Item>("Native Memory", (o1, o2) -> {
        if (o1 instanceof DirectBufferGroup && o2 instanceof DirectBufferGroup) {
          return MathUtil.compareValues(((DirectBufferGroup)o1).nativeBytes, ((DirectBufferGroup)o2).nativeBytes);
        } else if (o1 instanceof NodeRef && o2 instanceof NodeRef) {
          int id1 =  ((NodeRef)o1).getNodeId();
          int id2 =  ((NodeRef)o2).getNodeId();
          return MathUtil.compareValues(DirectBufferGroups.nativeSize(heap, id1), DirectBufferGroups.nativeSize(heap, id2));
        }
        return 0;
      }, new ColumnCalculator<Item>() {
        @Override
        protected void calculate(@NotNull Item item) {
          if (item == null) throw new IllegalArgumentException("Parameter 1 must not be null");
          if (item instanceof DirectBufferGroup) {
            setValue(((DirectBufferGroup)item).nativeBytes);
          } else if (item instanceof NodeRef) {
            // Only object rows whose edge index is -1 get a native size. Other NodeRef rows are
            // left without a value.
            if (((NodeRef)item).getEdgeIndex() != -1) return;
            setValue(DirectBufferGroups.nativeSize(NioDirectBuffersResults.this.heap, ((NodeRef)item).getNodeId()));
          } else {
            // Any row type other than a group or a NodeRef is treated as impossible here.
            MathUtil.unreachable();
          }
        }

      }, "Native memory used by the direct buffer (bytes)"));
    }
  }

  /**
   * One row per buffer class. Native bytes are kept in their own field, and 0 is passed as the
   * superclass size.
   */
  static final class DirectBufferGroup extends InspectionResult {
    private final long nativeBytes;

    public DirectBufferGroup(@NotNull ClassRef type, int[] objectIndices, long nativeBytes, @NotNull Icons icons) {
      super(buildDescription(type, icons), objectIndices, 0, type);
      if (type == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (icons == null) throw new IllegalArgumentException("Parameter 4 must not be null");
      this.nativeBytes = nativeBytes;
    }

    @Override
    protected String describeRange(int startIndex, int inRange) {
      // Child ranges are labelled by buffer count, and startIndex is not used.
      return ValueFormatter.formatWithNoun(inRange, "buffer");
    }
  }
}
