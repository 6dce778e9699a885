/*
 * Shows the rows of one event table from a snapshot database in a tree table, either one row per
 * event or, when grouping columns are configured, one parent row per distinct combination of
 * grouped values with its other columns combined. The constructor chooses the initial column set,
 * adds the expand, collapse and configure buttons, builds a context menu of navigation actions,
 * and recursively creates a nested panel tab for each table whose parent foreign key targets this
 * one. Selecting a row pushes it to every child tab, and each child then lists only rows whose
 * referenced parent row matches. Rebuilding is deferred: refresh marks work as pending and
 * rebuilds rows only while the panel is showing, then rewrites the tab title with the accepted row
 * count.
 */
package com.alvero.ak.alarms;

import com.alvero.actions.CopyColumnValueAction;
import com.alvero.collections.primitive.HashingMap;
import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IntSet;
import com.alvero.collections.primitive.KeyStrategy;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AbstractObjectFilter;
import com.alvero.snapshot2.AggregateColumn;
import com.alvero.snapshot2.AggregateTimeField;
import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.ColumnAggregates;
import com.alvero.snapshot2.DerivedField;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.ForeignKeyField;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.LifeTimeField;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.RangeListFilter;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.StackTraceColumn;
import com.alvero.snapshot2.WallTimeMetric;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.TabContainer;
import com.alvero.ui.TabbedPane2;
import com.alvero.ui.VisibilityWatcher;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.export.ReportName;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.Keyed;
import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.util.ArrayUtils;
import com.alvero.util.ChunkStats;
import com.alvero.util.Holder;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.alvero.util.Assertions.fail;

/**
 * Panel for one event table that may hold nested panels for dependent tables; the top-level panel
 * has no parent and no filter table, while a child panel gets both from the panel that created it.
 */
public final class EventsPanel extends JPanel {
  // marks a value that is absent for a row
  static final long NO_VALUE = -1;
  private final @NotNull SessionComponent session;
  private final @NotNull SnapshotDatabase myDb;
  /**
   * Parent table whose selected row restricts these rows; null for the top-level panel. When set,
   * rebuildRows requires the node's parent foreign key to target it.
   */
  private final @Nullable EventTable filterNode;
  private final @NotNull TreeTable<Row> table;
  private final @NotNull ColumnProvider columns;
  /**
   * Set by a forced refresh and cleared only after rows were rebuilt while showing; while it is
   * true getTitle returns the bare name without a count.
   */
  private boolean refreshPending;
  /**
   * Top-level rows read by the tree model: SingleRow entries, or GroupRow entries when grouping is
   * on.
   */
  private final @NotNull ArrayList<Row> rows = new ArrayList<>(1);
  /**
   * Shared column and grouping choice, read by updateColumnVisibility, rebuildRows and the column
   * provider.
   */
  final @NotNull ColumnSelection columnConfig;
  private final @Nullable EventsPanel parent;
  /**
   * Row chosen in the parent panel; in a child panel null means no rows are listed at all.
   */
  private @Nullable Row selectedRow;
  final @NotNull EventTable node;
  /**
   * Model index of each column as recorded by addColumn; the leading Row column has no entry, so
   * visibility updates never hide it.
   */
  private final @NotNull HashMap<Column, Integer> columnIndexes;
  private final @Nullable AbstractObjectFilter timeFilter;
  /**
   * Slot of each column inside a GroupRow value array; the first groupColumnCount slots form the
   * group key, the later ones hold combined values.
   */
  private final @NotNull IdentityMap<Column> columnOrder;
  private int groupColumnCount;
  private final @NotNull EventsView navigator;
  private final @Nullable TabContainer tabs;
  private final @NotNull ActionButton collapseAllButton;
  private final @NotNull ActionButton expandAllButton;
  /**
   * Source rows accepted by the last rebuild; -1 marks a refresh that happened while hidden, which
   * only occurs while refreshPending is set, so getTitle never reads the negative value.
   */
  private int rowCount;

