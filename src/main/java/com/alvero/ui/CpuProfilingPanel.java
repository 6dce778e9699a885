/*
 * Builds the CPU section of a session's navigator: a list of selectable items, each registered
 * with a lambda that creates its view. A CPU usage telemetry item is added first and selected.
 * When the database has a controller (a live session), three live views are added. For a snapshot,
 * the recorded CPU profiling mode chooses one of three sets: the full call-tree, flame graph, hot
 * spot, method list, web and database items; a call-counting method list; or a message alone. The
 * animated header shows profiling status and is refreshed on attach and on each controller
 * notification received while attached.
 */
package com.alvero.ui;

import com.alvero.actions.MenuBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.controller.HeapVisitor;
import com.alvero.controller.ProfilerController;
import com.alvero.settings.SettingsRegistry;
import com.alvero.snapshot2.DbContext;
import com.alvero.snapshot2.HighLevelKind;
import com.alvero.snapshot2.ProfilingMode;
import com.alvero.snapshot2.Selection;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.i.callstats.CallTimes;
import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.calltree.AllocationPanel;
import com.alvero.calltree.CallTreeModel;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.calltree.MethodListPanel;
import com.alvero.calltree.TopMethodsPanel;
import com.alvero.ak.detailtabs.BackTracesView;
import com.alvero.ak.detailtabs.CalleeListView;
import com.alvero.ak.detailtabs.MergedCalleesView2;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.export.ReportName;
import com.alvero.ak.flamegraph.FlameGraphView;
import com.alvero.ui.highlevel.HighLevelPanel;
import com.alvero.liveview.LiveCallTreeView;
import com.alvero.liveview.MethodListView;
import com.alvero.ak.ui.AnimatedStatusPanel;
import com.alvero.ak.ui.CollapsibleSection;
import com.alvero.ak.ui.ItemIcons;
import com.alvero.ak.ui.MessagePanel;
import com.alvero.ak.ui.SelectableItem;
import com.alvero.ak.ui.SeparatorPanel;
import com.alvero.ak.telemetry.CpuThreadsPanel;
import com.alvero.util.Assertions;
import com.alvero.util.Settings;

