/*
 * Builds a Swing inspector: a tree table of selected inspection items with one column per named
 * event group, plus optional back-trace tabs that count frames and show them as a call tree.
 * Callers register groups with addTraces, addFrame, addFrames, setupEvents and addTextColumn
 * before calling createComponent. RowModel reads eventGroups once, when the view is built, and
 * createComponent turns frameGroups into tabs at that same point. Each EventGroup maps event
 * tables to one tracked column and, for every cell, resolves an instance item to a row of a
 * tracked table to choose a comparator and renderer. setSelection later supplies the rows shown in
 * the table.
 */
package com.alvero.ak.probe.backtrace;

import com.alvero.actions.CopyColumnValueAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntIterator;
import com.alvero.collections.primitive.IntSet;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.Row;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TextStyles;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.alarms.AlarmViews;
import com.alvero.ak.alarms.ColumnFormatter;
import com.alvero.ak.alarms.EventsPanel;
import com.alvero.ak.alarms.EventsView;
import com.alvero.calltree.CallTreePanel;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.ak.probe.backtrace.SqlInspection.InspectionItem;
import com.alvero.ak.probe.backtrace.SqlInspection.InstanceItem;
import com.alvero.ak.probe.backtrace.SqlInspection.ItemGroup;
import com.alvero.export.ReportName;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.StringUtils;