  /**
   * Builds the panel and, recursively, one child panel per dependent table; the optional
   * selections map supplies saved column choices per table and is passed unchanged to every child.
   */
  public EventsPanel(@NotNull SessionComponent session, @NotNull EventsView navigator, @Nullable EventsPanel parent, @NotNull SnapshotDatabase db,
      @NotNull EventTable node, @Nullable EventTable filterNode, @Nullable AbstractObjectFilter timeFilter, @Nullable HashMap<EventTable, ColumnSelection> selections) {
    super(new GridBagLayout());
    UsageStatistics.registerComponent(this);
    this.session = session;
    this.navigator = navigator;
    this.parent = parent;
    this.timeFilter = timeFilter;
    myDb = db;
    this.filterNode = filterNode;
    columnIndexes = new HashMap<>();
    columnOrder = new IdentityMap<>();
    this.node = node;
    columnConfig = new ColumnSelection();
    // A saved choice for this table wins; otherwise the defaults are every own column except the
    // end column, each column's derived buckets, the table aggregates, and the duration,
    // node-total and self-total columns when they exist.
    ColumnSelection saved = selections != null ? selections.get(this.node) : null;
    if (saved != null) {
      columnConfig.copyFrom(saved);
    } else {
      ColumnAggregates stats = myDb.getStats(timeFilter);
      // set initial columns
      for (Column c : this.node.getColumns()) {
        if (c != this.node.endColumn) {
          columnConfig.addOwn(c.myName);
        }
        for (DerivedField df : stats.getBuckets(c)) {
          columnConfig.addOwn(df.myName);
        }
      }
      for (Column c : stats.getAggregates(this.node)) {
        columnConfig.addOwn(c.myName);
      }
      if (this.node.durationColumn != null) {
        columnConfig.addOwn(this.node.durationColumn.myName);
      }
      AggregateTimeField nodeTotals = stats.getNodeTotals(this.node);
      if (nodeTotals != null) {
        columnConfig.addOwn(nodeTotals.myName);
      }
      LifeTimeField selfTotals = stats.getSelfTotals(this.node);
      if (selfTotals != null) {
        columnConfig.addOwn(selfTotals.myName);
      }
    }
    // Configure columns button
    add(new ActionButton("Configure columns and grouping...", e1 -> {
      // Stats are fetched again at click time so the dialog offers the buckets and aggregates that
      // match the current time filter.
      ColumnAggregates stats = myDb.getStats(timeFilter);
      ColumnSelectionPanel cps = new ColumnSelectionPanel(this.node, stats, columnConfig);
      //noinspection ConstantConditions
      if (!cps.showDialog("Configure Columns and Grouping").isConfirmed()) {
        return;
      }
      // The dialog writes into the shared columnConfig, which rebuildRows reads, so visibility is
      // updated and a forced refresh follows.
      cps.applyTo(columnConfig);
      updateColumnVisibility();
      refresh(true);
    }), new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.WEST, Fill.NONE, new Insets(5, 5, 5, 10)));
    // Expand all
    expandAllButton = new ActionButton("Expand all", new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        // Rows form at most two levels, group rows over their single rows, as childrenOf shows.
        table.expandTwoLevels();
      }
    });
    // Both tree buttons are hidden again by rebuildRows whenever no column is grouped.
    add(expandAllButton, new GridConstraints(1, 0, 1, 1, 0, 0, Anchor.WEST, Fill.NONE, new Insets(5, 5, 5, 10)));
    // Collapse all
    collapseAllButton = new ActionButton("Collapse all", new ActionListener() {
      @Override public void actionPerformed(ActionEvent e) {
        table.collapseAll();
      }
    });
    add(collapseAllButton, new GridConstraints(2, 0, 1, 1, 0, 0, Anchor.WEST, Fill.NONE, new Insets(5, 5, 5, 10)));
    // Filler
    add(new JLabel(), new GridConstraints(3, 0, 1, 1, 1, 0, Anchor.WEST, Fill.NONE));
    // collect child tables shown as tabs
    ArrayList<EventTable> children = new ArrayList<>();
    // A child table is any other table whose parent foreign key targets this node's index; each
    // becomes a nested tab.
    for (EventTable table1 : db.getTables()) {
      if (table1 == this.node) continue;
      ForeignKeyField parent1 = table1.getParent();
      if (parent1 != null && parent1.getTargetIndex() == this.node.myIndex) {
        children.add(table1);
      }
    }
    columns = new ColumnProvider(this.node);
    // Sort state is kept per table, keyed by the table's full name.
    table = new TreeTableBuilder<Row>().withProvider(new TableModel2()).withName("No events to show").withSortMode(ReportName.forTable(node.getFullName())).build();
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    ActionGroup group = new ActionGroup();
    group.add(new ActionGroup.Separator("View in"));
    group.add(new ViewInTimelineAction());
    group.add(new ViewInCallTreeAction());
    group.add(new ViewRequestAction(db));
    group.add(ActionGroup.SEPARATOR);
    // Row source entry built by the column provider for this table and database.
    group.add(columns.createRowSource(table, db));
    group.add(ActionGroup.SEPARATOR);
    // Two timeline filters; the flag reaches RangeListFilter through buildSelection as
    // includeDescendants.
    group.add(new TimelineFilterAction(true));
    group.add(new TimelineFilterAction(false));
    group.add(ActionGroup.SEPARATOR);
    // The respectsThreads value is what buildSelection receives as includeDescendants, so the two
    // entries differ only in that flag.
    group.add(new CpuUsageAction() {
      {
        setText2("Estimate CPU Usage (Respecting Threads)");
      }

      @Override protected boolean respectsThreads() {
        return true;
      }
    });
    group.add(new CpuUsageAction() {
      {
        setText2("Estimate CPU Usage (In All Threads)");
      }

      @Override protected boolean respectsThreads() {
        return false;
      }
    });
    group.add(ActionGroup.SEPARATOR);
    group.add(new CopyColumnValueAction());
    PopupMenus.setActionGroup(table, group);
    // complete configuration
    updateColumnVisibility();
    JComponent main;
    if (!children.isEmpty()) {
      // add tabs
      TabbedPane2 tp = new TabbedPane2(TabbedPane2.TabPlacement.TOP_AND_BOTTOM);
      tp.setFirstComponent(new TreeScrollPane(table));
      // Child tabs are fixed by the database layout, so none can be closed.
      tabs = new TabContainer() {
        @Override public boolean isTabClosable(int index) {
          return false;
        }
      };
      children.sort(TableTreePanel.TYPE_ORDER);
      for (EventTable child : children) {
        // Each child gets this panel as parent and this node as its filter table, and shares the
        // time filter and saved selections.
        EventsPanel p2 = new EventsPanel(session, this.navigator, this, db, child, this.node, this.timeFilter, selections);
        // At this point the child has not refreshed, so its title uses rowCount 0 until its first
        // refresh rewrites it.
        tabs.addTab(p2.getTitle(), null, p2);
      }
      tp.setSecondComponent(tabs);
      main = tp;
    } else {
      tabs = null;
      main = new TreeScrollPane(table);
    }
    add(main, new GridConstraints(0, 1, 4, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
    // Every selection change, including a cleared selection, is pushed to the child tabs.
    new TableSelectionListener<Row>(table) {
      @Override protected @NotNull Object getKey(@NotNull Row row) {
        return row.key();
      }

      @Override protected void selectionChanged(@Nullable Row row) {
        syncChildTabs();
      }
    };
    new AlarmPanelBase(db, this) {
      // Alarm changes always force a rebuild, deferred if the panel is hidden.
      @Override protected void refresh() {
        EventsPanel.this.refresh(true);
      }
    };
    new VisibilityWatcher(this) {
      // A non-forced refresh on show only completes work left pending while hidden.
      @Override protected void onShown() {
        EventsPanel.this.refresh(false);
      }
    };
  }

  /**
   * Builds "name (total)" or, for a table with a parent table, "name (accepted/total)", where
   * total is the object count or the time filter's reference count; for example 12 accepted rows
   * of 340 referenced give "name (12/340)".
   */
  public @NotNull String getTitle() {
    StringBuilder text = new StringBuilder();
    text.append(node.getName());
    if (refreshPending) {
      return text.toString();
    }
    if (rowCount < 0) {
      fail();
    }
    text.append(" (");
    if (node.getParentTable() != null) {
      text.append(ValueFormatter.formatNonNegative(rowCount));
      text.append('/');
    }
    text.append(ValueFormatter.formatNonNegative(timeFilter == null ? node.getObjectCount() : timeFilter.getReferenceCount(node)));
    text.append(")");
    return text.toString();
  }

  /**
   * A column is visible when it is selected, and derived bucket columns additionally need grouping
   * to be on.
   */
  private void updateColumnVisibility() {
    for (Map.Entry<Column, Integer> p : columnIndexes.entrySet()) {
      Column c = p.getKey();
      int index = p.getValue();
      table.setColumnVisible(index, columnConfig.containsOwn(c.myName) && (columnConfig.hasGroupedColumns() || !(c instanceof DerivedField)));
    }
  }

  /**
   * Hands the current selection, possibly null, to every child tab; each child forces a refresh
   * that rebuilds now or when it becomes visible.
   */
  private void syncChildTabs() {
    if (tabs == null) return;
    Row row = table.getSelectedObject();
    int count = tabs.getTabCount();
    for (int i = 0; i < count; i++) {
      EventsPanel child = (EventsPanel)tabs.getComponentAt(i);
      child.setSelectedRow(row);
    }
  }

  /**
   * Only valid in a child panel, since a top-level panel has no parent selection to follow.
   */
  private void setSelectedRow(@Nullable Row row) {
    if (parent == null) fail();
    selectedRow = row;
    refresh(true);
  }

  /**
   * A forced call adds to the pending work and a non-forced call only completes earlier pending
   * work. Rows are rebuilt only while showing; otherwise rowCount becomes -1 and the flag stays
   * set.
   */
  private void refresh(boolean force) {
    this.refreshPending |= force;
    if (!refreshPending) return;
    // check visibility
    if (isShowing()) {
      // refresh content
      rebuildRows();
      // Called after rows are rebuilt, since the model's getElements copies from the rows list.
      table.clearModel();
      refreshPending = false;
      if (rowCount < 0) fail();
    } else {
      rowCount = -1;
    }
    // update title
    TabContainer ownTabs = SwingUtils.findAncestor(TabContainer.class, this);
    if (ownTabs != null) {
      for (int i = 0; i < ownTabs.getTabCount(); i++) {
        if (ownTabs.getComponentAt(i) == this) {
          ownTabs.setTitleAt(i, getTitle());
          break;
        }
      }
    }
    // update title
    TabbedComponentPane tabs2 = SwingUtils.findAncestor(TabbedComponentPane.class, this);
    if (tabs2 != null) {
      for (int i = 0; i < tabs2.tabCount(); i++) {
        if (tabs2.getComponentAt(i) == this) {
          tabs2.setTitleAt(i, getTitle());
          break;
        }
      }
    }
  }

  private long valueAt(int row, @NotNull Column column) {
    return rawValue(row, column, node);
  }

  /**
   * End and wall-time values of zero-duration rows read as NO_VALUE; foreign keys yield the
   * resolved class id instead of the stored value.
   */
  public static long rawValue(int row, @NotNull Column column, @NotNull EventTable node) {
    if (isRowHidden(row, column, node)) {
      return NO_VALUE;
    }
    return column instanceof ForeignKeyField ? ((ForeignKeyField)column).resolveClassId(row) : column.getValue(row);
  }

  private void rebuildRows() {
    // The tree buttons only make sense when group rows exist.
    expandAllButton.setVisible(columnConfig.hasGroupedColumns());
    collapseAllButton.setVisible(columnConfig.hasGroupedColumns());
    rows.clear();
    rowCount = 0;
    // A child with no parent selection lists nothing and reports 0 rows.
    if (parent != null && selectedRow == null) {
      return;
    }
    // filter by the selected parent row
    class MyFilter {
      private @Nullable ForeignKeyField parentField;

      public MyFilter() {
        if (filterNode != null) {
          parentField = node.requireParent();
          // The filter table must be the one this node's parent foreign key points to.
          if (parentField.getTargetIndex() != filterNode.myIndex) fail();
        }
      }

      public boolean accepts(int row) {
        if (parentField != null) {
          return selectedRow != null && selectedRow.matches(parentField.resolveRow(row));
        }
        return true;
      }
    }
    MyFilter filter = new MyFilter();
    // build columns
    if (columnConfig.hasGroupedColumns()) {
      columnOrder.clear();
      // Adds a column once, skipping null and unselected ones; insertion order defines its slot in
      // the group value arrays.
      class Adder {
        public void add(@Nullable Column c) {
          if (c == null) return;
          if (columnOrder.containsKey(c)) return;
          if (!columnConfig.containsOwn(c.myName)) return;
          columnOrder.put(c, columnOrder.size());
        }
      }
      Adder adder = new Adder();
      // group by first
      for (String name : columnConfig.getGroupedColumns()) {
        adder.add(node.requireColumn(name));
      }
      groupColumnCount = columnOrder.size();
      // add aggregates
      ColumnAggregates stats = myDb.getStats(timeFilter);
      for (AggregateColumn ac : stats.getAggregates(node)) {
        adder.add(ac);
      }
      // add rest
      for (Column c : node.getGenericColumns()) {
        if (c.isLikeInterval()) {
          adder.add(c);
        }
        // handle derived columns
        for (DerivedField f : stats.getBuckets(c)) {
          adder.add(f);
        }
      }
      adder.add(node.durationColumn);
      adder.add(stats.getNodeTotals(node));
      // group
      HashingMap<long[], Row> map = new HashingMap<>(new KeyStrategy<long[]>() {
        @Override public int hashOf(@NotNull long[] key) {
          // hash only the first value
          return Long.hashCode(key[0]);
        }

        @Override public boolean sameKeys(@NotNull long[] a1, @NotNull long[] a2) {
          for (int i = 0; i < groupColumnCount; i++) {
            if (a1[i] != a2[i]) return false;
          }
          return true;
        }
      });
      for (IndexCursor ii = myDb.getRowIteratorFor(node, timeFilter);ii.hasNext();) {
        int row = ii.next();
        if (filter.accepts(row)) {
          // The new array becomes the group's storage when the group is new; combined slots start
          // at 0 and grow in mergeRow, so two rows of one thread with a summed value of 5 and 8
          // give a slot of 13.
          long[] values = new long[columnOrder.size()];
          // take grouped columns
          for (String name : columnConfig.getGroupedColumns()) {
            Column c = node.requireColumn(name);
            values[columnOrder.get(c)] = valueAt(row, c);
          }
          // get or create group
          GroupRow groupRow = (GroupRow)map.get(values);
          if (groupRow == null) {
            groupRow = new GroupRow(values);
            map.put(values, groupRow);
            rows.add(groupRow);
          }
          groupRow.mergeRow(row, this);
          // Counts source rows, not groups, so the title shows events even when grouped.
          rowCount++;
        }
      }
    } else {
      for (IndexCursor ii = myDb.getRowIteratorFor(node, timeFilter);ii.hasNext();) {
        int row = ii.next();
        if (filter.accepts(row)) {
          rows.add(new SingleRow(row));
          rowCount++;
        }
      }
    }
  }

  /**
   * Finds the SingleRow for a source row index, looking inside groups through the tree model, then
   * selects and scrolls to it; an unknown index leaves the selection unchanged. An empty list
   * first forces a refresh, which rebuilds only if the panel is showing.
   */
  private void selectRow(int index) {
    if (rows.isEmpty()) refresh(true);
    SingleRow found = null;
    for (Row r : rows) {
      if (r instanceof GroupRow) {
        for (Row r2 : (Row[])table.getTreeModel().getChildren(r)) {
          SingleRow sr = (SingleRow)r2;
          if (sr.myRow == index) {
            found = sr;
            break;
          }
        }
      } else {
        SingleRow sr = (SingleRow)r;
        if (sr.myRow == index) {
          found = sr;
          break;
        }
      }
    }
    if (found == null) return;
    table.selectObject(found);
    SwingUtils.scrollToSelection(table);
  }

  /**
   * Selects the row recorded for this table, pushes it to the child tabs, then switches to the
   * first child tab whose table is also in the map and recurses into it; with no such tab and
   * focus requested, scrolls to the selection.
   */
  void selectNode(@NotNull IdentityMap<EventTable> someSelection, boolean focus) {
    // check if this node is selected
    if (!someSelection.containsKey(node)) return;
    selectRow(someSelection.get(node));
    syncChildTabs();
    // check if some child nodes are selected
    Holder<EventsPanel> selectedTab = new Holder<>();
    if (tabs != null) {
      // Returning false stops the walk at the first table that has a matching tab.
      someSelection.forEachUntil(otherType -> {
        EventsPanel tab = findTab(otherType);
        if (tab != null) {
          selectedTab.set(tab);
          return false;
        }
        return true;
      });
    }
    EventsPanel childPanel = selectedTab.get();
    if (childPanel != null) {
      if (tabs == null) fail();
      tabs.setSelectedComponent(childPanel);
      childPanel.selectNode(someSelection, focus);
    } else if (focus) {
      SwingUtils.scrollToSelection(table);
    }
  }

  /**
   * Switches tabs only, without selecting rows: walks down through child tabs whose tables are in
   * the set, taking the first match at each level in the set's iteration order.
   */
  void selectNodes(@NotNull HashSet<EventTable> nodes) {
    // check if this node is selected
    if (!nodes.contains(node)) return;
    // check if some child nodes are selected
    if (tabs == null) return;
    for (EventTable other : nodes) {
      EventsPanel tab = findTab(other);
      if (tab != null) {
        tab.selectNodes(nodes);
        tabs.setSelectedComponent(tab);
        break;
      }
    }
  }

  /**
   * Linear scan of the tabs comparing tables with equals; returns null when no tab shows the
   * table.
   */
  private @Nullable EventsPanel findTab(@NotNull EventTable node) {
    if (tabs == null) fail();
    for (int i = 0, count = tabs.getTabCount(); i < count; i++) {
      EventsPanel candidate = (EventsPanel)tabs.getComponentAt(i);
      if (candidate.node.equals(node)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Turns a stored long into text by column kind: frame ids become method names, the primary
   * column a thread name, countable columns a trimmed string from the string table, and
   * stack-trace columns a resolved name; any other column type throws.
   */
  public static @NotNull String formatValue(long value, @NotNull Column c, @NotNull EventTable node) {
    SnapshotDatabase db = node.myDb;
    if (c == node.frameColumn) {
      int frame = (int)value;
      // -2: column not aggregated in a group row
      if (frame == -2) {
        return "";
      }
      return formatMethod(db, frame, true, false);
    } else if (c == node.primaryColumn) {
      return formatName(db, (int)value);
    } else if (c.isCountable()) {
      // Countable values are string ids, and an id of 0 or below shows as empty text.
      int format = (int)value;
      return format > 0 ? StringUtils.trim(db.getString(format)) : "";
    } else if (c instanceof StackTraceColumn) {
      int trace = (int)value;
      if (trace <= 0) return "";
      String encoded = db.getString(trace);
      // A missing string is shown with its id, for example "<unknown 42>".
      if (encoded == null) {
        return "<unknown " + trace + ">";
      } else {
        return db.getNameResolver().resolveName(encoded);
      }
    } else {
      throw new UnexpectedTypeException(c);
    }
  }

  /**
   * -1 (NO_VALUE) marks an event that was not closed and -2 a slot that a group row does not keep;
   * other values are thread ids.
   */
  public static @NotNull String formatName(@NotNull SnapshotDatabase db, int value) {
    if (value == NO_VALUE) {
      // unfinished event
      return "<Not closed>";
    } else if (value == -2) {
      return "";
    } else {
      return db.getThreadName(value);
    }
  }

  public static @NotNull String formatMethod(@NotNull SnapshotDatabase db, int id, boolean hideKnownBoundary, boolean includePackage) {
    // Id 0 shows as "-" rather than being resolved.
    if (id == 0) {
      return "-";
    } else if (id == NO_VALUE) {
      // unfinished event
      return "<Not closed>";
    } else {
      return formatMethodSignature(db, id, hideKnownBoundary, includePackage);
    }
  }

  /**
   * With hideKnownBoundary, climbs from the frame's top through parent frames while the current
   * frame is in the source's included marks, stopping early at a frame whose parent is 0. For
   * example, a marked top A with unmarked parent B prints B, and a marked A whose parent is 0
   * prints A.
   */
  private static @NotNull String formatMethodSignature(@NotNull SnapshotDatabase db, int methodId, boolean hideKnownBoundary, boolean includePackage) {
    ObjectKey boundary = db.getSource().getIncludedMarks(db);
    int top = db.getFrameTop(methodId);
    if (hideKnownBoundary) {
      for (int cur = top; boundary.isSet(cur); ) {
        int parent = db.getFrameParent(cur);
        if (parent == 0) break;
        cur = parent;
        top = cur;
      }
    }
    MethodInfo method = db.getMethodChecked(top);
    // With the package flag the text uses the full class name and the signature descriptor,
    // otherwise the display name and method name only.
    if (includePackage) {
      return method.getClassRef().getFullName() + "." + method.getName() + method.getSignatureRef().getDescriptor();
    } else {
      return method.getClassRef().getDisplayName() + "." + method.getName();
    }
  }

  /**
   * The index is read before the column is added, so it equals the column's position; with only
   * the Row column present, the first added column gets index 1.
   */
  private void addColumn(@NotNull ColumnModel<Row> model, @NotNull ColumnDefinition<Row> cd, @NotNull Column c) {
    columnIndexes.put(c, model.getColumnCount());
    model.addColumn(cd);
  }

  private void addDefaultColumn(@NotNull ColumnModel<Row> model, @NotNull Column c) {
    addColumn(model, new ColumnDefinition<>(c.getColumnTitle(), columns.createComparator(c), columns.createCellRenderer(c), c.getDescription()), c);
  }

  private void addOptionalColumn(@NotNull ColumnModel<Row> model, @Nullable Column c) {
    if (c != null) {
      addDefaultColumn(model, c);
    }
  }

  /**
   * Only the end column and wall-time metrics are ever hidden, and only for rows with zero
   * duration.
   */
  public static boolean isRowHidden(int row, @NotNull Column column, @NotNull EventTable node) {
    if (column != node.endColumn && !(column instanceof WallTimeMetric)) return false;
    return node.hasZeroDuration(row);
  }

  /**
   * Base of table rows, either a single event or a group; valueFor gives the raw long and textFor
   * formats it with formatValue for the panel's node.
   */
  private static abstract class Row implements ColumnFormatter.HeapItem {
    public static final Row[] EMPTY = {};

    public abstract boolean matches(int row);

    public abstract long valueFor(@NotNull Column c, @NotNull EventsPanel panel);

    public abstract @NotNull Object key();

    public final @NotNull String textFor(@NotNull Column c, @NotNull EventsPanel panel) {
      return formatValue(valueFor(c, panel), c, panel.node);
    }
  }

  /**
   * One source row, keyed by its row index, so separate instances for the same index, such as
   * those childrenOf creates, share a key.
   */
  private static final class SingleRow extends Row implements ColumnFormatter.ObjectRef, Keyed {
    private final int myRow;

    public SingleRow(int row) {
      // Negative indexes are rejected, keeping them apart from the -1 and -2 markers.
      if (row < 0) fail();
      myRow = row;
    }

    @Override public final boolean matches(int row) {
      return row == myRow;
    }

    @Override public final long valueFor(@NotNull Column c, @NotNull EventsPanel panel) {
      return panel.valueAt(myRow, c);
    }

    @Override public final @NotNull Object key() {
      // keep separate for each row
      return myRow;
    }

    @Override public int getId() {
      return myRow;
    }
  }

  /**
   * A group of source rows: keys holds grouped values followed by combined values, indexed through
   * the panel's columnOrder, and bits holds the member row indexes.
   */
  private static final class GroupRow extends Row implements ColumnFormatter.ObjectCollection {
    private final @NotNull long[] keys;
    private final @NotNull IntSet bits;

    public GroupRow(@NotNull long[] values) {
      keys = values;
      bits = new IntSet();
    }

    @Override public @NotNull IntSet getIds() {
      return bits;
    }

    @Override public final boolean matches(int row) {
      return bits.contains(row);
    }

    @Override public long valueFor(@NotNull Column c, @NotNull EventsPanel panel) {
      if (!panel.columnOrder.containsKey(c)) {
        // Columns without a slot read as -2, which formatting shows as empty text.
        return -2;
      }
      return keys[panel.columnOrder.get(c)];
    }

    @Override public final @NotNull Object key() {
      // Key is the boxed full array, combined values included.
      return ArrayUtils.box(keys);
    }

    /**
     * Adding the same row twice fails. Grouped slots are skipped; duration-based columns, cast to
     * AggregateColumn, combine by their kind through AggregateColumn.accumulate, and all other
     * slotted columns are summed, reading column.getValue directly rather than valueAt.
     */
    public final void mergeRow(int row, @NotNull EventsPanel panel) {
      if (bits.contains(row)) fail();
      bits.add(row);

      panel.columnOrder.forEachEntry((column, index) -> {
        if (index < panel.groupColumnCount) return true;
        if (column.isDurationBased()) {
          AggregateColumn ac = (AggregateColumn)column;
          keys[index] = AggregateColumn.accumulate(ac.kind, keys[index], column.getValue(row));
        } else {
          keys[index] += column.getValue(row);
        }
        return true;
      });
    }
  }

  /**
   * Tree model over the rows: a fixed Row column first, then each generic column with its derived
   * buckets (the resource column placed right after Class), then optional columns and aggregates;
   * every column but Row registers its index in columnIndexes.
   */
  public final class TableModel2 extends AbstractTreeModel<Row> {
    public TableModel2() {
      super(Row.EMPTY);

      // add running index column
      addColumn(new ColumnDefinition<Row>("Row", Comparator.comparingInt(item -> countOf(item)), new CellRendererBase<Row>() {
        @Override protected final void render(@NotNull CellContext<? extends Row> context) {
          Row row = context.value;
          if (row instanceof GroupRow) {
            int count = countOf(row);
            appendText(ValueFormatter.formatNonNegative(count));
            appendText(count == 1 ? " row" : " rows");
          } else {
            appendText("#");
            appendText(Integer.toString(node.getParentIndex(((SingleRow)row).myRow)));
          }
        }
      }));
      // add usual columns
      ColumnModel<Row> model = getColumnModel();
      ColumnAggregates stats = myDb.getStats(timeFilter);
      for (Column column : node.getGenericColumns()) {
        addDefaultColumn(model, column);
        if (node.resourceColumn != null && column.getName().equals("Class")) {
          // place the resource column right after "Class"
          addDefaultColumn(model, node.resourceColumn);
        }
        // handle derived columns
        for (DerivedField field : stats.getBuckets(column)) {
          addDefaultColumn(model, field);
        }
      }
      addOptionalColumn(model, node.durationColumn);
      addOptionalColumn(model, stats.getNodeTotals(node));
      addOptionalColumn(model, stats.getSelfTotals(node));
      addOptionalColumn(model, node.primaryColumn);
      addOptionalColumn(model, node.frameColumn);
      addOptionalColumn(model, node.startColumn);
      addOptionalColumn(model, node.endColumn);
      addOptionalColumn(model, node.exceptionColumn);
      for (Column column : stats.getAggregates(node)) {
        addDefaultColumn(model, column);
      }
    }

    /**
     * Group rows count their members and single rows yield their parent index, so the Row column
     * orders singles by that index.
     */
    private int countOf(@NotNull Row row) {
      if (row instanceof GroupRow) {
        return ((GroupRow)row).bits.size();
      } else if (row instanceof SingleRow) {
        return node.getParentIndex(((SingleRow)row).myRow);
      } else {
        throw new IllegalArgumentException("Unknown row: " + row);
      }
    }

    @Override
    public final @NotNull Object getKey(@NotNull Row item) {
      return item.key();
    }

    @Override
    protected @NotNull Row[] getElements() {
      // Copies the list, so the model never holds the panel's live list.
      return EventsPanel.this.rows.toArray(Row.EMPTY);
    }

    @Override
    protected @NotNull Row[] childrenOf(@NotNull Row r) {
      if (r instanceof GroupRow) {
        GroupRow gr = (GroupRow)r;
        int[] matching = gr.bits.toArray();
        SingleRow[] list = new SingleRow[matching.length];
        for (int i = 0; i < matching.length; i++) {
          list[i] = new SingleRow(matching[i]);
        }
        return list;
      } else {
        return Row.EMPTY;
      }
    }

    public @NotNull SnapshotDatabase getDb() {
      return myDb;
    }

    public @NotNull EventTable getNode() {
      return node;
    }
  }

  /**
   * Collects the selected row, or every member of a selected group, plus all rows reachable
   * through reverseLinks, into a RangeListFilter; a missing selection fails, which the enabling
   * checks in the actions prevent.
   */
  private @NotNull AbstractObjectFilter buildSelection(boolean includeDescendants) {
    RangeListFilter configurator = new RangeListFilter(myDb, includeDescendants);
    Row selectedRow = table.getSelectedObject();
    if (selectedRow == null) fail();
    if (selectedRow instanceof GroupRow) {
      // consider all rows in group
      ((GroupRow)selectedRow).bits.forEachWhile(row -> {
        addRowRecursively(configurator, row);
        return true;
      });
    } else {
      // consider row itself
      addRowRecursively(configurator, ((SingleRow)selectedRow).myRow);
    }
    return configurator;
  }

  /**
   * Depth-first: row 5 with linked rows 8 and 9, where 9 links to 11, adds 5, 8, 9 and 11; the
   * recursion depth follows the longest link chain.
   */
  private void addRowRecursively(@NotNull RangeListFilter filter, int row) {
    filter.addRange(row);
    IntSet children = myDb.reverseLinks.get(row);
    if (children != null) {
      children.forEachWhile(r -> {
        addRowRecursively(filter, r);
        return true;
      });
    }
  }

  private class TimelineFilterAction extends EventsInRangeAction {
    protected TimelineFilterAction(boolean includeDescendants) {
      super(session, myDb, navigator, includeDescendants);
    }

    @Override
    protected @Nullable EventTable getIntersectingEvents() {
      // Returning null when nothing is selected keeps the action from building a selection.
      return table.getSelectedObject() != null ? node : null;
    }

    @Override
    protected @NotNull AbstractObjectFilter createEventsModel(boolean includeDescendants) {
      return buildSelection(includeDescendants);
    }
  }

  /**
   * A group uses the first member its set reports; a single row uses its own index.
   */
  private int selectedIndex() {
    Row row = table.requireSelectedObject();
    if (row instanceof GroupRow) {
      Integer first = ((GroupRow)row).bits.firstOrNull();
      if (first == null) fail();
      return first;
    }
    return ((SingleRow)row).myRow;
  }

  private final class ViewInTimelineAction extends ToolbarAction {
    public ViewInTimelineAction() {
      setText2("View in Timeline");
    }

    @Override public final void perform(@NotNull DataContext context) {
      // Focus state is saved before navigation so it can be restored later.
      FocusStateStack.saveStateOf(context);
      int index = selectedIndex();
      navigator.showInTimeline(new com.alvero.snapshot2.Row(node, index));
    }

    @Override public final void prepare(@NotNull DataContext context) {
      setEnabled(table.getSelectedObject() != null);
    }
  }

  private final class ViewInCallTreeAction extends ToolbarAction {
    public ViewInCallTreeAction() {
      setText2("View in Call Tree");
    }

    /**
     * For a group, picks the smallest member with a positive frame value, or row 0 if none;
     * members 4, 9 and 12 with frames 0, 7 and 3 give row 9.
     */
    @Override public final void perform(@NotNull DataContext context) {
      Row selectedRow = table.requireSelectedObject();
      int row;
      if (selectedRow instanceof GroupRow) {
        GroupRow g = (GroupRow)selectedRow;
        // Used as a mutable holder because the lambda cannot assign a local variable.
        ChunkStats firstSuitable = new ChunkStats(Integer.MAX_VALUE);
        g.bits.forEachWhile(e -> {
          if (node.getFrameValue(e) > 0) {
            firstSuitable.set(Math.min(e, firstSuitable.get()));
          }
          return true;
        });
        row = firstSuitable.get() == Integer.MAX_VALUE ? 0 : firstSuitable.get();
      } else {
        row = ((SingleRow)selectedRow).myRow;
      }
      navigator.showInCallTree(node, row);
    }

    @Override public final void prepare(@NotNull DataContext context) {
      setEnabled(table.getSelectedObject() != null);
    }
  }

  private final class ViewRequestAction extends ViewInGraphAction {
    public ViewRequestAction(@NotNull SnapshotDatabase db) {
      super(db);
    }

    /**
     * Resolves the selection to a database row only when something is selected.
     */
    @Override protected @Nullable com.alvero.snapshot2.Row findSelectedItem(@NotNull DataContext context) {
      return table.getSelectedObject() != null ? new com.alvero.snapshot2.Row(node, selectedIndex()) : null;
    }
  }

  /**
   * Opens CPU usage for the current selection; subclasses choose the flag passed to
   * buildSelection.
   */
  abstract class CpuUsageAction extends ToolbarAction {
    @Override public final void perform(@NotNull DataContext dataContext) {
      navigator.showInCpuUsage(buildSelection(respectsThreads()));
    }

    protected abstract boolean respectsThreads();

    @Override public final void prepare(@NotNull DataContext dataContext) {
      setEnabled(table.getSelectedObject() != null);
    }

  }

  /**
   * Adapts the ColumnFormatter callbacks to rows of this panel; the warning state marks single
   * rows in a grouped column while grouping is on.
   */
  private final class ColumnProvider extends ColumnFormatter {
    protected ColumnProvider(@NotNull EventTable node) {
      super(session, node);
    }

    protected boolean isGroupable(@NotNull Row row, @NotNull Column column) {
      return columnConfig.hasGroupedColumns() && columnConfig.containsGroup(column.myName) && row instanceof SingleRow;
    }

    protected @NotNull String textOf(@NotNull Row row, @NotNull Column c) {
      return row.textFor(c, EventsPanel.this);
    }

    protected long numberOf(@NotNull Row row, @NotNull Column c) {
      return row.valueFor(c, EventsPanel.this);
    }

    @Override protected long getNumericValue(@NotNull Object item, @NotNull Column column) {
      return numberOf((Row)item, column);
    }

    @Override protected boolean isWarning(@NotNull Object item, @NotNull Column column) {
      return isGroupable((Row)item, column);
    }

    @Override protected @NotNull String format(@NotNull Object item, @NotNull Column column) {
      return textOf((Row)item, column);
    }
  }
}