import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CpuProfilingPanel extends ButtonPanel {
  /**
   * Empty-view messages for the views below: the callee list and method list take
   * NO_MATCH_MESSAGE, while the call trees and hot spots take NO_METHODS_MESSAGE.
   */
  @NotNull public static final String NO_METHODS_MESSAGE = "No methods to show";
  @NotNull public static final String NO_MATCH_MESSAGE = "No methods match the specified pattern";
  /**
   * Heading text of the group that addWebDatabaseGroup adds.
   */
  @NotNull public static final String WEB_AND_DATABASE_TITLE = "Web and database";
  /**
   * Read once when the class loads and passed as the third createMeasures argument of both
   * snapshot call-tree views; the other views pass fixed values there.
   */
  public static final boolean OWN_TIME_COLUMN = Settings.getBoolean("yk.own.time.column", false);

  @NotNull private final SessionComponent session;
  @NotNull private final SnapshotDatabase myDb;
  @NotNull private final AnimatedStatusPanel statusPanel;
  /**
   * Taken from db.getController(); non-null marks a live session, which selects the live item set
   * and turns on status listening and connection checks.
   */
  @Nullable private final ProfilerController profilerAgent;
  /**
   * A single instance, so removeNotify removes exactly the listener that addNotify added.
   */
  @NotNull private final StatusListener statusListener = new StatusListener();

  public CpuProfilingPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db,
                           @Nullable Selection selection, @Nullable ToolbarRowFactory liveViewButtons) {
    super();
    this.session = session;
    this.myDb = db;
    profilerAgent = db.getController();

    fireEvent(SampleKind.CPU);

    @NotNull final CollapsibleSection selector = getSelector();
    selector.setMinWidth(290);


    statusPanel = new AnimatedStatusPanel();
    statusPanel.setTitle("CPU profiling");
    selector.setHeader(statusPanel);

    // Called before any mode-specific item, so telemetry heads the list and addTelemetryNode
    // selects it.
    addTelemetryNode();

    // Callers must match the arguments to the mode: a live session gets toolbar buttons and no
    // selection, and a snapshot gets no toolbar buttons; any other combination goes to
    // Assertions.fail.
    boolean online = profilerAgent != null;
    if (online) {
      if (selection != null) Assertions.fail();
      if (liveViewButtons == null) Assertions.fail();
    } else {
      if (liveViewButtons != null) Assertions.fail();
    }

    @NotNull final Icons icons = session.getIcons();

    if (online) {
      final SelectableItem callTreeItem = new SelectableItem();
      callTreeItem.setText("Call tree \u2013 All threads merged");
      callTreeItem.setIcons(new ItemIcons(icons.callTreeAllThreads));
      // The view is supplied as a lambda rather than built here; the three live views share the
      // same toolbar buttons.
      registerButton(callTreeItem, () -> new LiveCallTreeView(session, db, liveViewButtons));

      final SelectableItem flameGraphItem = new SelectableItem();
      flameGraphItem.setText("Flame graph");
      flameGraphItem.setIcons(new ItemIcons(icons.flameGraph));
      registerButton(flameGraphItem, () -> new com.alvero.liveview.FlameGraphView(session, db, liveViewButtons));

      final SelectableItem methodListItem = new SelectableItem();
      methodListItem.setText("Method list");
      methodListItem.setIcons(new ItemIcons(icons.methodListIcon));
      registerButton(methodListItem, () -> new MethodListView(session, db, liveViewButtons));

      // Live sessions offer no web or database views, so the group holds only this text.
      showWebDatabaseMessage("Web and database profiling results\n" +
                             "are available in a captured snapshot.");

    } else  {
      // At most one of the three branches below runs; a mode that matches none of them adds no
      // further items.
      final ProfilingMode cpuProfilingMode = myDb.getCpuProfilingMode();

      if (cpuProfilingMode.isSamplingOrTracing()) {
        // Call-time data for the optional selection; every view in this branch reads from it, so a
        // null result goes to Assertions.fail.
        final CallTimes nodeCache = Selection.nodeCacheOf(db.getObserver(), selection);
        if (nodeCache == null) Assertions.fail();
        final DbContext ctx = new DbContext(db, nodeCache);

        // The callee list is given the database reported by the cache, while the other views here
        // receive db.
        final SnapshotDatabase snapshot = nodeCache.getDb();
        // Detail tabs created once and shared by all four tabbed panes below. The two call-tree
        // panes wrap them in Tab.filterVisible, while hot spots and method list pass the whole
        // list.
        final List<Tab> allTabs = Arrays.asList(
          new BackTracesView(session, ctx, null, SampleKind.CPU),
          new CalleeListView(session, snapshot, SampleKind.CPU, CallTreeModel.createMeasures(nodeCache, true, true),
                             null,
                             "cpu-callee-list", NO_MATCH_MESSAGE,
                             MenuBuilder.compactMenu(session),
                             new TopicEntry(HelpTopics.CPU_CALLEE_LIST_VIEW, "Callee list: find out which methods were called from certain methods")),
          new MergedCalleesView2(session, ctx, null, SampleKind.CPU)
        );

        final SettingsRegistry settingsRegistry = session.getSettingsRegistry();

        final String callTreeMergedTitle = "Call tree \u2013 All threads merged";
        final SelectableItem mergedItem = new SelectableItem();
        mergedItem.setText(callTreeMergedTitle);
        mergedItem.setIcons(new ItemIcons(icons.callTreeAllThreads));
        // The merged and by-thread panes share measures, menu and tabs. They differ in the fourth
        // constructor flag, the settings key, the report title, the mode constant and, for legacy
        // snapshots, the empty message.
        registerButton(mergedItem,
                       () -> {
                         return new TabbedDetailsPane(new CallTreePanel2(session, db, false, true,
                                                                         CallTreeModel.createMeasures(nodeCache, true, OWN_TIME_COLUMN),
                                                                         null,
                                                                         "cpu-call-tree-1", new ReportName(callTreeMergedTitle),
                                                                         MenuBuilder.compactMenu(session),
                                                                         CallTreePanel2.allThreadsMerged, NO_METHODS_MESSAGE, false, SampleKind.CPU),
                                                      Tab.filterVisible(allTabs), settingsRegistry).getComponent();
                       });

        final String callTreeByThreadTitle = "Call tree \u2013 By thread";
        final SelectableItem byThreadItem = new SelectableItem();
        byThreadItem.setText(callTreeByThreadTitle);
        byThreadItem.setIcons(new ItemIcons(icons.callTreeByThreadIcon));
        registerButton(byThreadItem, () -> {
          return new TabbedDetailsPane(new CallTreePanel2(session, db, false, false,
                                                          CallTreeModel.createMeasures(nodeCache, true, OWN_TIME_COLUMN),
                                                          null,
                                                          "cpu-call-tree-2", new ReportName(callTreeByThreadTitle),
                                                          MenuBuilder.compactMenu(session),
                                                          CallTreePanel2.byThread,
                                                          db.getHeader().isLegacyFormat()
                                                          ? "No per-thread profiling information is available in a HPROF snapshot"
                                                          : NO_METHODS_MESSAGE, false, SampleKind.CPU), Tab.filterVisible(allTabs), settingsRegistry
          ).getComponent();
        });

        final SelectableItem flameGraphItem = new SelectableItem();
        flameGraphItem.setText("Flame graph");
        flameGraphItem.setIcons(new ItemIcons(icons.flameGraph));
        registerButton(flameGraphItem, () -> {
          // The flame graph is built from the cache alone and is not wrapped with detail tabs.
          return new FlameGraphView(session, nodeCache).getComponent();
        });

        final SelectableItem hotSpotsItem = new SelectableItem();
        hotSpotsItem.setText("Hot spots");
        hotSpotsItem.setIcons(new ItemIcons(icons.hotSpots));
        // Hot spots is the only view here whose measures are created with both flags false.
        registerButton(hotSpotsItem,
                       () -> new TabbedDetailsPane(new TopMethodsPanel(session,
                                                                       db, SampleKind.CPU,
                                                                       CallTreeModel.createMeasures(nodeCache, false, false),
                                                                       null, "cpu-hot-spots",
                                                                       new ReportName("CPU hot spots"),
                                                                       MenuBuilder.compactMenu(session),
                                                                       new TopicEntry(HelpTopics.CPU_HOT_SPOTS, "Hot spots: methods that made the biggest contribution to CPU consumption"),
                                                                       NO_METHODS_MESSAGE), allTabs, settingsRegistry).getComponent());

        final SelectableItem methodListItem = new SelectableItem();
        methodListItem.setText("Method list");
        methodListItem.setIcons(new ItemIcons(icons.methodListIcon));
        // The CPU method list reuses AllocationPanel with SampleKind.CPU and both measure flags
        // true.
        registerButton(methodListItem,
                       () -> new TabbedDetailsPane(new AllocationPanel(session,
                                                                       db, SampleKind.CPU,
                                                                       CallTreeModel.createMeasures(nodeCache, true, true),
                                                                       null, "cpu-method-list",
                                                                       new ReportName("Method list (CPU)"),
                                                                       MenuBuilder.compactMenu(session),
                                                                       AllocationPanel.DEFAULT_TITLE, NO_MATCH_MESSAGE, false), allTabs, settingsRegistry).getComponent());

        // Database and web items are added only in this branch, because they need the same
        // call-time cache.
        addDatabaseAndWebNodes(nodeCache);
      } else if (cpuProfilingMode.isCallCounting()) {
        final SelectableItem methodListItem = new SelectableItem();
        methodListItem.setText("Method list");
        methodListItem.setIcons(new ItemIcons(icons.methodListIcon));
        // In call counting mode only a method list is offered; it is built from db with no
        // call-time cache and uses the file tools menu.
        registerButton(methodListItem,
                       () -> new MethodListPanel(session, db, "call-counting", new ReportName("Call counting"),
                                                 MenuBuilder.fileToolsMenu(session), "Nothing matches the pattern",
                                                 SampleKind.CPU, null));

        showWebDatabaseMessage("Web and database profiling results\n" +
                               "are not available in call counting mode.");
      } else if (cpuProfilingMode.isNone()) {
        // When no CPU data was recorded, only the telemetry item and this message appear.
        showWebDatabaseMessage("Web and database profiling results\n" +
                               "were not recorded.");
      }
    }

    selectFirstIfNone();
  }

  @Override
  public final void addNotify() {
    // Listening starts only for live sessions. The status is refreshed on every attach so the
    // header is correct before any notification arrives.
    super.addNotify();

    if (profilerAgent != null) {
      profilerAgent.addListener(statusListener);
    }

    refreshStatus();
  }

  @Override
  public final void removeNotify() {
    // The listener is removed before the superclass call, so a detached panel stops refreshing;
    // this must stay paired with addNotify.
    if (profilerAgent != null) {
      profilerAgent.removeListener(statusListener);
    }

    super.removeNotify();
  }

  /**
   * Adds a separator and the group heading; callers then add either items or a message beneath it.
   */
  private void addWebDatabaseGroup() {
    final CollapsibleSection selector = getSelector();
    selector.addItem(new SeparatorPanel());

    final MessagePanel message = new MessagePanel();
    message.setText(WEB_AND_DATABASE_TITLE);
    selector.addItem(message);
  }

  /**
   * Used for modes without web or database results: the heading followed by explanatory text.
   */
  private void showWebDatabaseMessage(@NotNull String message) {
    addWebDatabaseGroup();
    addTitle(message);
  }

  /**
   * Both items share the panel's database and the given cache; they differ only in settings key,
   * title and HighLevelKind.
   */
  private void addDatabaseAndWebNodes(@NotNull CallTimes nodeCache) {
    addWebDatabaseGroup();

    @NotNull final Icons icons = session.getIcons();

    final SelectableItem databaseItem = new SelectableItem();
    databaseItem.setText("Database");
    databaseItem.setIcons(new ItemIcons(icons.databaseIcon));
    registerButton(databaseItem,
                   () -> new HighLevelPanel(session, myDb, nodeCache, "high-level-database",
                                            new ReportName("Database"), HighLevelKind.DATABASE));

    final SelectableItem webItem = new SelectableItem();
    webItem.setText("Web");
    webItem.setIcons(new ItemIcons(icons.web));
    registerButton(webItem,
                   () -> new HighLevelPanel(session, myDb, nodeCache, "high-level-web",
                                            new ReportName("Web"), HighLevelKind.WEB));
  }

  /**
   * Registers the telemetry view and marks it as selected.
   */
  private void addTelemetryNode() {
    @NotNull final Icons icons = session.getIcons();
    final SelectableItem button = new SelectableItem();
    button.setText("CPU usage telemetry");
    button.setIcons(new ItemIcons(icons.cpuTelemetry));
    registerButton(button, () -> new CpuThreadsPanel(session, myDb).getPanel());

    setSelected(button);
  }

  private void refreshStatus() {
    final String title;
    final boolean running;

    // Only a connected live session reads the controller's cached flags. Otherwise, including a
    // live session after it disconnects, the snapshot's recorded mode is shown and the animation
    // stops.
    if (profilerAgent != null && profilerAgent.isConnected()) {
      final ProfilingMode mode = ProfilingMode.fromFlags(profilerAgent.getCachedStatus());
      if (mode.isNone()) {
        running = false;
        title = "CPU is not being profiled";
      } else {
        running = true;
        // The title is the mode's display name plus a suffix, so a mode named X gives "X is in
        // progress".
        title = mode.myName + " is in progress";
      }
    } else {
      final ProfilingMode cpuProfilingMode = myDb.getCpuProfilingMode();
      running = false;
      if (cpuProfilingMode.isNone()) {
        title = "CPU was not profiled";
      } else {
        title = cpuProfilingMode.myName;
      }
    }

    statusPanel.setItem(title);
    // Animation runs only while a connected session is actively profiling.
    if (running) {
      statusPanel.startAnimation();
    } else {
      statusPanel.stopAnimation();
    }
  }

  private JComponent createJndiPanel(CallTimes nodeCache) {
    return new HighLevelPanel(session, myDb, nodeCache, "j2ee-jndi", new ReportName("JNDI"), HighLevelKind.JNDI);
  }

  /**
   * Every controller notification only triggers a status refresh, passed through
   * SwingUtils.invokeLater.
   */
  private final class StatusListener implements HeapVisitor {
    @Override
    public void statusChanged(@NotNull ProfilerController agent, long from, long to) {
      SwingUtils.invokeLater(CpuProfilingPanel.this::refreshStatus);
    }

    @Override
    public void disconnected(@NotNull ProfilerController agent) {
      // A disconnect also triggers a refresh, so the header falls back to the snapshot's recorded
      // mode.
      SwingUtils.invokeLater(CpuProfilingPanel.this::refreshStatus);
    }
  }
}
