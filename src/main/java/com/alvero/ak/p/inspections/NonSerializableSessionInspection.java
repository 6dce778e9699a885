/*
 * Defines a heap inspection that lists, for each HTTP session attribute name, the objects
 * reachable from that attribute that the scan reports as non-serializable, and shows them in a
 * results table with a details pane. The constructor acquires a marker node from the heap
 * snapshot. createResults hands that marker to SessionAttributeScanner, which marks each session
 * object it scans into it. Two readers use the marker afterwards: HttpSessionScope returns it as
 * the start set for the paths tab, and SessionNodeDecorator uses it to label session objects. The
 * paths tab finds the attribute group by walking up from the table selection, and uses that
 * group's filter to build its path panel.
 */
package com.alvero.ak.p.inspections;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.actions.FindPathsAction.ObjectIndexSource;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.PathFinder;
import com.alvero.i.b.query.Filter;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.StyledText;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.detailtabs.AllocationsTab;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.ak.detailtabs.SerializablesTab.SerializableRenderer;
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

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class NonSerializableSessionInspection extends HeapInspection {
  @NotNull private static final String DISPLAY_NAME = "Non-serializable attributes in HTTP session";
  @NotNull private static final String INSPECTION_TITLE = DISPLAY_NAME + " inspection";

  /**
   * Shared with the scanner, the scope and the decorator; the label and the paths scope only
   * reflect what a scanner has marked into it.
   */
  @NotNull private final ObjectNode snapshot;

  public NonSerializableSessionInspection(@NotNull SessionComponent session,
                                          @NotNull HeapSnapshot memPart,
                                          @NotNull ObjectNode fullView,
                                          @NotNull InspectionsPanel inspectionsPanel) {
    super(session, DISPLAY_NAME, memPart, fullView, "http-session-serialization", inspectionsPanel);
    // These checks run after the super call, so a null argument has already been passed to the
    // superclass constructor before one of them throws.
    if (session == null) throw new IllegalArgumentException("Parameter 1 must not be null");
    if (memPart == null) throw new IllegalArgumentException("Parameter 2 must not be null");
    if (fullView == null) throw new IllegalArgumentException("Parameter 3 must not be null");
    if (inspectionsPanel == null) throw new IllegalArgumentException("Parameter 4 must not be null");
    // Acquired once per inspection instance; every scanner this inspection creates receives this
    // same node.
    snapshot = memPart.acquireMarker();
  }

  @Override
  @NotNull protected JComponent createComponent() {
    // The table is kept in the inherited resultsView field and is also passed to the details pane,
    // whose two tabs work from the table's selection.
    resultsView = createResultsTable();
    JComponent component = new TabbedDetailsPane(resultsView, Arrays.asList(
        new SessionPathsView(),
        AllocationsTab.create(session, getMemPart())
        ), session.getSettingsRegistry()).getComponent();
    if (component == null) {
      String message = "Method must not return null";
      throw new IllegalStateException(message);
    }
    return component;
  }

  /**
   * Called from both createComponent and createResultsView, and each call builds a new table
   * instance.
   */
  protected InspectionResultsTable createResultsTable() {
    return new SessionResultsView(getMemPart());
  }

  private final class SessionResultsView extends InspectionResultsTable {
    public SessionResultsView(HeapSnapshot snapshot) {
      super(NonSerializableSessionInspection.this.session, snapshot, new ReportName(INSPECTION_TITLE), "Run inspection to see the results");
    }

    @Override
    protected void addColumns(@NotNull ColumnModel<Item> model) {
      if (model == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      // Name is the default sort column; its renderer uses SessionNodeDecorator, so session
      // objects carry the [HTTP Session] label.
      model.addColumnAsSort(new ColumnDefinition<Item>("Name", new ItemComparator(heap),
                                                       new ItemNode(NonSerializableSessionInspection.this.session.getIcons(), heap, new SessionNodeDecorator())));
      model.addColumn(
          new ColumnDefinition<Item>("Non-Serializable Objects", (o1, o2) -> {
            if (o1 instanceof NonSerializableGroup && o2 instanceof NonSerializableGroup) {
              return MathUtil.compare(((NonSerializableGroup)o1).size(), ((NonSerializableGroup)o2).size());
            }
            return 0;
          }, new ColumnCalculator() {
            protected void calculateItem(@NotNull Item item) {
              if (item == null) throw new IllegalArgumentException("Parameter 1 must not be null");
              // Only group rows get a value, and other items leave the cell unset; a group holding
              // 3 objects shows 3.
              if (item instanceof NonSerializableGroup) {
                setValue(((NonSerializableGroup)item).size());
              }
            }

            @Override
            protected void calculate(@NotNull Object value) {
              if (value == null) throw new IllegalArgumentException("Parameter 1 must not be null");
              calculateItem((Item)value);
            }
          }, "Count of non-serializable objects"));
    }
  }

  /**
   * A new scanner is created for each run and does all its work in its constructor; root is the
   * session set it iterates, and the shared marker receives the session objects it finds.
   */
  @Override protected ResultProvider createResults(ObjectNode root) { return new SessionAttributeScanner(root, snapshot); }
  @Override @NotNull protected String getDescription() {
    return "Find non-serializable objects inside HTTP session attributes.\nPossible problem: serializing HTTP session can cause java.io.NotSerializableException.\nPossible solution: make sure HTTP session attributes are serializable and" +
           " do not refer to non-serializable objects,\nor use 'transient' modifier for fields not intended for serialization.";
  }
  /**
   * Returns an empty array rather than null, so the inspection has no options.
   */
  @Override protected Inspection.InspectionOption[] createOptions() {
    return new Inspection.InspectionOption[0];
  }

  @Override @NotNull protected String getUnavailableMessage() {
    // These two formats match the scanner's early return, which produces no results for them; all
    // other cases use the superclass message.
    if (myDb.isHprofVanilla()) return "This inspection is not available for HPROF snapshots. Find detail in the Help."; else if (myDb.isPhd()) return "This inspection is not available for a Portable Heap Dump. Find detail in the Help.";
    String s = super.getUnavailableMessage();
    if (s == null) {
      String message = "Method must not return null";
      throw new IllegalStateException(message);
    }
    return s;
  }

  @Override protected ResultsListener createResultsView() { return createResultsTable(); }

  private class SessionPathsView extends Tab {
    public SessionPathsView() {
      super("Paths from HTTP Session");
    }

    @Override @NotNull public String getEmptyMessage() {
      return "Select an individual object in the upper table";
    }

    @Override @NotNull public String getDescription() {
      return "Paths from HTTP session to object selected in the upper table";
    }

    @Override public boolean isApplicable(@NotNull DataContext context) {
      if (context == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      // Requires both a non-zero selected object index and a group row at or above the selection;
      // the scanner also treats 0 as no reference.
      return DataAccessors.getIndex(context) != 0 && findSelectedAttribute(context) != null;
    }

    @Override @NotNull public JComponent createComponent(@NotNull DataContext context) {
      if (context == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      NonSerializableGroup group = findSelectedAttribute(context);
      // Rejects a context for which isApplicable would have returned false.
      if (group == null) Checks.fail();
      // Paths run from the marked session objects, supplied by HttpSessionScope, to the selected
      // object, filtered by the group's elementType and rendered with the same decorator as the
      // table.
      JComponent component = new PathsToObjectPanel(NonSerializableSessionInspection.this.session, NonSerializableSessionInspection.this.getMemPart(), new HttpSessionScope(), new ObjectIndexSource(DataAccessors.getIndex(context), NonSerializableSessionInspection.this.getMemPart()), new SessionNodeDecorator(), group.elementType).getComponent();
      if (component == null) {
        String message = "Method must not return null";
        throw new IllegalStateException(message);
      }
      return component;
    }

    private NonSerializableGroup findSelectedAttribute(@NotNull DataContext context) {
      if (context == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      JComponent component = context.getComponent();
      if (component instanceof TreeTable) {
        TreeTable tree = (TreeTable)component;
        Object current = tree.getSelectedObject();
        // walk up from the selection to the enclosing attribute group
        while (!(current instanceof NonSerializableGroup)) {
          // Null means the selection has no group ancestor, for example when nothing is selected
          // or the row sits outside any group.
          if (current == null) return null;
          current = tree.getTreeModel().getParent(current);
        }
        return (NonSerializableGroup)current;
      }
      return null;
    }
  }

  public static final class NonSerializableGroup extends InspectionResult {
    /**
     * Set to the scanner's reachability filter; the paths tab reuses the same object when building
     * its panel.
     */
    public final PathFinder.PathFilter elementType;

    public NonSerializableGroup(String name, int[] elements, @NotNull PathFinder.PathFilter elementType) {
      // Elements are the object indices the scanner found for this attribute name.
      super(buildTitle(name), elements, 0L, null);
      if (elementType == null) throw new IllegalArgumentException("Parameter 3 must not be null");
      this.elementType = elementType;
    }

    @Override protected String describeRange(int start, int end) {
      // Only end is used as the count, and start is ignored; a range ending at 5 is worded as 5
      // objects.
      return ValueFormatter.formatWithNoun(end, "object");
    }

    /**
     * Yields text such as: Non-serializable objects inside attribute "cart", with the name shown
     * in the emphasis style.
     */
    private static StyledText buildTitle(String name) {
      StyledText description = new StyledText();
      description.appendText("Non-serializable objects inside attribute");
      description.appendGap(Spacing.GAP_SMALL);
      description.append("\"");
      description.append(name, TextStyles.EMPHASIS);
      description.append("\"");
      return description;
    }
  }

  private final class HttpSessionScope extends Filter {
    /**
     * Ignores its argument and always returns the shared marker, so the scope is exactly the
     * session objects the scanner marked.
     */
    @Override public ObjectNode evaluate(HeapSnapshot memPart) { return NonSerializableSessionInspection.this.snapshot; }
    @Override @NotNull public String getName() { return "HTTP Session"; }
  }

  private class SessionNodeDecorator extends SerializableRenderer {
    @Override public void decorate(@NotNull TextBuilder sb, @NotNull HeapSnapshot memPart, int index) {
      if (sb == null) throw new IllegalArgumentException("Parameter 1 must not be null");
      if (memPart == null) throw new IllegalArgumentException("Parameter 2 must not be null");
      // Objects the scanner marked are labelled as session objects in place of the serializable
      // renderer's decoration; all other objects fall through to the superclass.
      if (NonSerializableSessionInspection.this.snapshot.isSetSafe(index)) {
        sb.append("[HTTP Session]", TextStyles.EMPHASIS);
        sb.appendGap(Spacing.GAP_SMALL);
      } else {
        super.decorate(sb, memPart, index);
      }
    }
  }
}
