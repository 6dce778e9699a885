/*
 * Shows a call tree whose columns count, for each frame, the events of the chosen event tables
 * that sit at or below that frame, and lets the user jump from a tree node to matching events. The
 * constructor builds the popup menu and the tree, then hooks the color policy, the alarm panel and
 * a visibility watcher so that each of them calls refresh, which rebuilds the columns only while
 * the panel is showing. createSeries fills tableSeries, which the "View in" submenus read to list
 * only tables with events under the selected node. selectedEvents walks every filtered row up its
 * frame chain, and the new-tab, CPU usage and graph actions all start from that set.
 */
package com.alvero.ak.alarms;

import com.alvero.actions.MenuBuilder;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.VisibilityWatcher;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.actions.Visibility;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.util.Assertions;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.snapshot2.AsIsMetric;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.AbstractObjectFilter;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.IndexSetFilter;
import com.alvero.snapshot2.RangeListFilter;
import com.alvero.component.SessionComponent;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntSet;
import com.alvero.ide.PluginInstallSteps;
import com.alvero.export.ReportName;

import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CallTreeEventsPanel extends JPanel {

  @NotNull private final SessionComponent session;
  @NotNull private final SnapshotDatabase myDb;
  @NotNull final EventsView timelineView;
  /**
   * Passed to every row iterator, so counts, lookups and selections all see the same subset of
   * rows; null is allowed.
   */
  @Nullable private final AbstractObjectFilter filter;
  @NotNull private final ColorPolicy tableSelection;
  /**
   * Series from the last createSeries call, holding only tables with a nonzero count at frame 0;
   * the "View in" submenus read their tables from here, so it has to be rebuilt together with the
   * columns.
   */
  private final ArrayList<EventRowSeries> tableSeries;

  // components
  @NotNull private final CallTreePanel2 callTreeView;

  public CallTreeEventsPanel(@NotNull SessionComponent session, @NotNull EventsView timelineView, @NotNull SnapshotDatabase db, @Nullable AbstractObjectFilter filter, @NotNull ColorPolicy selection) {
    super(new GridBagLayout());

    UsageStatistics.registerComponent(this);

    this.session = session;
    this.myDb = db;
    this.filter = filter;
    this.timelineView = timelineView;
    this.tableSeries = new ArrayList<EventRowSeries>();

    this.tableSelection = selection;
    // A change in the chosen tables forces a rebuild even while hidden; the rebuild itself waits
    // until the panel is shown.
    this.tableSelection.addListener(() -> refresh(true));

    // An empty label with horizontal weight 1 in column 0, while the tree spans rows 0 to 4 of
    // column 1.
    add(new JLabel(), new GridConstraints(4, 0, 1, 1, 1.0, 0., Anchor.WEST, Fill.NONE));

    ActionGroup menu = new ActionGroup();

    menu.addSeparator("View in");
    menu.add(new OpenInCallTreeMenu("View in Table") {
      @Override
      protected void onNodeSelected(@NotNull Row row) {
        FocusStateStack.saveState(CallTreeEventsPanel.this);
        timelineView.showEvent(row, true);
      }
    });
    menu.add(new OpenInCallTreeMenu("View in Timeline") {
      @Override
      protected void onNodeSelected(@NotNull Row row) {
        FocusStateStack.saveState(CallTreeEventsPanel.this);
        timelineView.showInTimeline(row);
      }
    });
    menu.add(new CallTreeOfSelectionAction(db));
    menu.addDefaultSeparator();
    menu.add(new ShowEventsInNewTabAction());
    menu.addDefaultSeparator();
    // The two variants differ only in respectsThreads, which perform passes to the RangeListFilter
    // it builds.
    menu.add(new EstimateCpuUsageAction() {
      {
        setText2("Estimate CPU Usage (Respecting Threads)");
      }

      @Override
      protected boolean respectsThreads() {
        return true;
      }
    });
    menu.add(new EstimateCpuUsageAction() {
      {
        setText2("Estimate CPU Usage (In All Threads)");
      }

      @Override
      protected boolean respectsThreads() {
        return false;
      }
    });
    menu.addDefaultSeparator();
    menu.addSeparator("File");
    menu.add(MenuBuilder.fileMenuItems(session));
    menu.addSeparator("Tools");
    menu.add(new PluginInstallSteps(session));

    // createSeries fills tableSeries here, before any menu can be prepared.
    callTreeView = new CallTreePanel2(session, db, false, true,
        createSeries(), null, "probes.calltree", new ReportName("Call tree (probes)"), menu,
        null, "No events to show", false, SampleKind.OTHER
    );
    add(callTreeView, new GridConstraints(0, 1, 5, 1, 1., 1., Anchor.CENTER, Fill.BOTH));

    // Neither helper is kept in a field; alarm changes force a rebuild, while becoming visible
    // only carries out a rebuild left pending.
    new AlarmPanelBase(db, this) {
      @Override
      protected void refresh() {
        CallTreeEventsPanel.this.refresh(true);
      }
    };
    new VisibilityWatcher(this) {
      @Override
      protected void onShown() {
        CallTreeEventsPanel.this.refresh(false);
      }
    };
  }

  /**
   * Starts true so that the first time the panel is shown the columns are built again.
   */
  private boolean needsRefresh = true;
  private void refresh(boolean force) {
    // A forced request is remembered while hidden: a table change then sets the flag, and the
    // later onShown call with force false still rebuilds.
    needsRefresh |= force;
    if (needsRefresh && isShowing()) {
      callTreeView.setDescriptors(createSeries());
      needsRefresh = false;
    }
  }

  /**
   * Column for one event table, with counts computed once in the constructor for the current
   * filter; a new instance is needed to see other rows.
   */
  final class EventRowSeries extends AsIsMetric {
    private final IndexMap counts;

    private final EventTable table;

    public EventRowSeries(@NotNull EventTable table) {
      this.table = table;

      IndexMap array = new IndexMap();

      // count each event for its frame and every ancestor frame
      IndexCursor rId = myDb.getRowIteratorFor(table, filter);
      while (rId.hasNext()) {
        int row = rId.next();

        int frame = table.getFrameValue(row);
        // Adds one to the event's frame and to each ancestor, so a frame's count includes all
        // events below it; e.g. an event at frame 7 whose parent is 3, whose parent is 0, adds one
        // to 7, 3 and 0. The walk stops once the frame value is negative.
        while (frame >= 0) {
          array.add(frame, 1);
          frame = myDb.getFrameParent(frame);
        }
      }

      this.counts = array;
    }

    @Override
    public long getCount(int frame) {
      return counts.get(frame);
    }

    @Override
    public long computeFor(ProfiledThread thread, int frame) {
      return getCount(frame);
    }

    @Override
    @NotNull public String getName() {
      return table.getShortName();
    }

    @Override
    @NotNull public String getDescription() {
      return table.getFullName();
    }

    @Override
    public boolean isStatic() {
      return false;
    }

  }

  private Metric[] createSeries() {
    tableSeries.clear();
    ArrayList<Metric> series = new ArrayList<Metric>();

    for (EventTable table : tableSelection.getFilteredItems()) {
      EventRowSeries descriptor = new EventRowSeries(table);
      // A table whose count at frame 0 is zero gets neither a column nor an entry in tableSeries.
      if (descriptor.getCount(0) == 0) continue;
      series.add(descriptor);
      tableSeries.add(descriptor);
    }

    if (series.isEmpty()) {
      // With no table left, a single all-zero column named Nothing is used so the tree still
      // receives one descriptor.
      series.add(new AsIsMetric() {
        @Override
        public long getCount(int frame) {return 0;}

        @Override
        public long computeFor(ProfiledThread thread, int frame) {return 0;}

        @Override
        @NotNull public String getName() {return "Nothing";}

        @Override
        @NotNull public String getDescription() {return "";}

        @Override
        public boolean isStatic() {return false;}

      });
    }

    return series.toArray(Metric.EMPTY);
  }

  /**
   * Selects the deepest node for the row's frame; a table not in the timeline is first offered for
   * inclusion, and any answer other than the first option leaves the tree as it is.
   */
  void openInCallTree(@NotNull EventTable table, int rawRow) {
    int node = table.getFrameValue(rawRow);
    if (node <= 0) throw new ProfilerException("The event has no associated stack trace, thus cannot be opened in Call Tree");
    if (!tableSelection.isVisible(table)) {
      String text = "Table \"" + table.getFullName() + "\" is not currently included to the timeline";
      int tableRsp = MessageDialogs.showOption(text, "Example Profiler 2021.6-b257", new String[] {"Include Table", "Cancel"}, 0);
      if (tableRsp != 0) return;
      timelineView.tableFilter.applySelection(table, true);
    }
    callTreeView.selectDeepestNode(node);
  }

  abstract class OpenInCallTreeMenu extends ActionGroup {

    public OpenInCallTreeMenu(String s) {
      setText2(s);
      setVisibility(Visibility.POPUP);
    }

    @Override
    public final void prepare(@NotNull DataContext context) {
      // Entries are rebuilt on every prepare from the node in the given context, so they follow
      // the current selection.
      clear();
      CallFrame node = context.getValue(DataKeys.NodeKey);
      if (node == null) {
        setEnabled(false);
        return;
      }
      setEnabled(true);
      // Only tables with at least one event at or under the node are listed.
      for (final EventRowSeries series : tableSeries) {
        if (series.getCount(node.getIndex()) == 0) continue;
        final EventTable table = series.table;
        add(new ToolbarAction() {
          {
            setText2(table.getFullName());
          }

          @Override
          public void perform(@NotNull DataContext context) {
            // The row is looked up again when the action runs, from the tree's own selection
            // rather than the context used in prepare.
            Row row = findEventNode(table);
            if (row != null) onNodeSelected(row);
          }

        });
      }
    }

    protected abstract void onNodeSelected(@NotNull Row row);

  }

  /**
   * Returns the first row, in iterator order, whose frame chain passes through the selected node,
   * or null when no node is selected, the table is not visible, or no row matches.
   */
  private Row findEventNode(@NotNull EventTable table) {
    DataContext data = new DataContext(callTreeView.getTreeTable());
    CallFrame selected = data.getValue(DataKeys.NodeKey);
    if (selected == null) return null;
    if (!tableSelection.isVisible(table)) return null;
    IndexCursor rIds = myDb.getRowIteratorFor(table, filter);
    while (rIds.hasNext()) {
      int row = rIds.next();
      int node = table.getFrameValue(row);
      while (node >= 0) {
        if (node == selected.getIndex()) {
          return new Row(table, row);
        }
        node = myDb.getFrameParent(node);
      }
    }
    return null;
  }

  private final class CallTreeOfSelectionAction extends ViewInGraphAction {

    public CallTreeOfSelectionAction(@NotNull SnapshotDatabase db) {
      super(db);
    }

    @Override
    @Nullable protected Row findSelectedItem(@NotNull DataContext dataContext) {
      // Ignores the given context and uses one event of the tree's current selection.
      return selectedNode();
    }

  }

  private final class ShowEventsInNewTabAction extends ToolbarAction {

    public ShowEventsInNewTabAction() {
      setText2("View Events in New Tab");
    }

    @Override
    public final void perform(@NotNull DataContext dataContext) {
      TabbedPane tabs = dataContext.getValue(DataKeys.TabbedKey);
      if (tabs == null) throw new ProfilerException("This action is available in captured snapshots only");
      timelineView.timeline.refresh();
      IntSet events = selectedEvents();
      if (events.isEmpty()) throw new ProfilerException("No events are selected");
      IndexSetFilter indexSetFilter = new IndexSetFilter(myDb, events);
      // The new tab shows only the collected events through an IndexSetFilter, in ALL mode,
      // reusing the row map of the current timeline view.
      EventsView view = new EventsView(session, myDb, indexSetFilter, timelineView.buildRowMap(), ViewMode.ALL, null);
      tabs.addTab("Events in Range", session.getIcons().eventsIcon, view);
    }

  }

  /**
   * Collects the table ids of rows, from every chosen table, whose frame or any ancestor is the
   * selected node; the result is empty when no node is selected.
   */
  private IntSet selectedEvents() {
    IntSet events = new IntSet();

    DataContext context = new DataContext(callTreeView.getTreeTable());
    CallFrame selected = context.getValue(DataKeys.NodeKey);
    if (selected == null) return events;

    for (EventTable table : tableSelection.getFilteredItems()) {
      IndexCursor rows = myDb.getRowIteratorFor(table, filter);
      while (rows.hasNext()) {
        int row = rows.next();
        int frame = table.getFrameValue(row);
        while (frame >= 0) {
          if (frame == selected.getIndex()) {
            events.add(myDb.getRowTableId(row));
            // Stops the walk at the first match so one row is added only once.
            break;
          }

          frame = myDb.getFrameParent(frame);
        }
      }
    }
    return events;
  }

  private Row selectedNode() {
    // Only one selected event is used; null means no row lies under the selected node.
    Integer event = selectedEvents().firstOrNull();
    if (event == null) return null;
    if (event <= 0) {
      Assertions.fail();
    }
    // rowIndex maps the id collected in selectedEvents back to a database row index.
    return new Row(myDb, myDb.rowIndex.get(event));
  }

  abstract class EstimateCpuUsageAction extends ToolbarAction {

    protected abstract boolean respectsThreads();

    @Override
    public final void perform(@NotNull DataContext dataContext) {
      TabbedPane tabs = dataContext.getValue(DataKeys.TabbedKey);
      if (tabs == null) throw new ProfilerException("This action is available in captured snapshots only");
      final IntSet events = selectedEvents();
      if (events.isEmpty()) throw new ProfilerException("No events are selected");
      // Each selected event adds its row's range; the CPU usage view then receives the whole range
      // list.
      final RangeListFilter ranges = new RangeListFilter(myDb, respectsThreads());
      events.forEachWhile(event -> {
        ranges.addRange(myDb.rowIndex.get(event));
        return true;
      });
      timelineView.showInCpuUsage(ranges);
    }

  }

}
