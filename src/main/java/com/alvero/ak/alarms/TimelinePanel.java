/*
 * Shows the rows of the snapshot's event tables as an expandable tree table, with a color legend,
 * columns for time range, time, thread, stack trace and detail text, and a context menu of
 * navigation and analysis actions. The tree comes from the TimelineLayout held in rowModel:
 * top-level rows are the layout's row 0 and each event's children are looked up by its row number.
 * Changes from eventFilter or an alarm refresh set a dirty flag, and the layout is rebuilt only
 * while the panel is showing; a visibility watcher runs the pending rebuild once it is shown.
 * Detail text comes from describeEvent, which also describes parent tables recursively, and is
 * cached per row. Other views use the selection methods to focus an event, and are asked first to
 * include its table if it is filtered out.
 */
package com.alvero.ak.alarms;

import com.alvero.actions.CopyColumnValueAction;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AbstractObjectFilter;
import com.alvero.snapshot2.Column;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.ForeignKeyField;
import com.alvero.snapshot2.IndexCursor;
import com.alvero.snapshot2.NativeRefField;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.RangeListFilter;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.StackTraceColumn;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ColorProvider;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.RangeBar;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextStyles;
import com.alvero.ui.VisibilityWatcher;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.ColumnType;
import com.alvero.ak.table.FullTextSearchAction;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ak.telemetry.TimeUnit2;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.tooltip.TooltipManager;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.Checks;
import com.alvero.util.MathUtil;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;
import java.util.WeakHashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TimelinePanel extends JPanel {
  /**
   * Read once, when the class loads, from the setting "yk.timeline.str.len.limit", with 40 as the
   * default; describeEvent uses it to truncate text taken from countable columns.
   */
  private static final int maxLabelLength = Settings.getInt("yk.timeline.str.len.limit", 40);
  /**
   * Placeholder returned by the thread and stack trace lookups when there is nothing to show; the
   * stack trace renderer compares against it to choose between plain text and a link.
   */
  private static final String NO_VALUE = "-";

  @NotNull
  private final SessionComponent session;
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final TreeTable<TimelineEvent> table;
  /**
   * Set by the eventFilter listener and the alarm refresh, and cleared only inside rebuildIfDirty
   * after an actual rebuild, so a change made while the panel is hidden survives until it is
   * shown.
   */
  private boolean dirty;
  @NotNull
  private final ColorPolicy eventFilter;
  @NotNull
  private final EventsView navigator;
  @NotNull
  private static final Color closedColor = Theme.CLOSED_EVENT;
  @NotNull
  private static final Color openColor = Theme.OPEN_EVENT;
  @Nullable
  private final AbstractObjectFilter rowFilter;
  /**
   * Replaced on each rebuild; the tree model reads its rows and the range renderer reads its
   * min/max times, so both switch to the new layout together.
   */
  @NotNull
  private TimelineLayout rowModel;
  /**
   * Shared by the Detail renderer and the Detail comparator, so sorting reuses strings already
   * built for display instead of rebuilding them for each comparison.
   */
  @NotNull
  private final DescriptionCache descriptions = new DescriptionCache();

  public TimelinePanel(@NotNull final SessionComponent session, @NotNull final EventsView navigator,
      @NotNull final SnapshotDatabase myDb, @Nullable final AbstractObjectFilter rowFilter,
      @NotNull final ColorPolicy eventFilter) {
    super(new GridBagLayout());
    UsageStatistics.registerComponent(this);
    this.session = session;
    this.myDb = myDb;
    this.rowFilter = rowFilter;
    this.navigator = navigator;
    this.eventFilter = eventFilter;
    // Built here so the table has rows on first display without waiting for a dirty rebuild.
    this.rowModel = new TimelineLayout(this.myDb, this.eventFilter, this.rowFilter);
    // A filter change marks the panel dirty and tries to rebuild; if the panel is hidden, the
    // rebuild is left to the visibility watcher.
    this.eventFilter.addListener(() -> {
      TimelinePanel.this.dirty = true;
      TimelinePanel.this.rebuildIfDirty();
    });

    // Column settings are stored in the session settings registry under "probes-timeline";
    // refresh() writes them back.
    this.table = new TreeTableBuilder<TimelineEvent>().withProvider(new EventTableModel()).withName("No events to show").withSortModeName("Timeline").withSettings(session.getSettingsRegistry(), "probes-timeline").build();

    final ActionGroup actionGroup = new ActionGroup();
    actionGroup.add(new ActionGroup.Separator("View in"));
    actionGroup.add(new ViewInTableAction());
    actionGroup.add(new ViewInCallTreeAction());
    actionGroup.add(new ViewSelectedInGraphAction(myDb));
    actionGroup.add(ActionGroup.SEPARATOR);
    actionGroup.add(new StackTraceAction());
    actionGroup.add(ActionGroup.SEPARATOR);
    actionGroup.add(new StatisticsAction(true));
    actionGroup.add(new StatisticsAction(false));
    actionGroup.add(ActionGroup.SEPARATOR);
    // The two CPU usage entries differ only in respectsThreads, which CpuUsageAction passes on to
    // its RangeListFilter.
    actionGroup.add(new CpuUsageAction() {
      {
        this.setText2("Estimate CPU Usage (Respecting Threads)");
      }

      @Override
      protected boolean respectsThreads() {
        return true;
      }
    });
    actionGroup.add(new CpuUsageAction() {
      {
        this.setText2("Estimate CPU Usage (In All Threads)");
      }

      @Override
      protected boolean respectsThreads() {
        return false;
      }
    });
    actionGroup.add(ActionGroup.SEPARATOR);
    actionGroup.add(new CopyColumnValueAction());
    PopupMenus.setActionGroup(this.table, actionGroup);
    this.add(new LegendPanel(), new GridConstraints(0, 0, 1, 1, (double)0.0F, (double)0.0F, Anchor.EAST, Fill.NONE, new Insets(3, 0, 3, 0)));
    this.add(new TreeScrollPane(this.table), new GridConstraints(0, 1, 1, 1, (double)1.0F, (double)1.0F, Anchor.CENTER, Fill.BOTH));
    // Only the refresh override matters here: it marks the panel dirty and rebuilds the same way
    // the filter listener does. The instance is not kept in a field.
    new AlarmPanelBase(myDb, this) {
      @Override
      protected void refresh() {
        TimelinePanel.this.dirty = true;
        TimelinePanel.this.rebuildIfDirty();
      }
    };
    // Needed because rebuildIfDirty skips work while the panel is hidden; when it is shown, any
    // pending rebuild runs.
    new VisibilityWatcher(this) {
      @Override
      protected void onShown() {
        TimelinePanel.this.rebuildIfDirty();
      }
    };
  }

  /**
   * Saves column settings only and does not touch the rows; reloading rows goes through dirty plus
   * rebuildIfDirty.
   */
  void refresh() {
    this.table.saveColumnSettings();
  }

  /**
   * Does nothing unless dirty and showing. The order matters: the new layout is assigned before
   * clearModel so that the model's next query for root and child rows reads the new layout, and
   * dirty is cleared last.
   */
  private void rebuildIfDirty() {
    if(this.dirty && this.isShowing()) {
      this.rowModel = new TimelineLayout(this.myDb, this.eventFilter, this.rowFilter);
      this.table.clearModel();
      SwingUtils.refreshTable(this.table);
      this.dirty = false;
    }

  }

  /**
   * Linear scan over every row of each table that eventFilter lets through, keeping the row whose
   * start is closest to t. Because the test is strict, ties keep the first row seen. Example with
   * t=100 and starts 90, 110, 105: 90 is taken (distance 10), 110 only ties and is ignored, 105
   * wins with distance 5. Returns null only when those tables have no rows.
   */
  @Nullable
  public Row findNearestEvent(long t) {
    Row nearest = null;
    long nearestTime = 0L;

    for (EventTable eventTable : this.eventFilter.getFilteredItems()) {
      IndexCursor cursor = this.myDb.getRowIterator(eventTable);

      while(cursor.hasNext()) {
        int row = cursor.next();
        long start = eventTable.getStartTime(row);
        if(nearest == null || Math.abs(start - t) < Math.abs(nearestTime - t)) {
          nearest = new Row(eventTable, row);
          nearestTime = start;
        }
      }
    }

    return nearest;
  }

  /**
   * Rows of tables without a resource column map straight to an event. For the others it scans the
   * filtered rows for one whose table's parent key resolves to this row number; the first match
   * wins, and null means none was found.
   */
  @Nullable
  private TimelineEvent toEvent(@NotNull Row row) {
    EventTable eventTable = row.table;
    if(!eventTable.hasResourceColumn()) {
      return new TimelineEvent(eventTable, row.myRow);
    }

    IndexMap rowIndex = this.myDb.rowIndex;
    int[] refs = AbstractObjectFilter.getIndices(this.myDb, this.rowFilter);

    for(int ref : refs) {
      // Filter indices are refs, so they are turned into table rows through rowIndex before their
      // table is looked up.
      int tableRow = rowIndex.get(ref);
      EventTable resourceTable = this.myDb.getTableOrFail(tableRow);
      ForeignKeyField parent = resourceTable.getParent();
      if(parent != null && parent.resolveRow(tableRow) == row.myRow) {
        return new TimelineEvent(resourceTable, tableRow);
      }
    }

    return null;
  }

  /**
   * Throws ProfilerException when toEvent finds no event. Option 0 of the dialog is "Include
   * Table"; any other result, including closing the dialog, returns without selecting anything.
   */
  void selectEvent(@NotNull Row row) {
    TimelineEvent event = this.toEvent(row);
    if(event == null) {
      throw new ProfilerException("No event for this resource");
    }

    EventTable eventTable = event.table;
    if(!this.eventFilter.isVisible(eventTable)) {
      int result = MessageDialogs.showOption("Table \"" + eventTable.getFullName() + "\" is not currently included to the timeline", "Example Monitor 2021.6-b257", new String[]{"Include Table", "Cancel"}, 0);
      if(result != 0) {
        return;
      }

      // After the table is added to the navigator's filter, rebuildIfDirty below rebuilds only if
      // the dirty flag has been set by then.
      this.navigator.tableFilter.applySelection(eventTable, true);
    }

    this.rebuildIfDirty();
    // The tree is expanded before selectObject so that a nested event has its ancestors open when
    // it is selected.
    this.table.getTreeModel().expandAll();
    this.table.selectObject(event);
    SwingUtils.refreshTable(this.table);
  }

  /**
   * Does nothing if eventTable is hidden by the filter. It prefers the first match at or after the
   * current selection, so repeated calls can move forward, and otherwise falls back to the first
   * match overall.
   */
  void selectFirstEventOf(@NotNull EventTable eventTable) {
    if(!this.eventFilter.isVisible(eventTable)) {
      return;
    }

    TimelineEvent m = null;
    TimelineEvent event = this.table.getSelectedObject();
    if(event != null) {
      m = this.findEventIn(eventTable, event);
    }

    if(m == null) {
      m = this.findEventIn(eventTable, null);
    }

    if(m == null) {
      return;
    }

    TreeModel2 treeModel = this.table.getTreeModel();
    treeModel.expandAll();
    // The match comes from the filter indices, not the tree, so selection goes ahead only for a
    // node the current tree model holds.
    if(!treeModel.contains(m)) {
      return;
    }

    this.table.selectObject(m);
    SwingUtils.refreshTable(this.table);
  }

  /**
   * Rows with a resource column are never returned. A row matches when its own table or any
   * ancestor table is eventTable. With a non-null event, rows whose ref is below event.myRow are
   * skipped; the event's own row still counts.
   */
  @Nullable
  private TimelineEvent findEventIn(@NotNull EventTable eventTable, @Nullable TimelineEvent event) {
    IndexMap rowIndex = this.myDb.rowIndex;

    for(int ref : AbstractObjectFilter.getIndices(this.myDb, this.rowFilter)) {
      if(event == null || event.myRow <= ref) {
        int tableRow = rowIndex.get(ref);
        EventTable rowTable = this.myDb.getTableOrFail(tableRow);
        if(!rowTable.hasResourceColumn()) {
          // Walks up the parent tables, so a request for a parent table also matches events stored
          // in its child tables.
          for(EventTable p = rowTable; p != null; p = p.getParentTable()) {
            if(p == eventTable) {
              return new TimelineEvent(rowTable, tableRow);
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Tree node for one event row. isRoot is false here and true in RootEvent, and the Event column
   * renderer uses it to leave out the event icon on top-level rows.
   */
  private static class TimelineEvent extends Row {
    public TimelineEvent(@NotNull EventTable t, int row) {
      super(t, row);
    }

    boolean isRoot() {
      return false;
    }
  }

  private static class RootEvent extends TimelineEvent {
    public RootEvent(@NotNull EventTable t, int row) {
      super(t, row);
    }

    @Override
    boolean isRoot() {
      return true;
    }
  }

  @Nullable
  private TimelineEvent getSelectedEvent() {
    return this.table.getSelectedObject();
  }

  /**
   * Relies on Checks.fail when nothing is selected; each action that calls this disables itself in
   * prepare when there is no selection, so perform normally has one.
   */
  @NotNull
  private TimelineEvent getSelectedEventOrFail() {
    TimelineEvent event = this.getSelectedEvent();
    if(event == null) {
      Checks.fail();
    }

    return event;
  }

  /**
   * Turns layout row numbers into tree nodes, looking up the owning table of each row; root picks
   * RootEvent. An empty list gives an empty array.
   */
  @NotNull
  private TimelineEvent[] toEvents(@NotNull IntList rows, boolean root) {
    int length = rows.size();
    TimelineEvent[] timelineEvents = new TimelineEvent[length];

    for(int i = 0; i < length; ++i) {
      int tableRow = rows.get(i);
      EventTable rowTable = this.myDb.getTableOrFail(tableRow);
      timelineEvents[i] = root ? new RootEvent(rowTable, tableRow) : new TimelineEvent(rowTable, tableRow);
    }

    return timelineEvents;
  }

  /**
   * Builds one line of text from the row's generic columns, skipping the exception column, and
   * then appends the parent row's description. Entries are separated by three spaces. Example with
   * two shown columns: name="x"   size=12. With exactly one shown column only the bare value is
   * written, such as x.
   */
  @NotNull
  public static String describeEvent(@NotNull EventTable eventTable, int row) {
    SnapshotDatabase db = eventTable.myDb;
    Column[] genericColumns = eventTable.getGenericColumns();
    // First pass: counts the columns that may be written, even those whose value later turns out
    // to be zero or blank. This count alone decides the single-value format.
    int shownCount = 0;

    for(Column column : genericColumns) {
      if(column != eventTable.exceptionColumn && (column.isCountable() || column.isSortable() || column.isRangeLike())) {
        ++shownCount;
      }
    }

    StringBuilder builder = new StringBuilder();

    for(Column column : genericColumns) {
      if(column == eventTable.exceptionColumn) {
        continue;
      }
      if(column.isCountable() || column.isSortable()) {
        int value = column.getRawValue(row);
        // A raw value of zero or less means no value, and the column is skipped along with its
        // separator.
        if(value > 0) {
          String text;
          // Sortable columns get their text from StackTraceColumn; otherwise the raw value is used
          // as a string id in the database. A column that is both countable and sortable takes the
          // stack trace text, which is then truncated.
          if(column.isSortable()) {
            text = ((StackTraceColumn)column).getStringValue(row);
          } else {
            text = db.getString(value);
          }

          if(!StringUtils.isBlank(text)) {
            if(builder.length() > 0) {
              builder.append("   ");
            }

            // a single shown column is written without its name and quotes
            boolean singleValue = shownCount == 1;
            if(!singleValue) {
              builder.append(column.myName);
              builder.append("=\"");
            }

            builder.append(column.isCountable() ? StringUtils.truncate(text, maxLabelLength) : text);
            if(!singleValue) {
              builder.append('"');
            }
          }
        }
      } else if(column.isRangeLike()) {
        if(builder.length() > 0) {
          builder.append("   ");
        }

        builder.append(column.myName);
        builder.append("=");
        builder.append(ValueFormatter.format(column.getValue(row)));
      }
    }

    // The recursion follows getParent until a table has none, giving text such as a="x" — b="y"
    // for a child row and its parent. An empty parent description adds nothing.
    ForeignKeyField parent = eventTable.getParent();
    if(parent != null) {
      EventTable parentTable = eventTable.getParentTable();
      if(parentTable == null) {
        Checks.fail();
      }

      String parentText = describeEvent(parentTable, parent.resolveRow(row));
      if(!parentText.isEmpty()) {
        if(builder.length() != 0 && !parentText.startsWith(" — ")) {
          builder.append(" — ");
        }

        builder.append(parentText);
      }
    }

    return builder.toString().trim();
  }

  /**
   * getElements and childrenOf both go through rowModel: top-level rows are rowModel.getRow(0)
   * wrapped as RootEvent, and children are rowModel.getRow(myRow). Nodes are keyed by their row
   * number.
   */
  private final class EventTableModel extends AbstractTreeModel {
    public EventTableModel() {
      super(new TimelineEvent[0]);
      final Icons icons = TimelinePanel.this.session.getIcons();
      // Sorts by the table's full name; it is added hidden by default.
      ColumnDefinition<TimelineEvent> eventColumn = new ColumnDefinition<TimelineEvent>("Event", (eo1, eo2) -> MathUtil.compareStrings(eo1.table.getFullName(), eo2.table.getFullName()) , new CellRendererBase<TimelineEvent>() {
        @Override
        protected final void render(@NotNull CellContext<? extends TimelineEvent> context) {
          TimelineEvent event = context.value;
          if(!event.isRoot()) {
            this.append(icons.eventIcon);
            this.append(Spacing.GAP_SMALL);
          }

          EventTable t = event.table;
          this.append(t.getIcon(icons));
          this.append(Spacing.GAP_SMALL);
          this.setText(t.getFullName());
          this.append(Spacing.GAP_SMALL);
          this.append("#" + event.getTableIndex(), TextStyles.PLAIN);
        }
      });
      eventColumn.visible = false;
      this.addColumn(eventColumn);
      ColumnModel columnModel = this.getColumnModel();
      // Time Range is added as the sorted column and orders rows by their start.
      this.addSortedColumn(new ColumnDefinition<TimelineEvent>("Time Range", Comparator.comparingLong(Row::getStart), new TimeRangeRenderer()));
      // Shows getStartTime scaled by the header's unit and sorts on the unscaled value, so rows
      // with -1 compare below every non-negative value.
      this.addColumn(new ColumnDefinition<TimelineEvent>(ColumnFormatter.eventTimeMicros?"Time (mks)":"Time (ms)", Comparator.comparingLong(e1 -> TimelinePanel.this.getStartTime(e1)), new CellRendererBase<TimelineEvent>() {
        @Override
        protected final void render(@NotNull CellContext<? extends TimelineEvent> context) {
          TimelineEvent event = context.value;
          long start = TimelinePanel.this.getStartTime(event);
          if(start == -1L) {
            this.setText("<Not closed>");
            return;
          }

          // Example: 2,500,000 shows as 2,500 in microsecond mode or 2 in millisecond mode. Values
          // that scale down to 0 are drawn plain rather than highlighted.
          long t = ColumnFormatter.eventTimeMicros?start / 1000L:start / 1000000L;
          String text = ValueFormatter.format(t);
          this.append(text, t > 0L?TextStyles.HIGHLIGHT:TextStyles.PLAIN);
          if(context.searchable) {
            context.searchAction = FullTextSearchAction.fromText(text);
          }
        }

        @Override
        @NotNull
        public CellEditorFactory.Alignment getAlignment() {
          return CellEditorFactory.Alignment.RIGHT;
        }
      }, null, ColumnType.VALUE));
      // Sorts by the displayed thread text, so rows showing the "-" placeholder are ordered among
      // the thread names by that string.
      this.addColumn(new ColumnDefinition<TimelineEvent>("Thread", Comparator.comparing((e1) -> TimelinePanel.this.getThreadName(e1)), new CellRendererBase<TimelineEvent>() {
        @Override
        protected final void render(@NotNull CellContext<? extends TimelineEvent> context) {
          TimelineEvent event = context.value;
          String text = TimelinePanel.this.getThreadName(event);
          this.setText(text);
          if(context.searchable) {
            context.searchAction = FullTextSearchAction.fromText(text);
          }
        }
      }, null, ColumnType.TEXT));
      // Renders the formatted top frame as a link when one exists; double-clicking or activating
      // the link opens the full stack.
      this.addColumn(new ColumnDefinition<TimelineEvent>("Stack Trace", Comparator.comparing((e1) -> TimelinePanel.this.getStackTraceText(e1)), new CellRendererBase() {
        @Override
        protected final void render(@NotNull CellContext context) {
          TimelineEvent event = (TimelineEvent)context.value;
          String stackTraceText = TimelinePanel.this.getStackTraceText(event);
          if(NO_VALUE.equals(stackTraceText)) {
            this.setText(stackTraceText);
          } else {
            this.append(stackTraceText, TextStyles.LINK);
            if(context.linkable) {
              this.addLink("Open full stack");
            }
          }
        }

        protected void onDoubleClick(@NotNull TreeTable<?> treeTable, @NotNull TimelineEvent value) {
          (new StackTraceAction()).showStackTrace();
        }

        // A link click takes the same path as a double click: a new StackTraceAction opens the
        // stack trace window.
        @Override
        protected void performAction(@NotNull TreeTable treeTable, @NotNull Object value) {
          this.onDoubleClick(treeTable, (TimelineEvent)value);
        }
      }, null, ColumnType.TEXT));
      // Sorts and displays the cached one-line description; the exception only adds a prefix
      // marker and is left out of the sort key.
      ColumnDefinition detail = new ColumnDefinition<TimelineEvent>("Detail", (o1, o2) -> MathUtil.compareStrings(TimelinePanel.this.descriptions.describe(o1), TimelinePanel.this.descriptions.describe(o2)) , new CellRendererBase<TimelineEvent>() {
        @Override
        protected final void render(@NotNull CellContext<? extends TimelineEvent> context) {
          TimelineEvent event = context.value;
          String exception = event.table.getException(event.myRow);
          if(exception != null) {
            this.append("[Exception]", TextStyles.ERROR);
            this.append(Spacing.GAP_SMALL);
          }

          this.setText(TimelinePanel.this.descriptions.describe(event));
          boolean hasHint = context.linkable;
          boolean hasAction = context.searchable;
          if(hasHint || hasAction) {
            // The full text, with the exception, is built only when a tooltip or search action
            // needs it. The tooltip is cut to 10000 characters and gets a double-click hint.
            String desc = TimelinePanel.this.descriptions.describeWithException(event, exception);
            if(hasHint && !desc.isEmpty()) {
              context.tooltipText = TooltipManager.truncateText(desc, 10000) + "\n\nHint: double click the row to open the text in a window";
            }

            if(hasAction) {
              context.searchAction = FullTextSearchAction.fromText(desc);
            }
          }
        }
      }, null, ColumnType.TEXT);
      this.addColumn(detail);

      // After all columns are added, only the Detail column keeps stretchFlag set.
      for(ColumnDefinition columnDefinition : (ArrayList<ColumnDefinition>)columnModel.getColumns()) {
        columnDefinition.stretchFlag = columnDefinition == detail ? 1 : 0;
      }
    }

    /**
     * The row number alone serves as the node key, so a RootEvent and a TimelineEvent for the same
     * row share a key.
     */
    @NotNull
    public final Object keyOf(@NotNull TimelineEvent e) {
      return e.myRow;
    }

    @NotNull
    protected TimelineEvent[] getRootRows() {
      return TimelinePanel.this.toEvents(TimelinePanel.this.rowModel.getRow(0), true);
    }

    @NotNull
    protected TimelineEvent[] getChildRows(@NotNull TimelineEvent e) {
      return TimelinePanel.this.toEvents(TimelinePanel.this.rowModel.getRow(e.myRow), false);
    }

    @Override
    @NotNull
    public Object getKey(@NotNull Object o) {
      return this.keyOf((TimelineEvent)o);
    }

    @Override
    @NotNull
    protected Object[] childrenOf(@NotNull Object o) {
      return this.getChildRows((TimelineEvent)o);
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      return this.getRootRows();
    }
  }

  /**
   * Stack trace source for the popup action and for the Stack Trace column's link; the id comes
   * from the event table's frame column.
   */
  private final class StackTraceAction extends StackTracePanelBase {
    public StackTraceAction() {
      super(TimelinePanel.this.session, TimelinePanel.this.table, TimelinePanel.this.myDb);
    }

    /**
     * Returns -1 when the table has no frame column; otherwise it returns whatever id the frame
     * column resolves for the row.
     */
    protected int getRowIndex(@NotNull TimelineEvent value) {
      NativeRefField frameColumn = value.table.frameColumn;
      if(frameColumn != null) {
        return frameColumn.resolveRef(value.myRow);
      }
      return -1;
    }

    @Override
    protected int getStackTraceId(@NotNull Object value) {
      return this.getRowIndex((TimelineEvent)value);
    }
  }

  private final class ViewInTableAction extends ToolbarAction {
    public ViewInTableAction() {
      this.setText2("View in Table");
    }

    @Override
    public void perform(@NotNull DataContext context) {
      // The focus state is saved before the navigator switches views.
      FocusStateStack.saveStateOf(context);
      TimelineEvent event = TimelinePanel.this.getSelectedEventOrFail();
      TimelinePanel.this.navigator.showEvent(event, true);
    }

    @Override
    public void prepare(@NotNull DataContext context) {
      this.setEnabled(TimelinePanel.this.getSelectedEvent() != null);
    }
  }

  private final class ViewInCallTreeAction extends ToolbarAction {
    public ViewInCallTreeAction() {
      this.setText2("View in Call Tree");
    }

    @Override
    public void perform(@NotNull DataContext context) {
      TimelineEvent event = TimelinePanel.this.getSelectedEventOrFail();
      TimelinePanel.this.navigator.showInCallTree(event.table, event.myRow);
    }

    @Override
    public void prepare(@NotNull DataContext context) {
      this.setEnabled(TimelinePanel.this.getSelectedEvent() != null);
    }
  }

  /**
   * Estimates CPU usage over the selected event's time range; subclasses choose whether the range
   * is limited to the event's threads.
   */
  abstract class CpuUsageAction extends ToolbarAction {
    CpuUsageAction() {
    }

    @Override
    public final void perform(@NotNull DataContext context) {
      TimelineEvent event = TimelinePanel.this.getSelectedEventOrFail();
      RangeListFilter listFilter = new RangeListFilter(TimelinePanel.this.myDb, this.respectsThreads());
      listFilter.addRange(event.myRow);
      TimelinePanel.this.navigator.showInCpuUsage(listFilter);
    }

    @Override
    public final void prepare(@NotNull DataContext context) {
      this.setEnabled(TimelinePanel.this.getSelectedEvent() != null);
    }

    protected abstract boolean respectsThreads();
  }

  /**
   * Both statistics entries build their events model from the selected event's range through
   * createTableFilter; the constructor flag picks the thread handling.
   */
  private class StatisticsAction extends EventsInRangeAction {
    StatisticsAction(boolean respectsThreads) {
      super(TimelinePanel.this.session, TimelinePanel.this.myDb, TimelinePanel.this.navigator, respectsThreads);
    }

    @Override
    @NotNull
    protected AbstractObjectFilter createEventsModel(boolean respectsThreads) {
      return TimelinePanel.this.createTableFilter(respectsThreads);
    }

    @Override
    @Nullable
    protected EventTable getIntersectingEvents() {
      TimelineEvent selectedEvent = TimelinePanel.this.getSelectedEvent();
      // Null when nothing is selected, which otherwise passes the selected event's table on.
      return selectedEvent != null?selectedEvent.table:null;
    }
  }

  /**
   * Range filter over the selected event's row; it needs a selection and uses
   * getSelectedEventOrFail to get it.
   */
  @NotNull
  private AbstractObjectFilter createTableFilter(boolean respectsThreads) {
    RangeListFilter listFilter = new RangeListFilter(this.myDb, respectsThreads);
    listFilter.addRange(this.getSelectedEventOrFail().myRow);
    return listFilter;
  }

  @NotNull
  private String getStackTraceText(@NotNull TimelineEvent event) {
    NativeRefField frameColumn = event.table.frameColumn;
    if(frameColumn == null) {
      return NO_VALUE;
    }
    int stackTraceId = frameColumn.resolveRef(event.myRow);
    // Ids of zero or below count as no stack trace.
    if(stackTraceId <= 0) {
      return NO_VALUE;
    }
    return EventsPanel.formatMethod(this.myDb, stackTraceId, true, false);
  }

  @NotNull
  private String getThreadName(@NotNull TimelineEvent event) {
    // The thread id comes from the table's primaryColumn; a missing column or an id of zero or
    // below gives the placeholder.
    NativeRefField threadColumn = event.table.primaryColumn;
    if(threadColumn == null) {
      return NO_VALUE;
    }
    int threadId = threadColumn.resolveRef(event.myRow);
    if(threadId <= 0) {
      return NO_VALUE;
    }
    return EventsPanel.formatName(this.myDb, threadId);
  }

  // -1 for events that are not closed yet
  private long getStartTime(@NotNull TimelineEvent event) {
    EventTable eventTable = event.table;
    if(eventTable.hasZeroDuration(event.myRow)) {
      return -1L;
    }
    // Returns the table's duration for the row. This feeds the Time column and its comparator.
    return eventTable.getDuration(event.myRow);
  }

  /**
   * Graph navigation acts on the currently selected timeline event, or on none when nothing is
   * selected.
   */
  private final class ViewSelectedInGraphAction extends ViewInGraphAction {
    public ViewSelectedInGraphAction(@NotNull SnapshotDatabase profileDb) {
      super(profileDb);
    }

    @Override
    @Nullable
    protected Row findSelectedItem(@NotNull DataContext context) {
      return TimelinePanel.this.getSelectedEvent();
    }
  }

  /**
   * Key for the two bar colors used by TimeRangeRenderer: closed events and events that are not
   * closed.
   */
  private static final class LegendPanel extends JPanel {
    public LegendPanel() {
      super(new GridBagLayout());
      ColorProvider closedIcon = new ColorProvider(TimelinePanel.closedColor);
      JLabel closedLabel = new JLabel("Closed event", closedIcon, SwingConstants.LEADING);
      add(closedLabel, new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.HORIZONTAL));
      closedLabel.setFont(Fonts.getSmallFont());
      ColorProvider openIcon = new ColorProvider(TimelinePanel.openColor);
      JLabel openLabel = new JLabel("Non-closed event", openIcon, SwingConstants.LEADING);
      add(openLabel, new GridConstraints(1, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.HORIZONTAL, new Insets(0, 10, 0, 10)));
      openLabel.setFont(Fonts.getSmallFont());
    }
  }

  /**
   * One RangeBar is shared by every cell and reset for each one, so it keeps no state between
   * rows. Positions are offsets from the layout's minimum time.
   */
  public final class TimeRangeRenderer implements CellEditorFactory<TimelineEvent> {
    @NotNull
    final RangeBar barComponent = new RangeBar(TimelinePanel.closedColor);

    public TimeRangeRenderer() {
      this.barComponent.setBorderColor(Theme.BAR_BORDER);
      Dimension prefSize = new Dimension(Spacing.GAP_BASE.size * 7, 10);
      this.barComponent.setPreferredSize(prefSize);
    }

    @Override
    @NotNull
    public final JComponent createComponent(@NotNull CellContext<? extends TimelineEvent> context) {
      this.barComponent.reset();
      long min = TimelinePanel.this.rowModel.getMinTime();
      long max = TimelinePanel.this.rowModel.getMaxTime();
      // Example: min=100 and max=599 give total=500; an event from 200 to 300 is drawn from 100 to
      // 200 out of 500. The lower bound of 1 keeps total positive when max is below min.
      long total = Math.max(max - min + 1L, 1L);
      TimelineEvent event = context.value;
      long start = event.getStart();
      long end = event.getEnd();
      // An end of Long.MAX_VALUE marks an event that is not closed; it gets the open color and is
      // cut off at the layout's maximum time.
      if(end == Long.MAX_VALUE) {
        this.barComponent.setColor(TimelinePanel.openColor);
        end = max;
      } else {
        this.barComponent.setColor(TimelinePanel.closedColor);
      }

      this.barComponent.setStart(start - min);
      this.barComponent.setEnd(end - min);
      this.barComponent.setTotal(total);
      return this.barComponent;
    }

    /**
     * Turns both ends into milliseconds by dividing by 1,000,000, so 1,500,000,000 is shown as
     * 1500 ms. An open end is replaced by the layout maximum, and the shared bar's color is also
     * updated.
     */
    @NotNull
    public String formatRange(@NotNull Object value) {
      TimelineEvent event = (TimelineEvent)value;
      long max = TimelinePanel.this.rowModel.getMaxTime();
      long start = event.getStart();
      long end = event.getEnd();
      if(end == Long.MAX_VALUE) {
        this.barComponent.setColor(TimelinePanel.openColor);
        end = max;
      } else {
        this.barComponent.setColor(TimelinePanel.closedColor);
      }

      return ValueFormatter.formatDurationFull(start / 1000000L, TimeUnit2.MILLIS) + " - " + ValueFormatter.formatDurationFull(end / 1000000L, TimeUnit2.MILLIS);
    }

    @Override
    @NotNull
    public CellEditorFactory.Alignment getAlignment() {
      return CellEditorFactory.Alignment.FILL;
    }
  }

  /**
   * Caches descriptions per Row in a WeakHashMap, so an entry can be dropped once nothing else
   * holds its key; it is then rebuilt on the next request.
   */
  private static class DescriptionCache {
    private final WeakHashMap<Row, Description> cache = new WeakHashMap<>();

    @NotNull
    String describe(@NotNull Row row) {
      return this.getEntry(row).myDescription;
    }

    @NotNull
    String describeWithException(@NotNull Row row, @Nullable String exception) {
      Description description = this.getEntry(row);
      // The full text is rebuilt only on first use or when the exception differs from the one it
      // was built with, so one cached entry serves each row.
      if(description.fullText == null || !Objects.equals(description.exception, exception)) {
        String fullText = StringUtils.joinParts(description.myDescription, " — ", "\n");
        if(exception != null) {
          fullText = fullText + "\n\nException:\n" + exception;
        }

        description.fullText = fullText;
        description.exception = exception;
      }

      return description.fullText;
    }

    @NotNull
    private Description getEntry(@NotNull Row row) {
      Description description = this.cache.get(row);
      if(description != null) {
        return description;
      }

      // describeEvent runs only on a cache miss; its result is stored unchanged and reused for
      // both the short and the full text.
      Description created = new Description(TimelinePanel.describeEvent(row.table, row.myRow));
      this.cache.put(row, created);
      return created;
    }

    private static class Description {
      @NotNull
      final String myDescription;
      @Nullable
      String exception;
      @Nullable
      String fullText;

      private Description(@NotNull String myDescription) {
        this.myDescription = myDescription;
      }
    }
  }
}
