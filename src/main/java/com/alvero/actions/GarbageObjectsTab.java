/*
 * Builds the "Garbage Objects" view of a snapshot, which shows where objects that were later
 * collected had been allocated. createComponent checks the snapshot kind and then the allocation
 * recording mode, in that order, and returns a short explanatory panel for each case it cannot
 * show. Only stack-recording mode leads to a GarbagePanel. GarbagePanel fills a collapsible
 * selector with items whose lambdas build call trees, hot-spot lists or method lists, each wrapped
 * in a TabbedDetailsPane with detail tabs. addGarbageMethodList builds the same method-list panel
 * outside the UI and adds its tree table to an export list.
 */
package com.alvero.actions;

import com.alvero.ui.ButtonPanel;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.HelpTopics.AgentTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.SampleKind;
import com.alvero.ui.Spacing;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.calltree.AllocationPanel;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.calltree.TopMethodsPanel;
import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.detailtabs.BackTracesView;
import com.alvero.ak.detailtabs.CalleeListView;
import com.alvero.ak.detailtabs.ClassFilteredView;
import com.alvero.ak.detailtabs.ClassListView;
import com.alvero.ak.detailtabs.MergedCalleesView2;
import com.alvero.ak.detailtabs.SelectedObjectsView;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.ak.diff.view.GarbageByAgePanel;
import com.alvero.ak.diff.view.GarbageByClassPanel;
import com.alvero.export.ExportItemList;
import com.alvero.export.ExportOptions;
import com.alvero.export.ReportName;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.ui.AnimatedStatusPanel;
import com.alvero.ak.ui.CollapsibleSection;
import com.alvero.ak.ui.ItemIcons;
import com.alvero.ak.ui.MessagePanel;
import com.alvero.ak.ui.SelectableItem;
import com.alvero.ak.ui.SeparatorPanel;
import com.alvero.ui.laf.icons.IconFactory;
import com.alvero.util.Assertions;
import com.alvero.component.SessionComponent;
import com.alvero.settings.SettingsRegistry;
import com.alvero.snapshot2.AllocationMode;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.AgeRange;
import com.alvero.heap.stats.GcedObjectsStat;
import com.alvero.heap.stats.GcedSizeStat;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.StatsBundle;
import com.alvero.obfuscator.ClassRef;

