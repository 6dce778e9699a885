/*
 * Builds the panel for recorded events: a tree of tables on the left and four fixed tabs on the
 * right (events by table, timeline, call tree and CPU usage estimation). When the database returns
 * a controller, the panel also gets a top strip with buttons to manage probe modes and clear
 * tables, a row offering snapshot capture, and a record updater that checks alarms on each update.
 * Picking a table in the tree shows it in the by-table tab, and the public show methods switch
 * tabs and pass a row or filter to the matching panel. The tree's configuring state follows the
 * selected tab, on for the timeline and call tree tabs only.
 */
package com.alvero.ak.alarms;

import com.alvero.component.SessionComponent;
import com.alvero.controller.ProfilerController;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.RuleLine;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TabContainer;
import com.alvero.ui.TabbedPane2;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.ak.actions2.CapturePanel;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.telemetry.CpuEstimationPanel;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.snapshot2.AbstractObjectFilter;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.Row;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.statistics.UsageStatistics;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.Holder;
import com.alvero.util.Logger2.Log;
import com.alvero.util.MessageDialogs;
import com.alvero.util.ProfilerException;
import com.alvero.util.Settings;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EventsView extends JPanel {
  public final static String EVENTS_TITLE = "Events";  
  
  public final static String EVENTS_BY_TABLE_TITLE = "Events by Table";

  public final static String EVENT_TIMELINE_TITLE = "Event Timeline";
  /**
   * Must match the order of the addTab calls in the constructor; the constructor asserts this
   * right after adding the timeline tab.
   */
  private final static int TIMELINE_TAB_INDEX = 1;
  public final static String EVENT_CALL_TREE_TITLE = "Event Call Tree";
  /**
   * Position of the call tree tab, the third one added; unlike the timeline index it is not
   * asserted, so reordering tabs silently changes which tab syncTableFilter treats as configuring.
   */
  private final static int CALL_TREE_TAB_INDEX = 2;

  /**
   * Built from the database and view mode and shared by the table tree, the timeline and the call
   * tree panels.
   */
  @NotNull final ColorPolicy model;

  @NotNull final TimelinePanel timeline;

  @NotNull private final RelationTabsPanel eventsByTable;
  @NotNull private final CallTreeEventsPanel callTree;

  @NotNull private final CpuEstimationPanel cpuUsage;
  
  private final TabContainer tabbedPane;

  /**
   * True only when a non-null filter was passed in; read back through isSnapshotAvailable.
   */
  private final boolean hasSnapshot;
  /**
   * Tree of tables on the left; its listener drives selectTable, and the Clear button reads its
   * current selection.
   */
  @NotNull final TableTreePanel tableFilter;
  
  public EventsView(@NotNull SessionComponent session, @NotNull final SnapshotDatabase database,
                    @Nullable AbstractObjectFilter filter,
                    @Nullable final HashMap<EventTable, ColumnSelection> columnSelections, 
                    @NotNull final ViewMode viewMode, @Nullable ToolbarRowFactory actionLabel) {
    super(new GridBagLayout());    
    UsageStatistics.registerComponent(this);
    this.model = new ColorPolicy(database, viewMode);
    // Anything looking up the mode key in this panel's context gets SampleKind.OTHER.
    ContextUtil.putValue(this, DataKeys.ModeKey, () -> SampleKind.OTHER);

    hasSnapshot = filter != null;
    
    JPanel alarmPanel = null;
    final ProfilerController controller = database.getController();
    // The probe buttons, the capture row and alarm checking exist only with a controller;
    // otherwise alarmPanel stays null and only the split pane is added.
    if (controller != null) {
      GridBagPanelBuilder buttonsPanelBuilder = new GridBagPanelBuilder(4);
      JButton manageProbesBtn = SwingUtils.createButton("Manage Probes...", "View and change state of registered probes", (e) -> {
        // The holder carries the agent's answer out of the lambda, since a lambda cannot assign a
        // local variable of the enclosing method.
        Holder<ProbeModes> updatedModes = new Holder<ProbeModes>();
        CapturePanel.runWithAgent(() -> {
          updatedModes.set(new ProbeModes(controller.getProbeActivityModes()));
        });
        
        ProbeModes current = updatedModes.get();        
        // The dialog works on its own copy of the modes, so current keeps the values the agent
        // reported and diff can compare against it.
        ProbeConfigDialog dialog = new ProbeConfigDialog(current);
        if (!dialog.showDialog("Manage Probes").isConfirmed()) return;
        
        // Only changed probes are sent; for example current {A=ON, B=OFF} and dialog result {A=ON,
        // B=AUTO} send just {B=AUTO}, and an unchanged result only shows a message.
        ProbeModes modified = ProbeModes.diff(current, dialog.getModes());
        if (!modified.isEmpty()) {
          CapturePanel.runWithAgent(() -> {
            controller.setProbeActivityModes(modified.getModes());
          });
          MessageDialogs.showInfo("Probe configuration has been changed");
        } else {
          MessageDialogs.showInfo("No changes have been made");
        }
      }, false);
      SwingUtils.configureButton(manageProbesBtn);
      buttonsPanelBuilder.add(manageProbesBtn).setInsetTop(5).setInsetLeft(10).setInsetBottom(5).setInsetRight(5);

      JButton clearTablesBtn = SwingUtils.createButton("Clear...", "Clear probe results in all tables or in particular tables only", new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          Holder<String[]> tableNames = new Holder<String[]>();
          CapturePanel.runWithAgent(() -> {
            tableNames.set(controller.getLogMessages());
          });
          // An empty list ends the action with a ProfilerException before any dialog opens.
          if (tableNames.get().length == 0) throw new ProfilerException("There are no tables");
          EventTable curr = tableFilter.getSelected();
          // The handler needs a table selected in the tree; with none the assertion fails before
          // the root table is read.
          if (curr == null) Assertions.fail();
          String currName = curr.getRootTable().getName();
          
          // The selected root table's name is passed to the dialog even when the controller did
          // not list it; that case is only logged as a warning.
          boolean listed = ArrayUtils.contains(tableNames.get(), currName);
          if (!listed) {
            Log.warn("selected top table \"" + currName + "\" is missing in the top table list: " + (Arrays.asList(tableNames.get())));
          }
          ClearTablesDialog d = new ClearTablesDialog(session, tableNames.get(), new HashSet<String>(database.fullTopTableNames), currName);
          if (!d.showDialog("Clear Tables").isConfirmed()) return;
          List<? extends String> selectedTableNames = d.getSelectedTables();
          
          // An empty selection sends nothing to the controller.
          if (selectedTableNames.size() > 0) {
            CapturePanel.runWithAgent(() -> {
              controller.setLogFilters(selectedTableNames);
            });
          }                   
        }      
      }, false);
      SwingUtils.configureButton(clearTablesBtn);
      buttonsPanelBuilder.add(clearTablesBtn).setInsetTop(5).setInsetLeft(5).setInsetBottom(5).setInsetRight(5);

      buttonsPanelBuilder.addLabel();
      
      // The capture row factory is required whenever a controller exists; a null factory fails
      // this assertion.
      if (actionLabel == null) Assertions.fail();
      buttonsPanelBuilder.add(actionLabel.createRow("Not all functionality is available in this live view. To perform comprehensive analysis, capture snapshot:")).setInsetTop(5).setInsetLeft(5).setInsetBottom(5).setInsetRight(5);
      // The rule line spans all four columns of the builder.
      buttonsPanelBuilder.addHorizontal(new RuleLine()).setGridWidth(4);
      alarmPanel = new JPanel(new GridBagLayout()) {
        // The info background is set again after every UI update, so the strip keeps the palette
        // colour when the look and feel changes.
        @Override public void updateUI() {
          super.updateUI();
          setBackground(Theme.palette.infoBackground);
        }
      };
      buttonsPanelBuilder.addTo(alarmPanel);

      AlarmNotifier alarmNotifier = new AlarmNotifier(session, database, this);      
      // The updater is not stored; isComponentShowing answers true unconditionally, and each
      // update, whatever its reasons, only calls checkAlarms.
      new RecordUpdater<ThreadSnapshot>(database, EventsView.this) {

        @Override protected boolean isComponentShowing() {
          return true;
        }

        @Override protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
          alarmNotifier.checkAlarms();
        }
      };
    }
    
    tableFilter = new TableTreePanel(session, database, filter, model);
    // Null selections are ignored, so clearing the tree selection leaves the by-table tab on its
    // last table.
    tableFilter.addListener(table -> {
      if (table == null) return;
      selectTable(table);
    });

    eventsByTable = new RelationTabsPanel(session, database, filter, columnSelections, this);
    
    timeline = new TimelinePanel(session, this, database, filter, model);

    callTree = new CallTreeEventsPanel(session, this, database, filter, model);

    cpuUsage = CpuEstimationPanel.createForEvents(session, database);

    // No tab in this container can be closed.
    tabbedPane = new TabContainer() {
      @Override
      public boolean isTabClosable(int newIndex) { return false; }
    };
    tabbedPane.addTab(EVENTS_BY_TABLE_TITLE, eventsByTable);
    // These checks tie the tab order to TIMELINE_TAB_INDEX: the by-table tab must be first and the
    // timeline second.
    if (tabbedPane.getTabCount() != 1) Assertions.fail();
    
    tabbedPane.addTab(EVENT_TIMELINE_TITLE, timeline);
    if (tabbedPane.getTabCount() != TIMELINE_TAB_INDEX + 1) Assertions.fail();
    tabbedPane.addTab(EVENT_CALL_TREE_TITLE, callTree);
    tabbedPane.addTab("CPU Usage Estimation", cpuUsage);

    // With setting yjp.select.timeline, which defaults to true, the view opens on the timeline
    // instead of the first tab.
    if (Settings.getBoolean("yjp.select.timeline", true)) {
      tabbedPane.setSelectedIndex(TIMELINE_TAB_INDEX);
    }
    // The listener follows later tab changes; the direct call covers the initial selection, which
    // was made before the listener existed.
    tabbedPane.addChangeListener(e -> syncTableFilter());
    syncTableFilter();
    
    TabbedPane2 outerTabs = new TabbedPane2(TabbedPane2.TabPlacement.LEFT_AND_RIGHT);
    outerTabs.setFirstComponent(tableFilter);
    outerTabs.setSecondComponent(tabbedPane);
    // The tree gets a 0.15 share of the split.
    outerTabs.setRatio(.15);
    
    // The strip is added only when a controller built it; the split pane is added in every case.
    if (alarmPanel != null) add(alarmPanel, new GridConstraints(0, 0, 1, 1, 1, 0, Anchor.CENTER, Fill.BOTH));
    add(outerTabs, new GridConstraints(0, 1, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));
    
    ContextUtil.attachBinding(this, new TopicEntry(HelpTopics.PROBES, "Event recording with Probes: overview"));
    ContextUtil.attachBinding(this, new TopicEntry(HelpTopics.PROBES_UI, "Events in UI"));
  }

  /**
   * Tabs 1 and 2 turn configuring on; the by-table tab, the CPU tab, or index -1 when nothing is
   * selected, turn it off.
   */
  private void syncTableFilter() {
    int tabIndex = tabbedPane.getSelectedIndex();
    boolean isConfiguring = tabIndex == TIMELINE_TAB_INDEX || tabIndex == CALL_TREE_TAB_INDEX;
    
    tableFilter.setConfiguring(isConfiguring);
  }

  /**
   * Collects the column selection of each {@link EventsPanel}, keyed by its table.
   */
  @NotNull HashMap<EventTable, ColumnSelection> buildRowMap() {
    // If two EventsPanels share a table, the one visited last overwrites the earlier entry.
    final HashMap<EventTable, ColumnSelection> rowMap = new HashMap<>();
    SwingUtils.forEachComponent(this, EventsPanel.class, cp -> rowMap.put(cp.node, cp.columnConfig));
    if (rowMap == null) throw new IllegalStateException();
    return rowMap;
  }
  
  /**
   * Selects the event's table in the tree, switches to the by-table tab, then lets that tab show
   * the row.
   */
  public void showEvent(@NotNull Row eventNumber, boolean navigate) {    
    tableFilter.select(eventNumber.table);
    tabbedPane.setSelectedComponent(eventsByTable);
    eventsByTable.showEvent(eventNumber, navigate);
  }

  /**
   * Shows the table in the by-table tab, also selects its first event on the timeline when the
   * setting allows it and the timeline is on screen, then moves focus into the by-table panel.
   */
  private void selectTable(@NotNull EventTable table) {
    eventsByTable.showTable(table);
    if (selectEventOnTimeline && timeline.isShowing()) {
      timeline.selectFirstEventOf(table);
    }
    SwingUtils.requestFocus(SwingUtils.findFocusTarget(eventsByTable));
  }

  public void showInTimeline(@NotNull Row number) {    
    // The tab is switched first so the timeline is on screen when the event is selected and
    // focused.
    tabbedPane.setSelectedComponent(timeline);
    timeline.selectEvent(number);
    SwingUtils.requestFocus(SwingUtils.findFocusTarget(timeline));
  }
  
  /**
   * Read once when the class is initialised, so later changes to the setting do not reach any
   * view.
   */
  private final static boolean selectEventOnTimeline = Settings.getBoolean("yjp.timeline.select.event", true);
  
  public void showInCallTree(EventTable table, int row) {    
    // A frame value of zero or less means no stack trace; such events raise a ProfilerException
    // before any tab switch.
    if (table.getFrameValue(row) <= 0) {
      throw new ProfilerException("The event has no associated stack trace, thus cannot be opened in Call Tree");
    }
    tabbedPane.setSelectedComponent(callTree);
    callTree.openInCallTree(table, row);
  }

  public void showInCpuUsage(@NotNull AbstractObjectFilter filter) {
    // The filter is converted to time ranges and the CPU usage tab shows them.
    tabbedPane.setSelectedComponent(cpuUsage);
    cpuUsage.showRange(filter.toRanges(), null);
  }

  public boolean isSnapshotAvailable() {
    return hasSnapshot;
  }
}
