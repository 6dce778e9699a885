/*
 * Defines the heap inspection that lists thread local variables. It builds a results table with
 * one row per ThreadLocal object and a details pane that shows paths from GC roots to the selected
 * ThreadLocal. When the inspection runs, createResults hands the root node and the weak/soft
 * option to ThreadLocalFinder, whose rows are ThreadLocalValue objects. The paths tab locates the
 * selected ThreadLocalValue by walking up the tree. It passes that row's objectIndex to a path
 * search that avoids ThreadLocal map entries. The option field is assigned only in createOptions,
 * so that method must run before results are computed.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.actions.FindPathsAction;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.PathFinder;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.StyledText;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.detailtabs.AllocationsTab;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.export.ReportName;
import com.alvero.ak.heapview.PathsToObjectPanel;
import com.alvero.ak.inspections.Inspection;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.Checks;
import com.alvero.util.MathUtil;

import java.util.Arrays;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class ThreadLocalInspection extends HeapInspection {
  private static final String NAME = "Thread local variables";
  private static final String INSPECTION_NAME = "Thread local variables inspection";

  /**
   * Set by createOptions and read by createResults(ObjectNode); it stays null until createOptions
   * has run.
   */
  private Inspection.DefaultOption ignoreWeakSoftOption;

  public ThreadLocalInspection(@NotNull final SessionComponent session, @NotNull final HeapSnapshot memPart, final @NotNull ObjectNode root, @NotNull final InspectionsPanel owner) {
    super(session, NAME, memPart, root, "thread-locals", owner);
  }

  @Override
  @NotNull
  protected JComponent createComponent() {
    // The table is stored in resultsView before the pane is built, so the inherited result
    // handling can reach it.
    resultsView = createResults();
    return new TabbedDetailsPane(resultsView, Arrays.asList(
        (Tab) new ThreadLocalPathsTab(getMemPart()),
        AllocationsTab.create(session, getMemPart())
    ), session.getSettingsRegistry()).getComponent();
  }

  @Override
  @NotNull
  protected String getUnavailableMessage() {
    // For isPhd databases the inspection is reported as unavailable, which matches
    // ThreadLocalFinder returning no results for them.
    if (myDb.isPhd()) {
      return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
    }
    return super.getUnavailableMessage();
  }

  protected InspectionResultsTable createResults() {
    return new ThreadLocalResults(getMemPart());
  }

  @Override
  protected ResultProvider createResults(final ObjectNode rootNode) {
    // When the option is selected, values whose reference kind is WEAK_OR_SOFT are dropped during
    // the scan.
    return new ThreadLocalFinder(rootNode, ignoreWeakSoftOption.isSelected(), icons);
  }

  @Override
  @NotNull
  protected String getDescription() {
    return "Find thread local variables.\n" +
        "Possible problem: such objects are potential memory leaks.\n" +
        "Possible solution: clear thread local variables explicitly.";
  }

  @Override
  protected Inspection.InspectionOption[] createOptions() {
    // The option defaults to selected, so weak/soft values are ignored unless the user clears it.
    ignoreWeakSoftOption = new Inspection.DefaultOption("thread-locals-ignore-weak-soft", "Ignore thread local variables which are weak/soft references themselves{e}", true);
    return new Inspection.InspectionOption[]{ignoreWeakSoftOption};
  }

  @Override
  protected ResultsListener createResultsView() {
    return createResults();
  }

  /**
   * Results table with three columns: the ThreadLocal's class, the number of values it holds, and
   * the retained size. Rows are sorted by the retained size column.
   */
  private final class ThreadLocalResults extends InspectionResultsTable {
    public ThreadLocalResults(@NotNull final HeapSnapshot memPart) {
      super(ThreadLocalInspection.this.session, memPart, new ReportName(INSPECTION_NAME), "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull final ColumnModel<Item> columns) {
      columns.addColumn(new ColumnDefinition<>("Thread Local", new ItemComparator(heap), new ItemNode(ThreadLocalInspection.this.icons, heap)));
      // Only two ThreadLocalValue rows are compared by count. Any other pair compares as equal, so
      // child rows keep their relative order.
      columns.addColumn(new ColumnDefinition<>("Variables", (o1, o2) -> {
        if (o1 instanceof ThreadLocalValue && o2 instanceof ThreadLocalValue) {
          return MathUtil.compare(((ThreadLocalValue) o1).length, ((ThreadLocalValue) o2).length);
        }
        return 0;
      }, new ColumnCalculator() {
        protected void measure(@NotNull final Item object) {
          if (object instanceof ThreadLocalValue) {
            setValue(((ThreadLocalValue) object).length);
          }
        }

        @Override
        protected void calculate(@NotNull final Object object) {
          measure((Item) object);
        }
      }, "Number of thread local variables"));
      // Two rows are ordered only when both sizes are positive and both rows have the same class.
      // For example, a ThreadLocalValue and a NodeRef compare as equal even if their sizes differ.
      columns.addColumnAsSort(new ColumnDefinition<Item>("Retained Size", (o1, o2) -> {
        final long o1r = retainedSizeOf(o1);
        final long o2r = retainedSizeOf(o2);
        if (o1r > 0 && o2r > 0 && o1.getClass() == o2.getClass()) {
          return MathUtil.compareLongs(o1r, o2r);
        }
        return 0;
      }, new RetainedSizeCalculator(), "Retained size of thread local value objects (in bytes)"));
    }

    /**
     * Returns -1 for items that are neither a ThreadLocalValue nor a NodeRef, which the comparator
     * and calculator treat as having no size.
     */
    private long retainedSizeOf(final Item item) {
      if (item instanceof ThreadLocalValue) {
        return ((ThreadLocalValue) item).getTotalSize();
      }
      if (item instanceof NodeRef) {
        return heap.getRetainedSizeRaw(((NodeRef) item).getNodeId());
      }
      return -1;
    }

    private final class RetainedSizeCalculator extends ColumnCalculator {
      protected void measure(@NotNull final Item object) {
        // NodeRef rows with a non-negative edge index get no retained size value.
        if (object instanceof NodeRef && ((NodeRef) object).getEdgeIndex() >= 0) {
          return;
        }
        final long retainedSize = retainedSizeOf(object);
        // Sizes of zero or less leave the cell empty instead of showing a number.
        if (retainedSize > 0) {
          setValue(retainedSize);
        }
      }

      @Override
      protected void calculate(@NotNull final Object object) {
        measure((Item) object);
      }
    }
  }

  /**
   * One result row per ThreadLocal object. Its children are the values held for that ThreadLocal,
   * and its size is their combined size from sizeOfIds.
   */
  static final class ThreadLocalValue extends InspectionResult {
    /**
     * Node index of the ThreadLocal object itself. The paths tab uses it as the target of the path
     * search.
     */
    final int objectIndex;
    private final int length;

    public ThreadLocalValue(@NotNull final HeapSnapshot memPart, final int objectIndex, @NotNull final int[] values,
                            final long retainedSize, @NotNull final Icons icons) {
      // The row label is the class signature of the ThreadLocal object, drawn after a class icon
      // and a small gap.
      super(createTypeRef(memPart, objectIndex, icons), values, retainedSize, memPart.getClassInfoOf(objectIndex).getClassKey().getClassFile());
      length = values.length;
      this.objectIndex = objectIndex;
    }

    @Override
    protected String describeRange(final int index, final int count) {
      return ValueFormatter.formatWithNoun(count, "object");
    }

    @NotNull
    private static StyledText createTypeRef(@NotNull final HeapSnapshot memPart, final int node, @NotNull final Icons icons) {
      final StyledText tc = new StyledText();
      final ClassInfo classInfo = memPart.getClassInfoOf(node);
      tc.append(icons.classIcon);
      tc.append(Spacing.GAP_SMALL);
      tc.appendText(classInfo.getSignature());
      return tc;
    }
  }

  /**
   * Details tab that computes paths from GC roots to the ThreadLocal behind the row selected in
   * the upper table, including when a child value row is selected.
   */
  private class ThreadLocalPathsTab extends Tab {
    @NotNull
    private final ThreadLocalPathFilter pathFilter;
    @NotNull
    private final HeapSnapshot memPart;

    public ThreadLocalPathsTab(@NotNull final HeapSnapshot m) {
      super("Paths to ThreadLocal");
      memPart = m;
      pathFilter = new ThreadLocalPathFilter(memPart);
    }

    /**
     * Starts from the selected object and climbs the tree model's parents until it reaches a
     * ThreadLocalValue. It returns null when nothing is selected, when no ancestor is a
     * ThreadLocalValue, or when the context component is not a TreeTable.
     */
    private ThreadLocalValue findValueNode(@NotNull final DataContext context) {
      final JComponent comp = context.getComponent();
      if (comp instanceof TreeTable) {
        final TreeTable table = (TreeTable) comp;
        Object parent = table.getSelectedObject();
        while (!(parent instanceof ThreadLocalInspection.ThreadLocalValue)) {
          if (parent == null) return null;
          parent = table.getTreeModel().getParent(parent);
        }
        return (ThreadLocalValue) parent;
      }
      return null;
    }

    @Override
    @NotNull
    public String getEmptyMessage() {
      return "No objects are selected in the upper table";
    }

    @Override
    @NotNull
    public String getDescription() {
      return "Paths from GC Roots to ThreadLocal selected in the upper table";
    }

    @Override
    public Tab.ActionSource createActionSource() {
      return new Tab.ActionSource() {
        @Override
        @NotNull
        public TopicEntry getAction() {
          return PathsToObjectPanel.pathsSection;
        }

        @Override
        @NotNull
        public String getActionName() {
          return "Calculate paths to ThreadLocal";
        }

        @Override
        @NotNull
        public Icon getActionIcon() {
          return ThreadLocalInspection.this.icons.findPathsIcon;
        }
      };
    }

    @Override
    public boolean isApplicable(@NotNull final DataContext dataContext) {
      // The tab is also offered when the context carries a non-zero index, even if no
      // ThreadLocalValue is selected.
      return DataAccessors.getIndex(dataContext) != 0 || findValueNode(dataContext) != null;
    }

    @Override
    @NotNull
    public JComponent createComponent(@NotNull final DataContext dataContext) {
      ThreadLocalValue localValue = findValueNode(dataContext);
      if (localValue == null) {
        // Building the panel requires a selected ThreadLocalValue; otherwise Checks.fail is
        // called.
        Checks.fail();
      }
      return new PathsToObjectPanel(
          ThreadLocalInspection.this.session, memPart, new FindPathsAction.GcRootsSource(), new FindPathsAction.ObjectIndexSource(localValue.objectIndex, memPart), null, pathFilter
      ).getComponent();
    }

  }

  /**
   * Path filter that keeps the path search from passing through ThreadLocal map entry objects, so
   * the paths shown reach the ThreadLocal by other routes.
   */
  private static class ThreadLocalPathFilter implements PathFinder.PathFilter {
    private final HeapSnapshot memPart;
    private final int tlClassId;

    private ThreadLocalPathFilter(@NotNull final HeapSnapshot memPart) {
      this.memPart = memPart;
      this.tlClassId = ThreadLocalFinder.findThreadLocalEntryClass(memPart);
    }

    @Override
    public boolean acceptNode(final int node) {
      // Rejects every node whose class is the entry class found by
      // ThreadLocalFinder.findThreadLocalEntryClass.
      return memPart.getClassId(node) != tlClassId;
    }

    @Override
    public boolean acceptEdge(final int parentNode, final int edgeIndex) {
      // An edge is accepted only when its parent node is accepted, so no edge leaving an entry
      // object is followed.
      return acceptNode(parentNode);
    }
  }
}