import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public final class GarbageObjectsTab extends ComponentTabAction<JComponent> {
  /**
   * Sample kind handed to the call trees, method lists, hot-spot panels, detail views and the
   * event fired by GarbagePanel, so that they report collected objects.
   */
  private static final SampleKind garbageKind = SampleKind.GARBAGE;
  @NotNull
  public static final String noMethodsMessage = "There are no methods that created collected objects";
  @NotNull
  private static final String noMatchingMethodsMessage = "There are no methods, matching the specified pattern, where collected objects were created";

  public GarbageObjectsTab(@NotNull SessionComponent sessionComponent) {
    super(sessionComponent, false);
    setText2("Garbage Objects{G}");
  }

  @Override
  @NotNull
  public Icon getIcon() {
    // The icon comes from the session's shared icon set, and the assertion backs the @NotNull
    // return.
    IconFactory icon = context.getIcons().garbageIcon;
    assert icon != null;
    return icon;
  }

  @Override
  @NotNull
  protected final String getTitle() {
    return "Garbage Objects";
  }

  @Override
  @NotNull
  protected JComponent createComponent(@NotNull SnapshotDatabase db) {
    // The branches are tested in order, so a snapshot without a memory part gets the
    // memory-snapshot message before any format or mode check runs.
    if (db.getMemoryPart() == null) {
      JPanel panel = new PanelBuilder().addText("Objects are available in ")
              .addComponent(HelpAction.createHelpAction(AgentTopics.MEMORY_SNAPSHOTS, null, "memory snapshots"))
              .addText(" only")
              .build();
      assert panel != null;
      return panel;
    } else if (db.isHprofVanilla()) {
      JPanel panel = new PanelBuilder().addComponent(HelpAction.createHelpAction(HelpTopics.ALLOCATIONS, null, "Allocation recording"))
              .addText(" results are not available in ")
              .addComponent(HelpAction.createHelpAction(AgentTopics.HPROF_SNAPSHOTS, null, "HPROF snapshots"))
              .build();
      assert panel != null;
      return panel;
    } else if (db.isPhd()) {
      JPanel panel = new PanelBuilder().addComponent(HelpAction.createHelpAction(HelpTopics.ALLOCATIONS, null, "Allocation recording"))
              .addText(" results are not available in ")
              .addComponent(HelpAction.createHelpAction(AgentTopics.PHD, null, "Portable Heap Dump"))
              .build();
      assert panel != null;
      return panel;
    } else {
      // Only snapshots that passed the three format checks reach this point, and here the
      // recording mode chooses between two more messages and the real panel.
      AllocationMode allocationMode = db.getAllocationRecordingMode();
      if (allocationMode.isNone()) {
        JPanel panel = new PanelBuilder().addComponent(HelpAction.createHelpAction(HelpTopics.ALLOCATIONS, null, "Object allocations")).addText(" were not recorded").build();
        assert panel != null;
        return panel;
      } else if (allocationMode.isCounting()) {
        JPanel panel = new PanelBuilder().addText("Not available in ").addComponent(HelpAction.createHelpAction(HelpTopics.ALLOCATIONS, null, "allocated object counting mode")).build();
        assert panel != null;
        return panel;
      } else {
        // Any mode that is neither none nor counting is expected to be stack recording, and any
        // other mode is sent to Assertions.unreachable before the panel is built.
        if (!allocationMode.isStackRecording()) Assertions.unreachable();
        return new GarbagePanel(db);
      }
    }
  }

  @Override
  public final void prepare(@NotNull DataContext dataContext) {
    // The tab is enabled whenever a tab record is present. Unsupported snapshot kinds still open
    // the tab and then see the message from createComponent.
    setEnabled(DataAccessors.findTabRecord(dataContext) != null);
  }

  /**
   * Adds the garbage method list to an export without displaying it. It returns without adding
   * anything when the export option for this list is off, or when allocations were not recorded
   * with stacks, which covers the none and counting modes.
   */
  public static void addGarbageMethodList(@NotNull SessionComponent context, @NotNull SnapshotDatabase db, @NotNull ExportItemList itemList) {
    if (!ExportOptions.isMethodListGcExportEnabled()) {
      return;
    }
    if (!db.getAllocationRecordingMode().isStackRecording()) {
      return;
    }

    // A fresh bundle over the whole memory part, with null for both the class and the age-range
    // filters, supplies the own stats for the exported list. getMemoryPartOrFail relies on the
    // snapshot having a memory part.
    StatsBundle stats = new StatsBundle(db.getMemoryPartOrFail(), null, null, false);
    // The panel is built only to reach its tree table. It receives null in place of an object set
    // and an empty ActionGroup, and its id "gc-method-list" is the same one the on-screen method
    // list uses.
    itemList.add(new AllocationPanel(
            context,
            db,
            garbageKind,
            stats.getOwnStats(),
            null,
            "gc-method-list",
            new ReportName("Method list (garbage collection)"),
            new ActionGroup(),
            AllocationPanel.COLLECTED_TITLE,
            noMatchingMethodsMessage,
            false
    ).getTreeTable());
  }

  /**
   * Selector-driven panel for a stack-recording snapshot. Headings, separators and items are added
   * to the selector in sequence, so the class item sits under "by category" and the five site
   * views sit under "by site".
   */
  private final class GarbagePanel extends ButtonPanel {
    /**
     * Selector header, which refreshTable fills from the allocation mode each time the panel is
     * added to a displayable parent.
     */
    @NotNull
    private final AnimatedStatusPanel garbageObjectsTable;
    /**
     * Kept so that refreshTable can read the allocation mode after construction.
     */
    @NotNull
    private final SnapshotDatabase database;

    GarbagePanel(@NotNull SnapshotDatabase database) {
      this.database = database;

      fireEvent(garbageKind);

      ContextUtil.attachBinding(this, new TopicEntry(HelpTopics.EXCESSIVE_GC, "Garbage collection profiling"));

      CollapsibleSection selector = getSelector();
      garbageObjectsTable = new AnimatedStatusPanel();
      garbageObjectsTable.setTitle("Garbage objects");
      selector.setHeader(garbageObjectsTable);

      // A GarbagePanel is only built after createComponent has passed its memory-part and mode
      // checks, so this lookup is expected to find a memory part.
      HeapSnapshot memoryPart = database.getMemoryPartOrFail();
      // One unfiltered bundle (null class, null age range) is shared by the callee view, both call
      // trees, both hot-spot lists and the method list below. The class-filtered views build
      // bundles of their own.
      StatsBundle statsBundle = new StatsBundle(memoryPart, null, null, true);
      // The full object set, which is passed to the site views and to their detail tabs.
      ObjectNode objects = memoryPart.getObjectsSet();

      // A single selection menu serves as the action group for every panel and view built in this
      // constructor.
      ActionGroup actions = MenuBuilder.openSelectionMenu(context);
      // Detail tabs for the site views. The two call-tree items pass this list through
      // Tab.filterVisible, while the hot-spot and method-list items pass it as it is.
      List<Tab> tabs = Arrays.asList(new ClassListView(context, memoryPart),
              new BackTracesView(context, database, objects, garbageKind),
              new CalleeListView(context, database, garbageKind, statsBundle.getOwnStats(), objects, "gc-callee-list", "No callees to show", actions,
                      TopicEntry.NONE), new MergedCalleesView2(context, database, objects, garbageKind),
              null
      );

      // Help topic shared by both hot-spot lists.
      TopicEntry hotSpotsTopic = new TopicEntry(HelpTopics.GARBAGE_COLLECTION, "Hot spots: methods where most of collected objects were created");

      MessagePanel panel1 = new MessagePanel();
      panel1.setText("Allocations by category");
      selector.addItem(panel1);

      // A single registry is handed to every TabbedDetailsPane built below.
      SettingsRegistry settings = context.getSettingsRegistry();


      SelectableItem classItem = new SelectableItem();
      classItem.setText("Class");

      Icons icons = context.getIcons();
      classItem.setIcons(new ItemIcons(icons.classIcon));

      // The class item shows the by-class garbage table. Its three detail views rebuild whenever
      // the class selected in that table changes.
      registerButton(classItem, () -> {
        GarbageByClassPanel byClassPanel = new GarbageByClassPanel(context, memoryPart, null, null, null);
        ClassFilteredView treeView = new ClassFilteredView(memoryPart, "Call tree – All threads merged") {
          @Override
          protected JComponent buildComponent(ClassRef filteringClassRef, ObjectNode objects) {
            // The bundle is filtered to the chosen class (no age range), so this tree counts only
            // that class's collected objects.
            StatsBundle slaveCollection = new StatsBundle(snapshot, filteringClassRef, null, false);
            // The fourth argument is true here for the merged tree and false in the by-thread
            // view, and the two views also differ in the last flag of their bundles.
            return new CallTreePanel2(context, snapshot.getDatabase(), true, true, slaveCollection.getAllStats(), objects, "gc-call-tree-slave1",
                    new ReportName("Allocation call tree (all threads merged)"), actions, CallTreePanel2.collectedObjectCreationTree, noMethodsMessage, false, garbageKind);
          }

          @Override
          @NotNull
          public String getDescription() {
            return "Allocation call tree for objects selected in the upper table";
          }
        };
        ClassFilteredView byThreadView = new ClassFilteredView(memoryPart, "Call tree – By thread") {
          @Override
          protected JComponent buildComponent(ClassRef filteringClassRef, ObjectNode objects) {
            // Same as the merged view except that the bundle flag is true and the tree is not
            // merged across threads.
            StatsBundle slaveCollection = new StatsBundle(snapshot, filteringClassRef, null, true);
            return new CallTreePanel2(context, snapshot.getDatabase(), true, false, slaveCollection.getAllStats(), objects, "gc-call-tree-slave2",
                    new ReportName("Allocation call tree (by thread)"), actions, CallTreePanel2.collectedObjectCreationTree, noMethodsMessage, false, garbageKind);
          }

          @Override
          @NotNull
          public String getDescription() {
            return "Allocation call tree for objects selected in the upper table";
          }
        };
        ClassFilteredView methodListView = new ClassFilteredView(memoryPart, "Method list") {
          @Override
          protected JComponent buildComponent(ClassRef filteringClassRef, ObjectNode objects) {
            // Own stats from the class-filtered bundle give per-method figures for the selected
            // class only.
            StatsBundle slaveCollection = new StatsBundle(snapshot, filteringClassRef, null, false);
            return new AllocationPanel(context, database, garbageKind, slaveCollection.getOwnStats(), objects, "gc-method-list-slave1",
                    new ReportName("Method list (garbage collection)"), actions, AllocationPanel.COLLECTED_TITLE, noMatchingMethodsMessage, false);
          }

          @Override
          @NotNull
          public String getDescription() {
            return "Allocation methods for objects selected in the upper table";
          }
        };
        // Detail views shown under the by-class table, in this order.
        List<Tab> tabs2 = Arrays.asList(
                treeView,
                byThreadView,
                methodListView,
                null
        );
        TabbedDetailsPane tabbedDetailsPane = new TabbedDetailsPane(byClassPanel, tabs2, settings);
        return tabbedDetailsPane.getComponent();
      });

      Icons icons2 = context.getIcons();

      selector.addItem(new SeparatorPanel());

      MessagePanel panel2 = new MessagePanel();
      panel2.setText("Allocations by site");
      selector.addItem(panel2);

      SelectableItem allThreadsItem = new SelectableItem();
      allThreadsItem.setText("Call tree – All threads merged");
      allThreadsItem.setIcons(new ItemIcons(icons2.allThreadsMergedIcon));
      // Built from the shared bundle's all-stats and the full object set, with only the visible
      // detail tabs.
      registerButton(allThreadsItem, () -> {
        CallTreePanel2 callTreePanel2 = new CallTreePanel2(context, database, true, true, statsBundle.getAllStats(), objects, "gc-call-tree-1",
                new ReportName("Allocation call tree (all threads merged)"), actions, CallTreePanel2.collectedObjectCreationTree, noMethodsMessage, false, garbageKind);
        TabbedDetailsPane tabbedDetailsPane = new TabbedDetailsPane(callTreePanel2, Tab.filterVisible(tabs), settings);
        return tabbedDetailsPane.getComponent();
      });

      SelectableItem byThreadItem = new SelectableItem();
      byThreadItem.setText("Call tree – By thread");
      byThreadItem.setIcons(new ItemIcons(icons2.byThreadIcon));
      registerButton(byThreadItem, () -> {
        CallTreePanel2 callTreePanel2 = new CallTreePanel2(context, database, true, false, statsBundle.getAllStats(), objects, "gc-call-tree-2",
                new ReportName("Allocation call tree (by thread)"), actions, CallTreePanel2.collectedObjectCreationTree, noMethodsMessage, false, garbageKind);
        TabbedDetailsPane detailsPane = new TabbedDetailsPane(callTreePanel2, Tab.filterVisible(tabs), settings);
        return detailsPane.getComponent();
      });

      SelectableItem hotSpotsByCountItem = new SelectableItem();
      hotSpotsByCountItem.setText("Hot spots by object count");
      hotSpotsByCountItem.setIcons(new ItemIcons(icons2.hotSpotsByCountIcon));
      // The two hot-spot items differ only in the stats they rank (core stats here, reversed core
      // stats below) and in their ids and report names.
      registerButton(hotSpotsByCountItem, () -> {
        TopMethodsPanel topMethodsPanel = new TopMethodsPanel(context, database, garbageKind, statsBundle.getCoreStats(), objects, "gc-hot-spots-by-count",
                new ReportName("Allocation hot spots (by count of collected objects)"), actions, hotSpotsTopic, noMethodsMessage);
        return new TabbedDetailsPane(topMethodsPanel, tabs, settings).getComponent();
      });

      SelectableItem hotSpotsBySizeItem = new SelectableItem();
      hotSpotsBySizeItem.setText("Hot spots by object size");
      hotSpotsBySizeItem.setIcons(new ItemIcons(icons2.hotSpotsBySizeIcon));
      registerButton(hotSpotsBySizeItem, () -> {
        TopMethodsPanel topMethodsPanel = new TopMethodsPanel(context, database, garbageKind, statsBundle.getReversedCoreStats(), objects, "gc-hot-spots-by-size",
                new ReportName("Allocation hot spots (by size of collected objects)"), actions, hotSpotsTopic, noMethodsMessage);
        return new TabbedDetailsPane(topMethodsPanel, tabs, settings).getComponent();
      });

      SelectableItem methodListItem = new SelectableItem();
      methodListItem.setText("Method list");
      methodListItem.setIcons(new ItemIcons(icons2.methodListIcon));
      // Uses the id "gc-method-list", the same id the export path in addGarbageMethodList uses.
      registerButton(methodListItem, () -> {
        AllocationPanel methodListPanel = new AllocationPanel(context, database, garbageKind, statsBundle.getOwnStats(), objects, "gc-method-list",
                new ReportName("Method list (garbage collection)"), actions, AllocationPanel.COLLECTED_TITLE, noMatchingMethodsMessage, false);
        return new TabbedDetailsPane(methodListPanel, tabs, settings).getComponent();
      });


      // Totals over the whole memory part for the summary label. The noun follows the count: 1
      // gives "1 object", while 0 or 2 give "0 objects" or "2 objects".
      long gcedCount = GcedObjectsStat.totalCount(memoryPart);
      long gcedSize = GcedSizeStat.totalSize(memoryPart);

      JLabel label = SwingUtils.createPlainLabel(
              ValueFormatter.format(gcedCount) +
                      (gcedCount == 1 ? " object" : " objects") + " collected OR weakly/softly reachable, unreachable, pending finalization.\n"
                      + "Their shallow size is " + ValueFormatter.format(gcedSize) + " bytes.");

      GridBagPanelBuilder panel = new GridBagPanelBuilder();
      panel.add(label).setGridWidth(1);
      // Gives the summary one scaled spacing unit of empty border on each side.
      panel.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(1.0), Spacing.scale(1.0), Spacing.scale(1.0), Spacing.scale(1.0)));

      JPanel messagePanel = new JPanel(new GridBagLayout());
      panel.addTo(messagePanel);
      // The summary is installed as the current content before selectFirstIfNone runs, so the
      // panel already has content whatever that call does.
      setCurrentComponent(messagePanel);
      selectFirstIfNone();
    }

    @Override
    public final void addNotify() {
      // Calls super first and then refreshes the header every time the panel becomes displayable,
      // including after it is removed and added again.
      super.addNotify();
      refreshTable();
    }

    @Override
    public final void removeNotify() {
      super.removeNotify();
    }

    /**
     * Fills the header with the allocation mode's description, produced by describe(false), and
     * then stops its animation so the header shows settled content.
     */
    private void refreshTable() {
      AllocationMode allocationMode = database.getAllocationRecordingMode();

      garbageObjectsTable.setItems(allocationMode.describe(false));

      garbageObjectsTable.stopAnimation();
    }

    /**
     * Builds a by-age garbage table whose class list, merged call tree and method-list tabs follow
     * the selection in that table. Each view builds a bundle filtered by the selected age range
     * with no class filter, which is the reverse of the by-class views.
     */
    private JComponent createAllocationTabs(HeapSnapshot memoryPart, ActionGroup actions, SnapshotDatabase db, SettingsRegistry settings) {
      GarbageByAgePanel byAgePanel = new GarbageByAgePanel(context, memoryPart, null, null, null);

      SelectedObjectsView treeView = new SelectedObjectsView(memoryPart, "Call tree – All threads merged") {
        @Override
        protected JComponent buildComponent(AgeRange ageRange, ObjectNode objects) {
          StatsBundle slaveCollection = new StatsBundle(snapshot, null, ageRange, false);
          return new CallTreePanel2(context, snapshot.getDatabase(), true, true, slaveCollection.getAllStats(), objects, "gc-call-tree-slave3",
                  new ReportName("Allocation call tree (all threads merged)"), actions, CallTreePanel2.collectedObjectCreationTree, noMethodsMessage, false, garbageKind);
        }

        @Override
        @NotNull
        public String getDescription() {
          return "Allocation call tree for objects selected in the upper table";
        }
      };
      SelectedObjectsView methodListView = new SelectedObjectsView(memoryPart, "Method list") {
        @Override
        protected JComponent buildComponent(AgeRange ageRange, ObjectNode objects) {
          StatsBundle slaveCollection = new StatsBundle(snapshot, null, ageRange, false);
          return new AllocationPanel(context, db, garbageKind, slaveCollection.getOwnStats(), objects, "gc-method-list-slave2",
                  new ReportName("Method list (garbage collection)"), actions, AllocationPanel.COLLECTED_TITLE, noMatchingMethodsMessage, false);
        }

        @Override
        @NotNull
        public String getDescription() {
          return "Allocation methods for objects selected in the upper table";
        }
      };
      List<Tab> tabs2 = Arrays.asList(
              new ClassListView(context, memoryPart),
              treeView,
              methodListView
      );
      TabbedDetailsPane group = new TabbedDetailsPane(byAgePanel, tabs2, settings);
      return group.getComponent();
    }
  }
}