import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BackTraceInspector {

  @NotNull private final SessionComponent session;
  @NotNull private final SnapshotDatabase myDb;
  @NotNull private final String tableName;
  @NotNull private final String treeName;

  /**
   * Set by createComponent; getRowTable and setSelection call Assertions.fail while it is still
   * null.
   */
  @Nullable private ViewPanel view;
  /**
   * Rows last passed to setSelection; while null, RowModel.allRows falls back to the model's
   * element array.
   */
  @Nullable private ArrayList<InspectionItem> selectedRows;

  /**
   * Groups that become tree table columns, in the order they were first registered. They must
   * exist before createComponent, because RowModel reads this list only in its constructor.
   */
  @NotNull private final ArrayList<EventGroup> eventGroups = new ArrayList<>();
  /**
   * Groups tracking "frame" columns; each becomes a back-trace tab beside the table.
   */
  @NotNull private final ArrayList<EventGroup> frameGroups = new ArrayList<>();

  public BackTraceInspector(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull String tableName, @NotNull String treeName) {
    this.session = session;
    myDb = db;
    this.tableName = tableName;
    this.treeName = treeName;
  }

  @NotNull
  protected final JComponent createComponent() {
    // A new panel is made on every call and replaces the one that getRowTable and setSelection
    // work on.
    view = new ViewPanel();
    // Without frame groups the table panel is returned as is; otherwise it is wrapped in a tabbed
    // details pane, with the panel as the component source for the tabs.
    if (frameGroups.isEmpty()) {
      ViewPanel view = this.view;
      if (view != null) {
        return view;
      }
    } else {
      // createTab throws IllegalStateException unless every tracked column of a group is its
      // table's frameColumn, so one bad frame registration makes this method throw.
      List<Tab> tabs = frameGroups.stream().map(EventGroup::createTab).collect(Collectors.toList());
      JComponent component = new TabbedDetailsPane(this.view, tabs, session.getSettingsRegistry()).getComponent();
      if (component != null) {
        return component;
      }
    }
    throw new IllegalStateException("Method must not return null");
  }

  @NotNull
  protected final LabeledScrollPane getRowTable() {
    if (view == null) {
      Assertions.fail();
    }
    TreeScrollPane treeView = view.treeView;
    if (treeView == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return treeView;
  }

  /**
   * Clears the model synchronously on the event thread, stores the new list for allRows, and shows
   * root handles only when some row is an ItemGroup. A further clearModel is queued to run later
   * on the event thread, after this call returns.
   */
  public void setSelection(@NotNull ArrayList<InspectionItem> allRows) {
    //noinspection ConstantConditions
    if (allRows == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (view == null) {
      Assertions.fail();
    }
    SwingUtils.invokeAndWait(view.table::clearModel);
    // The list is kept by reference; allRows copies it into a new array on each read.
    selectedRows = allRows;
    boolean expandable = false;
    // Example: for [Row, ItemGroup, Row] the loop stops at the second item with expandable set to
    // true.
    for (InspectionItem row : allRows) {
      if (row instanceof ItemGroup) {
        expandable = true;
        break;
      }
    }
    view.table.setRootHandlesVisible(expandable);
    EventQueue.invokeLater(view.table::clearModel);
  }

  @NotNull
  private EventGroup findOrCreateGroup(@NotNull String name, @NotNull ArrayList<EventGroup> groups) {
    //noinspection ConstantConditions
    if (name == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    //noinspection ConstantConditions
    if (groups == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    for (EventGroup group : groups) {
      if (group.name.equals(name)) {
        if (group != null) {
          return group;
        }
        break;
      }
    }
    EventGroup group = new EventGroup(session, myDb, name);
    groups.add(group);
    if (group != null) {
      return group;
    }
    throw new IllegalStateException("Method must not return null");
  }

  /**
   * Tracks fieldName in each named table under one shared column; trackField skips tables or
   * fields absent from the database without error. Example: tables "A" and "B" with field "f" give
   * one column fed by A.f and B.f.
   */
  public void addTraces(@NotNull String displayName, @NotNull String fieldName, @NotNull String... tableNames) {
    //noinspection ConstantConditions
    if (displayName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    //noinspection ConstantConditions
    if (fieldName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    //noinspection ConstantConditions
    if (tableNames == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    EventGroup group = findOrCreateGroup(displayName, eventGroups);
    for (String tableName : tableNames) {
      group.trackField(tableName, fieldName);
    }
  }

  /**
   * A frame group always tracks the column named "frame", which createTab later requires to be the
   * table's frameColumn.
   */
  public void addFrame(@NotNull String displayName, @NotNull String tableName) {
    //noinspection ConstantConditions
    if (displayName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    //noinspection ConstantConditions
    if (tableName == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    findOrCreateGroup(displayName, frameGroups).trackField(tableName, "frame");
  }

  /**
   * Each base name is extended with ".Open" to form the table name; e.g. base name "X" tracks
   * table "X.Open".
   */
  public void addFrames(@NotNull String displayName, @NotNull String... baseNames) {
    //noinspection ConstantConditions
    if (displayName == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    //noinspection ConstantConditions
    if (baseNames == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    for (String baseName : baseNames) {
      addFrame(displayName, baseName + ".Open");
    }
  }

  /**
   * Unless the same name is also used with addTraces, the "Event #" group tracks no tables.
   * findGroupRow then finds nothing, so every cell uses the fallback writer and comparator set
   * here.
   */
  public void setupEvents() {
    EventGroup group = findOrCreateGroup("Event #", eventGroups);
    group.fallbackSource = new ColumnFormatter.CellWriter<InspectionItem>() {
      @Override
      public void writeValue(@NotNull CellContext<? extends InspectionItem> context, @NotNull InspectionItem object) {
        //noinspection ConstantConditions
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (object == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // A group shows its child count, with 3 children giving "3 events" and 1 giving "1 event";
        // a row shows its table name and table index as emphasized text.
        if (object instanceof ItemGroup) {
          int children = object.getChildren().length;
          appendText(ValueFormatter.formatNonNegative(children));
          appendText(children == 1 ? " event" : " events");
        } else if (object instanceof Row) {
          Row row = (Row) object;
          writeText(row.table.getName() + " #" + row.getTableIndex(), TextStyles.EMPHASIS);
          // The link is added only when the cell context allows links; acting on it goes to
          // writeEvent, which opens the row through AlarmViews.
          if (context.linkable) {
            addLink("View in Table");
          }
        }
      }

      @Override
      public void writeEvent(@NotNull TreeTable<?> tree, @NotNull InspectionItem object) {
        //noinspection ConstantConditions
        if (tree == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (object == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (object instanceof Row) {
          DataContext context = ContextUtil.createContext(tree);
          AlarmViews.showEvent(session, context, (Row) object);
        }
      }
    };
    // rowIndex gives a group's child count or a row's table index, and both are compared as plain
    // ints.
    group.fallbackComparator = Comparator.comparingInt(this::rowIndex);
  }

  /**
   * Throws for any item that is neither an ItemGroup nor a Row, so sorting such items in this
   * column raises IllegalArgumentException.
   */
  private int rowIndex(@NotNull InspectionItem object) {
    //noinspection ConstantConditions
    if (object == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (object instanceof ItemGroup) {
      return object.getChildren().length;
    } else if (object instanceof Row) {
      return ((Row) object).getTableIndex();
    } else {
      throw new IllegalArgumentException("Unknown row: " + object);
    }
  }

  /**
   * Source of cell text for addTextColumn; a null result leaves the cell empty and is ordered by
   * MathUtil.compareNullable.
   */
  public interface TextProvider {
    @Nullable
    String getText(@NotNull InspectionItem object);
  }

  /**
   * The column's text comes entirely from the provider. The provider is called once per rendered
   * cell and twice per comparison while sorting.
   */
  public void addTextColumn(@NotNull String name, @NotNull TextProvider provider) {
    //noinspection ConstantConditions
    if (name == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    //noinspection ConstantConditions
    if (provider == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    EventGroup group = findOrCreateGroup(name, eventGroups);
    group.fallbackSource = new ColumnFormatter.CellWriter<InspectionItem>() {
      @Override
      public void writeValue(@NotNull CellContext<? extends InspectionItem> context, @NotNull InspectionItem object) {
        //noinspection ConstantConditions
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (object == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        String value = provider.getText(object);
        if (value != null) {
          appendText(StringUtils.toDisplayText(value));
        }
      }
    };
    group.fallbackComparator = (a, b) -> {
      String s1 = provider.getText(a);
      String s2 = provider.getText(b);
      return MathUtil.compareNullable(s1, s2);
    };
  }

  /**
   * Holds the tree table in a grid-bag panel and acts as the ComponentSource that the tabbed
   * details pane reads the selected item from.
   */
  private final class ViewPanel extends JPanel implements ComponentSource<InspectionItem> {

    @NotNull private final TreeTable<InspectionItem> table;
    @NotNull private final TreeScrollPane treeView;

    public ViewPanel() {
      super(new GridBagLayout());
      // The inspector's tree name names the tree, and its table name names the sort mode.
      table = new TreeTableBuilder<InspectionItem>()
        .withProvider(new RowModel())
        .withName(treeName)
        .withSortModeName(tableName)
        .setAutoSort(false)
        .build();
      treeView = new TreeScrollPane(table);
      add(treeView, new GridConstraints(0, 0, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));

      // The context menu has the two view actions, which are enabled only when a Row is selected,
      // and a copy of the clicked column value.
      ActionGroup group = new ActionGroup();
      group.add(new ActionGroup.Separator("View in"));
      group.add(new ViewAction("View in Table", (row, view) -> view.showEvent(row, true)));
      group.add(new ViewAction("View in Timeline", (row, view) -> view.showInTimeline(row)));
      group.add(ActionGroup.SEPARATOR);
      group.add(new CopyColumnValueAction());
      PopupMenus.setActionGroup(table, group);
    }

    @Override
    @NotNull
    public JComponent getComponent() {
      if (this != null) {
        return this;
      }
      throw new IllegalStateException("Method must not return null");
    }

    @Override
    @NotNull
    public TreeTable<InspectionItem> getTreeTable() {
      TreeTable table = this.table;
      if (table != null) {
        return table;
      }
      throw new IllegalStateException("Method must not return null");
    }

    /**
     * Runs its callback with the selected Row and the events view for the action's context and
     * database; prepare disables it for groups and other items.
     */
    private class ViewAction extends ToolbarAction {
      @NotNull private final BiConsumer<Row, EventsView> action;

      public ViewAction(@NotNull String text, @NotNull BiConsumer<Row, EventsView> action) {
        //noinspection ConstantConditions
        if (text == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (action == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        this.setText2(text);
        this.action = action;
      }

      @Override
      public void prepare(@NotNull DataContext context) {
        //noinspection ConstantConditions
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        setEnabled(table.getSelectedObject() instanceof Row);
      }

      @Override
      public void perform(@NotNull DataContext context) {
        //noinspection ConstantConditions
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        Object selected = table.getSelectedObject();
        if (selected instanceof Row) {
          action.accept((Row) selected, AlarmViews.getView(session, context, myDb));
        }
      }
    }
  }

  /**
   * Supplies the tree table's rows and one column per event group. Columns are fixed here, so
   * groups registered afterwards appear only in a view created later.
   */
  private final class RowModel extends AbstractTreeModel {
    public RowModel() {
      super(new InspectionItem[0]);
      for (EventGroup group : eventGroups) {
        addColumn(new ColumnDefinition<>(group.name, new RowComparator(group), new ChildListener(group)));
      }
    }

    @NotNull
    protected InspectionItem[] allRows() {
      // Copies the list given to setSelection into a new array on every call.
      InspectionItem[] items = selectedRows == null ? (InspectionItem[]) elementArray : selectedRows.toArray(new InspectionItem[0]);
      if (items == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return items;
    }

    protected boolean isExpandable(@NotNull InspectionItem object) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      return object.isLeaf();
    }

    @NotNull
    protected InspectionItem[] childrenOf(@NotNull InspectionItem object) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      InspectionItem[] children = object.isLeaf() ? (InspectionItem[]) elementArray : object.getChildren();
      if (children == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return children;
    }

    /**
     * Orders one group's column. Both items are first resolved to their tracked event rows, then
     * compared with the comparator each one resolves to.
     */
    private class RowComparator implements Comparator {
      @NotNull final EventGroup group;

      public RowComparator(@NotNull EventGroup group) {
        //noinspection ConstantConditions
        if (group == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.group = group;
      }

      public int compareRows(@NotNull InspectionItem r1, @NotNull InspectionItem r2) {
        //noinspection ConstantConditions
        if (r1 == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (r2 == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        r1 = group.resolveRow(r1);
        r2 = group.resolveRow(r2);

        Comparator<InspectionItem> cmp1 = group.comparatorFor(r1);
        Comparator<InspectionItem> cmp2 = group.comparatorFor(r2);
        // Items can resolve to different comparators: a column comparator for an EventRow, the
        // fallback for anything else. When the classes differ, the class names decide, so all
        // items of one kind sort together. When the classes match, only r1's comparator is used,
        // even if r2 resolved to another instance.
        Class<?> c1 = cmp1.getClass();
        Class<?> c2 = cmp2.getClass();
        if (c1.equals(c2)) {
          return cmp1.compare(r1, r2);
        } else {
          return c1.getName().compareTo(c2.getName());
        }
      }

      @Override
      public int compare(@NotNull Object o1, @NotNull Object o2) {
        //noinspection ConstantConditions
        if (o1 == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (o2 == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Untyped entry point used by the column definition; a value that is not an InspectionItem
        // throws ClassCastException.
        return compareRows(((InspectionItem) o1), ((InspectionItem) o2));
      }
    }

    /**
     * Renders one group's cells and handles clicks on them: it resolves the row, picks that row's
     * renderer and binds it to this cell renderer before writing.
     */
    private class ChildListener extends CellRendererBase {
      @NotNull final EventGroup group;

      public ChildListener(@NotNull EventGroup group) {
        //noinspection ConstantConditions
        if (group == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.group = group;
      }

      @Override
      protected void render(@NotNull CellContext cellContext) {
        //noinspection ConstantConditions
        if (cellContext == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        InspectionItem row = group.resolveRow((InspectionItem) cellContext.value);
        ColumnFormatter.Renderer fmt = group.sourceFor(row);
        // bindTarget must come before writeValue so the renderer writes into this cell renderer.
        // One renderer instance serves every row of a tracked column.
        fmt.bindTarget(this);
        fmt.writeValue(cellContext, row);
      }

      @Override
      protected void performAction(@NotNull TreeTable tree, @NotNull Object rrr) {
        //noinspection ConstantConditions
        if (tree == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        //noinspection ConstantConditions
        if (rrr == null) {
          throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        // Resolves exactly as render does, so a click acts on the row the cell showed.
        InspectionItem row = group.resolveRow((InspectionItem) rrr);
        ColumnFormatter.Renderer fmt = group.sourceFor(row);
        fmt.bindTarget(this);
        fmt.writeEvent(tree, row);
      }
    }

    /**
     * Untyped bridges from the tree model base class to the typed isExpandable and childrenOf.
     */
    @Override
    public boolean isLeaf(@NotNull Object object) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      return isExpandable((InspectionItem) object);
    }

    @Override
    @NotNull
    protected Object[] childrenOf(@NotNull Object object) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      {
        Object[] objs = childrenOf((InspectionItem) object);
        //noinspection ConstantConditions
        if (objs == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return objs;
      }
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      Object[] objs = allRows();
      //noinspection ConstantConditions
      if (objs == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return objs;
    }
  }

  /**
   * One named column or tab. For each event table it tracks one column, and each column has its
   * own comparator and renderer. Items that do not resolve to a tracked column use the fallback
   * pair, which setupEvents and addTextColumn replace.
   */
  private static class EventGroup {

    /**
     * Default fallbacks: every pair compares as equal, and the renderer keeps the base class
     * behaviour.
     */
    @NotNull private static final Comparator<InspectionItem> defaultComparator = (a, b) -> 0;
    @NotNull private static final ColumnFormatter.Renderer<InspectionItem> defaultSource = new ColumnFormatter.Renderer<InspectionItem>() {
    };

    @NotNull private final SessionComponent session;
    @NotNull private final SnapshotDatabase myDb;
    @NotNull private final String name;
    /**
     * Keyed by table, so tracking a second field of the same table replaces the first. The old
     * column's comparator and renderer stay in the other maps but can no longer be reached through
     * findGroupRow.
     */
    @NotNull private final Map<EventTable, Column> trackedFields = new LinkedHashMap<>();
    @NotNull private final Map<Column, Comparator<InspectionItem>> sortComparators = new LinkedHashMap<>();
    @NotNull private final Map<Column, ColumnFormatter.Renderer<InspectionItem>> valueSources = new LinkedHashMap<>();
    @NotNull private ColumnFormatter.Renderer<InspectionItem> fallbackSource = defaultSource;
    @NotNull private Comparator<InspectionItem> fallbackComparator = defaultComparator;

    EventGroup(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull String name) {
      //noinspection ConstantConditions
      if (session == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      //noinspection ConstantConditions
      if (db == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      //noinspection ConstantConditions
      if (name == null) {
        throw new IllegalArgumentException("Parameter 3 must not be null");
      }
      this.session = session;
      this.myDb = db;
      this.name = name;
    }

    public void trackField(@NotNull String tableName, @NotNull String fieldName) {
      //noinspection ConstantConditions
      if (tableName == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      //noinspection ConstantConditions
      if (fieldName == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      // Unknown table names or missing columns are ignored, so a misspelled name just leaves the
      // column without tracked data.
      EventTable table = myDb.findTable(tableName);
      if (table != null) {
        Column column = table.getColumn(fieldName);
        if (column != null) {
          trackedFields.put(table, column);
          // A new ColumnSource is built per tracked field to create that column's comparator and
          // renderer.
          ColumnSource source = new ColumnSource(session, table);
          sortComparators.put(column, source.createComparator(column));
          valueSources.put(column, source.createRenderer(column));
        }
      }
    }

    @NotNull
    public Comparator<InspectionItem> comparatorFor(@NotNull InspectionItem object) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      // A resolved EventRow always finds its comparator here, since trackField adds the comparator
      // together with the tracked column. Other items get the fallback.
      if (object instanceof EventRow) {
        Comparator<InspectionItem> c = sortComparators.get(((EventRow) object).field);
        if (c != null) {
          return c;
        }
      } else {
        Comparator<InspectionItem> c = fallbackComparator;
        if (c != null) {
          return c;
        }
      }
      throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public ColumnFormatter.Renderer<InspectionItem> sourceFor(@NotNull InspectionItem object) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (object instanceof EventRow) {
        ColumnFormatter.Renderer<InspectionItem> source = valueSources.get(((EventRow) object).field);
        if (source != null) {
          //noinspection ConstantConditions
          return source;
        }
      } else {
        ColumnFormatter.Renderer<InspectionItem> source = fallbackSource;
        if (source != null) {
          //noinspection ConstantConditions
          return source;
        }
      }
      throw new IllegalStateException("Method must not return null");
    }

    @NotNull
    public Tab createTab() {
      // Only groups whose every tracked column is its table's frameColumn become tabs. A group
      // with no tracked columns also passes, because allMatch is true on an empty stream.
      if (trackedFields.values().stream().allMatch(column -> column.getTable().frameColumn == column)) {
        return new BackTraceTab(this);
      } else {
        throw new IllegalStateException();
      }
    }

    @NotNull
    public InspectionItem resolveRow(@NotNull InspectionItem row) {
      //noinspection ConstantConditions
      if (row == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      InspectionItem res;
      if (row instanceof InstanceItem) {
        // Every InstanceItem is cast to Row here; an instance item of another class throws
        // ClassCastException.
        res = findGroupRow(((Row) row));
      } else {
        res = row;
      }
      if (res != null) {
        return res;
      } else {
        return row;
      }
    }

    /**
     * Searches up the table hierarchy first, translating the row key into each parent table. If
     * that finds nothing, it checks rows of other tables that reference this row.
     */
    @Nullable
    EventRow findGroupRow(@NotNull Row row) {
      //noinspection ConstantConditions
      if (row == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      // Example: key 12 in an untracked child table is translated through the parent link to the
      // parent's key, say 5. If the parent table is tracked, the result is EventRow(5, column).
      int key = row.myRow;
      EventTable table = row.table;

      while (true) {
        Column column = trackedFields.get(table);
        if (column != null) {
          return new EventRow(key, column);
        }
        EventTable parentTable = table.getParentTable();
        if (parentTable == null) {
          // A table without a parent ends the climb without a match.
          break;
        }
        key = table.requireParent().resolveRow(key);
        table = parentTable;
      }

      // We have not found the interesting group. Try through event references

      IntSet ids = myDb.reverseLinks.get(row.myRow);
      // Reverse links are looked up by the starting row key, not the key reached while climbing; a
      // missing entry means no row references this one.
      if (ids == null) {
        return null;
      }
      IntIterator i = ids.iterator();
      // The first referencing row whose table is tracked wins, in the set's iteration order; any
      // further matches are ignored.
      while (i.hasNext()) {
        int id = i.next();
        EventTable refTable = myDb.getTableForRow(id);
        Column column = trackedFields.get(refTable);
        if (column != null) {
          return new EventRow(id, column);
        }
      }

      return null;
    }
  }

  /**
   * Pairs a row key with the tracked column it was found through; getId returns the key.
   */
  private static class EventRow implements ColumnFormatter.ObjectRef, InspectionItem {
    final int myRow;
    @NotNull final Column field;

    public EventRow(int row, @NotNull Column field) {
      //noinspection ConstantConditions
      if (field == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      myRow = row;
      this.field = field;
    }


    /**
     * True when the column is its table's frameColumn; only such rows are counted by BackTraceTab.
     */
    public boolean isRepresentative() {
      return this.field == field.getTable().frameColumn;
    }

    @Override
    public int getId() {
      return myRow;
    }
  }

  /**
   * Formatter for one event table that reads values through the EventRow's own column rather than
   * through the column argument.
   */
  private static class ColumnSource extends ColumnFormatter {
    ColumnSource(@NotNull SessionComponent session, @NotNull EventTable table) {
      super(session, table);
      //noinspection ConstantConditions
      if (session == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      //noinspection ConstantConditions
      if (table == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
    }

    @NotNull
    protected String formatItem(@NotNull InspectionItem object, @NotNull Column column) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      //noinspection ConstantConditions
      if (column == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      if (!(object instanceof EventRow)) {
        Assertions.fail();
      }
      // The row's field is used instead of the column parameter, so the value comes from whichever
      // column the EventRow carries.
      Column c = ((EventRow) object).field;
      long v = rawValue(object, c);
      String text = EventsPanel.formatValue(v, c, columns);
      //noinspection ConstantConditions
      if (text == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return text;
    }

    protected boolean isNumeric(@NotNull InspectionItem object, @NotNull Column column) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      //noinspection ConstantConditions
      if (column == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      // Always false, and isWarning returns this value, so no cell is marked as a warning.
      return false;
    }

    protected long rawValue(@NotNull InspectionItem object, @NotNull Column column) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      //noinspection ConstantConditions
      if (column == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      if (!(object instanceof EventRow)) {
        Assertions.fail();
      }
      return EventsPanel.rawValue(((EventRow) object).myRow, ((EventRow) object).field, columns);
    }

    @Override
    protected long getNumericValue(@NotNull Object o, @NotNull Column column) {
      //noinspection ConstantConditions
      if (o == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      //noinspection ConstantConditions
      if (column == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      {
        // Returns the same raw value that formatItem formats.
        return this.rawValue(((InspectionItem) o), column);
      }
    }

    @Override
    protected boolean isWarning(@NotNull Object object, @NotNull Column column) {
      //noinspection ConstantConditions
      if (object == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      //noinspection ConstantConditions
      if (column == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      return this.isNumeric(((InspectionItem) object), column);
    }

    @Override
    @NotNull
    protected String format(@NotNull Object o, @NotNull Column column) {
      //noinspection ConstantConditions
      if (o == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      //noinspection ConstantConditions
      if (column == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      {
        String s = this.formatItem(((InspectionItem) o), column);
        //noinspection ConstantConditions
        if (s == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return s;
      }
    }
  }

  /**
   * Detail tab that turns the item selected in the upper table into per-frame event counts and
   * shows them as a call tree.
   */
  static class BackTraceTab extends Tab {
    @NotNull final EventGroup group;

    BackTraceTab(@NotNull EventGroup group) {
      super(group.name);
      //noinspection ConstantConditions
      if (group == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      this.group = group;
    }

    @Override
    @NotNull
    public String getEmptyMessage() {
      return "No back traces for events selected in the upper table";
    }

    @Override
    @NotNull
    public String getDescription() {
      return "Back traces for events selected in the upper table";
    }

    /**
     * Walks the item and all its descendants. Each instance item whose resolved row is a frame row
     * adds 1 under the frame column's value; zero or negative values and unresolved items are
     * skipped. Example: three events with frames 40, 40 and 7 give {40: 2, 7: 1}.
     */
    void collectCounts(@Nullable InspectionItem item, @NotNull IndexMap map) {
      //noinspection ConstantConditions
      if (map == null) {
        throw new IllegalArgumentException("Parameter 2 must not be null");
      }
      if (item instanceof InstanceItem) {
        EventRow groupRow = group.findGroupRow((Row) item);
        if (groupRow != null && groupRow.isRepresentative()) {
          // The column value is cast to int before it is used as the map key.
          int c = (int) groupRow.field.getValue(groupRow.myRow);
          if (c > 0) {
            map.add(c, 1);
          }
        }
      }
      // An item that is both an InstanceItem and an ItemGroup is counted itself and its children
      // are also walked.
      if (item instanceof ItemGroup) {
        for (InspectionItem child : item.getChildren()) {
          collectCounts(child, map);
        }
      }
    }

    @Override
    public boolean isApplicable(@NotNull DataContext context) {
      //noinspection ConstantConditions
      if (context == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      // Applicable whenever an inspection item is found at or above the selection, even if it
      // gives no counts; createComponent then shows the empty message.
      InspectionItem row = findRow(context);
      if (row != null) {
        return true;
      } else {
        return false;
      }
    }

    @Override
    @NotNull
    public JComponent createComponent(@NotNull DataContext context) {
      //noinspection ConstantConditions
      if (context == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      InspectionItem row = findRow(context);
      IndexMap map = new IndexMap();
      collectCounts(row, map);

      if (map.isEmpty()) {
        JComponent component = SwingUtils.createMessagePanel(getEmptyMessage());
        if (component != null) {
          return component;
        }
      } else {
        // Each frame key in the map is marked on the database cursor that the call tree panel is
        // built from.
        ObjectKey key = group.myDb.getCursor();
        //noinspection ConstantConditions
        map.forEachKey(frame -> {
          key.mark(frame);
          return true;
        });

        // getCount reads each frame's count from the map; per-thread computation is not supported
        // and throws.
        Metric metric = new AsIsMetric() {
          @Override
          public long getCount(int row) {
            return map.get(row);
          }

          @Override
          public long computeFor(ProfiledThread thread, int row) {
            throw new UnsupportedOperationException();
          }

          @Override
          @NotNull
          public String getName() {
            return "Events";
          }

          @NotNull
          @Override
          public String getDescription() {
            return "Events count";
          }

          @Override
          public boolean isStatic() {
            return false;
          }
        };
        CallTreePanel tree = new CallTreePanel(group.session, group.myDb, key, new Metric[]{metric},
          null, "probe-inspection-back-trace", new ReportName("Back traces"), MenuBuilder.fileToolsMenu(group.session), null, false, SampleKind.OTHER);
        // The whole tree is expanded before it is returned.
        tree.treeView.expandAll();
        if (tree != null) {
          return tree;
        }
      }
      throw new IllegalStateException("Method must not return null");
    }
  }


  /**
   * Starts at the selected node of the context's tree table and climbs through parents until it
   * reaches an InspectionItem. Returns null if the component is not a TreeTable, nothing is
   * selected, or the climb runs out of parents.
   */
  @Nullable
  private static InspectionItem findRow(@NotNull DataContext context) {
    //noinspection ConstantConditions
    if (context == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    JComponent component = context.getComponent();
    if (!(component instanceof TreeTable)) {
      return null;
    }
    TreeTable tree = ((TreeTable) component);
    Object node = tree.getSelectedObject();
    while (!(node instanceof InspectionItem)) {
      if (node == null) {
        return null;
      }
      node = tree.getTreeModel().getParent(node);
    }
    return (InspectionItem) node;
  }

}
