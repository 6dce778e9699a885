/*
 * Builds the left-hand selector of a memory profiling view and registers, for each item, a lambda
 * that builds that item's content pane, for either a live session or a saved snapshot. The
 * constructor decides which sections exist from three facts: whether the database has a heap part,
 * whether it has a controller (live), and the allocation recording mode. Most snapshot panes wrap
 * a main view in a TabbedDetailsPane whose detail tabs share the same session, heap and settings
 * registry. While the panel is displayed, a listener on the controller refreshes the animated
 * status header on the Swing thread. Static helpers pick the initial item from the object set and
 * fill export lists from the whole reachable set.
 */
package com.alvero.ui;

import com.alvero.actions.HelpAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.controller.HeapVisitor;
import com.alvero.controller.ProfilerController;
import com.alvero.settings.SettingsRegistry;
import com.alvero.snapshot2.AllocationMode;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.AllocationStatsBuilder;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.ClassTreeNode;
import com.alvero.heap.stats.HeapClass;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.heap.stats.PathEntry;
import com.alvero.heap.stats.ReachabilityLevel;
import com.alvero.heap.stats.SizeCalculator;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ui.actions.ProfilerContext;
import com.alvero.ak.actions.ToolbarRowFactory;
import com.alvero.calltree.AllocationPanel;
import com.alvero.calltree.CallTreePanel2;
import com.alvero.calltree.TopMethodsPanel;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.AgesTab;
import com.alvero.ak.detailtabs.AllocationsTab;
import com.alvero.ak.detailtabs.BackTracesView;
import com.alvero.ak.detailtabs.CalleeListView;
import com.alvero.ak.detailtabs.ClassHierarchyView;
import com.alvero.ak.detailtabs.ClassLoadersView;
import com.alvero.ak.detailtabs.ClassOrPackageListView;
import com.alvero.ak.detailtabs.ClassStaticsView;
import com.alvero.ak.detailtabs.GenerationsView;
import com.alvero.ak.detailtabs.IncomingReferencesView;
import com.alvero.ak.detailtabs.MergedCalleesView2;
import com.alvero.ak.detailtabs.MergedPathsTab;
import com.alvero.ak.detailtabs.ObjectExplorerTab;
import com.alvero.ak.detailtabs.PathsFromGcRootsTab;
import com.alvero.ak.detailtabs.QuickInfoTab;
import com.alvero.ak.detailtabs.ReachabilityTab;
import com.alvero.ak.detailtabs.Tab;
import com.alvero.ak.detailtabs.TabbedDetailsPane;
import com.alvero.ak.detailtabs.WebApplicationsView;
import com.alvero.ak.dominator.RetainedObjectsPanel;
import com.alvero.ak.heapview.OutgoingRefsView;
import com.alvero.ak.diff.view.ClassLoaderView;
import com.alvero.ak.diff.view.ClassesView;
import com.alvero.ak.diff.view.DomainModuleView;
import com.alvero.ak.diff.view.GenerationsPanel;
import com.alvero.ak.diff.view.ObjectAgeView;
import com.alvero.ak.diff.view.ReachabilityScopePanel;
import com.alvero.ak.diff.view.ShallowSizeDistributionPanel;
import com.alvero.ak.diff.view.WebAppsView;
import com.alvero.export.ExportItemList;
import com.alvero.export.ExportOptions;
import com.alvero.export.ReportName;
import com.alvero.ak.inspections.InspectionsPanel;
import com.alvero.ak.telemetry.ClassStatisticsPanel;
import com.alvero.ak.telemetry.MemoryTab;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.ui.CollapsibleSection;
import com.alvero.ak.ui.ItemIcons;
import com.alvero.ak.ui.AnimatedStatusPanel;
import com.alvero.ak.ui.MessagePanel;
import com.alvero.ak.ui.SelectableItem;
import com.alvero.ak.ui.SeparatorPanel;
import com.alvero.util.Assertions;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MemoryProfilingPanel extends ButtonPanel {
  /**
   * Shown by the call tree and both hot spot panes when no allocation methods were recorded; it is
   * public, so other classes can read it.
   */
  public static final String noMethodsRecordedMessage = "There are no methods recorded where objects were created";
  /**
   * Used only by the method list panes, both on screen and in export, where a name filter can
   * leave no rows.
   */
  private static final String noMatchingMethodsMessage = "There are no methods, matching the specified pattern, where objects were created";
  private static final String allocationsTitle = "Allocations";
  /**
   * Every allocation pane, the export method list and the constructor's fireEvent call use this
   * one sample kind, so they all read the same allocation data.
   */
  private static final SampleKind allocatedKind = SampleKind.ALLOCATED_OBJECTS;

  /**
   * Only SELECT_REF_EXPLORER and SELECT_CLASSES are acted on in the constructor; SELECT_TELEMETRY
   * selects nothing explicitly and leaves the choice to selectFirstIfNone.
   */
  public enum InitialSelection {
    SELECT_REF_EXPLORER, SELECT_CLASSES, SELECT_TELEMETRY;
  }

  private final SessionComponent session;
  private final SnapshotDatabase myDb;

  /**
   * Non-null marks a live session: it drives the live branch of the constructor, the listener
   * registration and the running flag in updateTelemetry.
   */
  private final @Nullable ProfilerController heapMonitor;
  /**
   * A single instance, so removeNotify removes exactly the object that addNotify added.
   */
  private final HeapListener listener = new HeapListener();

  /**
   * Header of the selector; its items and animation are rewritten by each updateTelemetry call.
   */
  private final AnimatedStatusPanel telemetryPanel;

  public MemoryProfilingPanel(final @NotNull SessionComponent session, final @NotNull SnapshotDatabase db,
      final @NotNull ObjectNode set, @NotNull final String headline) {
    // The set is required here, so defaultSelection can inspect it; this constructor passes no
    // retained size, row factory or context, so it only suits snapshot use.
    this(session, db, set, null, headline, null, null, defaultSelection(set));
  }

  public MemoryProfilingPanel(final @NotNull SessionComponent session, final @NotNull SnapshotDatabase db,
      final @NotNull ObjectNode set, @Nullable final Long retained, @NotNull final String headline) {
    // A non-null retained size is shown as is by addObjectSummary, which requires it to be
    // positive; null makes the summary compute it from the set.
    this(session, db, set, retained, headline, null, null, defaultSelection(set));
  }

  public MemoryProfilingPanel(final @NotNull SessionComponent session, final @NotNull SnapshotDatabase db, final @Nullable ObjectNode set,
      @NotNull final String headline, @NotNull final InitialSelection initialSelection) {
    // The only short form that accepts a null set; the caller supplies the initial selection
    // because defaultSelection would return SELECT_TELEMETRY for null.
    this(session, db, set, null, headline, null, null, initialSelection);
  }

  /**
   * @param set
   *          can be null only for live view
   */
  public MemoryProfilingPanel(final @NotNull SessionComponent session, final @NotNull SnapshotDatabase db, final @Nullable ObjectNode set,
      @Nullable final Long retained, @NotNull final String headline, final @Nullable ToolbarRowFactory rowFactory, @Nullable final ProfilerContext profilerContext,
      @NotNull final InitialSelection initialSelection) {
    super();
    this.session = session;
    this.myDb = db;
    this.heapMonitor = db.getController();
    fireEvent(allocatedKind);
    UsageStatistics.registerComponent(this);

    // left list
    final CollapsibleSection selector = getSelector();
    // Sets a minimum width of 310 for the selector list, so the longer item labels such as the
    // call tree titles fit.
    selector.setMinWidth(310);

    telemetryPanel = new AnimatedStatusPanel();
    telemetryPanel.setTitle("Memory profiling");

    selector.setHeader(telemetryPanel);

    final Icons icons = session.getIcons();

    SelectableItem memoryTab = new SelectableItem();
    memoryTab.setText("Memory & GC telemetry");
    memoryTab.setIcons(new ItemIcons(icons.memoryTelemetryIcon));

    // Registered first and unconditionally, so every mode (live, snapshot with or without heap)
    // has at least this item.
    registerButton(memoryTab, () -> new LazyContentPanel(db, "Graphs will appear on update", () -> new MemoryTab(session, db).getView()));

    // A database without a heap part gets a Classes item backed by ClassStatisticsPanel, which
    // takes the row factory and context instead of a heap.
    if (!db.hasMemoryPart()) {
      // Live View
      SelectableItem classes = new SelectableItem();
      classes.setText("Classes");
      classes.setIcons(new ItemIcons(icons.classesIcon));

      registerButton(classes, () -> new ClassStatisticsPanel(session, db, rowFactory, profilerContext));
    }

    // A heap part enables the snapshot object views below; it must come with a non-null set, since
    // the lambdas capture set and call methods on it.
    HeapSnapshot heap = db.getMemoryPart();
    if (heap != null) {
      if (set == null) {
        Assertions.fail();
      }

      SelectableItem objectExplorer = new SelectableItem();
      objectExplorer.setText("Object explorer");
      objectExplorer.setIcons(new ItemIcons(icons.objectExplorerIcon));

      // The lambda captures heap and set, so the pane is built from the state at construction time
      // whenever the selector asks for it.
      registerButton(objectExplorer,
          () -> new TabbedDetailsPane(new OutgoingRefsView(session, heap, set),
              Arrays.asList(new PathsFromGcRootsTab(session, heap), AllocationsTab.create(session, heap), AgesTab.createIfSupported(session, heap), new ClassHierarchyView(session, heap, set),
                  new IncomingReferencesView(session, heap), new QuickInfoTab(session)),
              session.getSettingsRegistry()).getComponent());
      // Only this item and the plain Class item in addClassSections react to the initial
      // selection.
      if (initialSelection == InitialSelection.SELECT_REF_EXPLORER) {
        selector.getSelection().setSelected(objectExplorer);
      }

      // Dominators and inspections are offered only when the set is not the unreachable one.
      if (!set.isUnreachable()) {
        SelectableItem dominators = new SelectableItem();
        dominators.setText("Biggest objects – Dominators");
        dominators.setIcons(new ItemIcons(icons.dominatorsIcon));

        registerButton(dominators,
            () -> new TabbedDetailsPane(new RetainedObjectsPanel(session, heap, set),
                Arrays.asList(new PathsFromGcRootsTab(session, heap), AllocationsTab.create(session, heap), AgesTab.createIfSupported(session, heap),
                    new ClassHierarchyView(session, heap, set), new IncomingReferencesView(session, heap), new QuickInfoTab(session)),
                session.getSettingsRegistry()).getComponent());

        SelectableItem inspections = new SelectableItem();
        inspections.setText("Inspections");
        inspections.setIcons(new ItemIcons(icons.inspectionsIcon));

        registerButton(inspections, () -> new InspectionsPanel(session, db, set, false));
      }
    }

    final boolean live = heapMonitor != null;

    // Preconditions: live sessions need a row factory and profiler context, while snapshots need a
    // non-empty headline for the summary.
    if (live) {
      if (rowFactory == null) {
        Assertions.fail();
      }
      if (profilerContext == null) {
        Assertions.fail();
      }
    } else {
      if (headline.isEmpty()) {
        Assertions.fail();
      }
    }

    // The live branch shows a notice row instead of an object summary and offers the recording
    // option as the Allocations item; the snapshot-only sections are never added here.
    if (live) {
      addBasicInfoNotice(rowFactory);

      final MemoryTab.RecordingOption memory = new MemoryTab.RecordingOption(session, db);
      memory.attachListener(this);

      SelectableItem recording = new SelectableItem();
      recording.setText(allocationsTitle);
      recording.setIcons(new ItemIcons(icons.callTreeIcon));

      // The supplier returns the same RecordingOption instance each time, unlike the snapshot
      // items, which build a new pane per call.
      registerButton(recording, () -> memory);
    } else {
      // Snapshot with heap: summary first, then the category sections, then allocations, which is
      // the order the items appear in the selector.
      if (heap != null) {
        addObjectSummary(set, retained, headline);

        addClassSections(heap, set, initialSelection, selector);

        addAllocationSections(set);
      } else {
        // Snapshot without heap: a note replaces the object categories, and only the
        // telemetry-based allocation items can follow.
        showObjectsUnavailable();

        addAllocationsFallback();
      }
    }
    // Runs last so it sees the explicit selections made above and only acts when none was made.
    selectFirstIfNone();
  }

  @Override
  public final void addNotify() {
    // The listener is added only while the panel is in a displayed hierarchy, and the immediate
    // refresh shows the current state without waiting for a controller callback.
    super.addNotify();

    if (heapMonitor != null) {
      heapMonitor.addListener(listener);
    }

    updateTelemetry();
  }

  @Override
  public final void removeNotify() {
    // Removed before super.removeNotify, mirroring addNotify, so the controller stops calling back
    // into a panel that is no longer displayed.
    if (heapMonitor != null) {
      heapMonitor.removeListener(listener);
    }

    super.removeNotify();
  }

  /**
   * Called only from the live branch, after the constructor has checked rowFactory, so the null
   * check here does not fire in normal use.
   */
  private void addBasicInfoNotice(final @NotNull ToolbarRowFactory rowFactory) {
    if (rowFactory == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }

    JComponent notice = rowFactory.createRow("These live views provide only basic information. To perform comprehensive analysis, capture memory " + "snapshot:");
    // Becomes the panel's current component; in snapshot mode addObjectSummary sets it instead, as
    // the two branches never both run.
    setCurrentComponent(notice);
  }

  /**
   * Builds the snapshot summary: the headline, then a line with object count, shallow size and
   * retained size, padded inside a GridBag panel.
   */
  private void addObjectSummary( @NotNull final ObjectNode root, @Nullable final Long retained, @NotNull final String headline) {
    if (root == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (headline == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    // Safe to require the heap part here because the constructor calls this only when
    // getMemoryPart returned non-null.
    final HeapSnapshot snapshot = myDb.getMemoryPartOrFail();
    PanelBuilder builder = new PanelBuilder();
    builder.addText(headline);

    HelpAction.createHelpAction(HelpTopics.AgentTopics.REACHABILITY, session.getIcons().helpIcon, "Reachability scopes");

    final boolean notFull = !root.isFull();
    builder.newLine();

    final SizeCalculator sizer = snapshot.getSizeCalculator();

    final int objects = root.getCount();
    final long shallow = sizer.sizeOf(root);

    // A caller-supplied retained size wins over computing it; for example, a retained value of
    // 4096 is shown without calling sizeOfSet, while null makes the calculator walk the set.
    final long retainedSize;
    if (retained != null) {
      retainedSize = retained;
      if (retainedSize <= 0) {
        Assertions.fail();
      }
    } else {
      retainedSize = sizer.sizeOfSet(root);
    }

    builder.addText("Objects: " + ValueFormatter.format(objects) + " / " + "shallow size: " + ValueFormatter.formatMemoryAuto(shallow) + " / "
        + "retained size: " + ValueFormatter.formatMemoryAuto(retainedSize));

    builder.addGap(Spacing.GAP_DOUBLE);

    // Make text padding
    GridBagPanelBuilder paddingBuilder = new GridBagPanelBuilder();
    // Fill.BOTH lets the text block take all space in the cell, and the empty border adds one
    // scaled spacing unit on every side.
    paddingBuilder.add(builder).setFill(Fill.BOTH);

    paddingBuilder.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(1.0), Spacing.scale(1.0), Spacing.scale(1.0), Spacing.scale(1.0)));

    JPanel panel = new JPanel(new GridBagLayout());
    paddingBuilder.addTo(panel);

    setCurrentComponent(panel);
  }

  /**
   * Shared by addClassSections and showObjectsUnavailable, so both paths show the same separator
   * and Objects by category label.
   */
  private void addObjectsByCategoryHeader() {
    final CollapsibleSection list = getSelector();
    list.addItem(new SeparatorPanel());

    MessagePanel label = new MessagePanel();
    label.setText("Objects by category");

    list.addItem(label);
  }

  private void showObjectsUnavailable() {
    addObjectsByCategoryHeader();
    addTitle("Objects are available only in\nmemory snapshots.");
  }

  private void addClassSections(final @NotNull HeapSnapshot heap, final @NotNull ObjectNode root, final @NotNull InitialSelection initialSelection,
      final @NotNull CollapsibleSection selector) {
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (root == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (initialSelection == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    if (selector == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }

    // The category views assume at least one object; an empty root is rejected before any item is
    // registered.
    if (root.isEmpty()) {
      Assertions.fail();
    }

    addObjectsByCategoryHeader();

    // Publishes the root set under ObjectKey in this component's data context, so context lookups
    // from child views can reach it.
    ContextUtil.putValue(this, DataKeys.ObjectKey, () -> root);

    final Icons icons = session.getIcons();

    final SettingsRegistry settings = session.getSettingsRegistry();

    // class and package list
    for (final boolean expandPackages : new boolean[] {false, true}) {
      final SelectableItem item = new SelectableItem();

      item.setText(expandPackages ? "Class and package" : "Class");
      item.setIcons(new ItemIcons(expandPackages ? icons.classAndPackageIcon : icons.classesIcon));

      registerButton(item, () -> {
        // The anonymous subclass makes isSelectionExpanded return the same flag that is passed to
        // the constructor.
        ClassesView classListView = new ClassesView(session, heap, root, expandPackages) {
          @Override
          protected boolean isSelectionExpanded() {
            return expandPackages;
          }
        };
        return new TabbedDetailsPane(classListView,
            Arrays.asList(new MergedPathsTab(session, heap), new ObjectExplorerTab(session, heap), GenerationsView.create(session, heap), null, null,
                ClassLoadersView.create(session, heap), WebApplicationsView.create(session, heap), AllocationsTab.create(session, heap),
                AgesTab.createIfSupported(session, heap), ClassStaticsView.create(session, heap), new ClassHierarchyView(session, heap, root),
                new QuickInfoTab(session)),
            settings).getComponent();
      });

      // SELECT_CLASSES selects the plain Class item from the false pass, never the Class and
      // package item.
      if (!expandPackages && initialSelection == InitialSelection.SELECT_CLASSES) {
        selector.getSelection().setSelected(item);
      }
    }

    // Object Shallow size
    SelectableItem objectShallowSize = new SelectableItem();
    objectShallowSize.setText("Shallow size");
    objectShallowSize.setIcons(new ItemIcons(icons.shallowSizeIcon));

    // Shallow size distribution view with class and package list tabs first, so objects picked by
    // size can be broken down by class.
    registerButton(objectShallowSize,
        () -> new TabbedDetailsPane(new ShallowSizeDistributionPanel(session, heap, root),
            Arrays.asList(ClassOrPackageListView.createClassList(session, heap), ClassOrPackageListView.createPackageList(session, heap),
                new ObjectExplorerTab(session, heap), AllocationsTab.create(session, heap), null, AgesTab.createIfSupported(session, heap), new QuickInfoTab(session)),
            settings).getComponent());

    SelectableItem classLoaders = new SelectableItem();
    classLoaders.setText("Class loaders");
    classLoaders.setIcons(new ItemIcons(icons.classLoaderIcon));
    // The helper names differ from the labels: Class loaders uses createGcRootsView, which builds
    // a ClassLoaderView.
    registerButton(classLoaders, () -> createGcRootsView(heap, root, settings));

    SelectableItem webApps = new SelectableItem();
    webApps.setText("Web applications");
    webApps.setIcons(new ItemIcons(icons.web));
    // createWebAppView returns a plain message panel when the heap has no web applications.
    registerButton(webApps, () -> createWebAppView(heap, root, settings));

    SelectableItem domains = new SelectableItem();
    domains.setText("Domains and modules");
    domains.setIcons(new ItemIcons(icons.domainIcon));
    // Domains and modules uses createLoaderView, which builds a DomainModuleView.
    registerButton(domains, () -> createLoaderView(heap, root, settings));

    SelectableItem ages = new SelectableItem();
    ages.setText("Object ages");
    ages.setIcons(new ItemIcons(icons.memoryIcon));
    // Object ages uses createRetainedView, which builds an ObjectAgeView; the two Reachability
    // scopes and Generations items below likewise use createInstancesView and createSizeView.
    registerButton(ages, () -> createRetainedView(heap, root, settings));

    SelectableItem scopes = new SelectableItem();
    scopes.setText("Reachability scopes");
    scopes.setIcons(new ItemIcons(icons.memoryIcon));
    registerButton(scopes, () -> createInstancesView(heap, root, settings));

    SelectableItem generations = new SelectableItem();
    generations.setText("Generations");
    generations.setIcons(new ItemIcons(icons.advanceGenerationIcon));
    registerButton(generations, () -> createSizeView(heap, root, settings));
  }

  /**
   * Full allocation views need stack recording; otherwise addAllocationsFallback runs, and since
   * stack recording is already false there, it can only add Object counting or the no-information
   * title.
   */
  private void addAllocationSections(final @NotNull ObjectNode root) {
    if (root == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (myDb.getAllocationRecordingMode().isStackRecording()) {
      final HeapSnapshot heap = myDb.getMemoryPartOrFail();

      addAllocationsHeader();

      final ActionGroup group = MenuBuilder.openSelectionMenu(session);

      // One builder is shared by all five allocation panes; the call trees and count hot spots use
      // getCountAndSize, size hot spots use getSizeAndCount, and the callee tab and method list
      // use getAllStats.
      final AllocationStatsBuilder accumulator = new AllocationStatsBuilder(root, true);

      // One tab list is shared by every allocation pane: the call trees pass it through
      // Tab.filterVisible, while hot spots and the method list pass it unchanged.
      final List<Tab> pages = Arrays.asList(ClassOrPackageListView.createClassList(session, heap), ClassOrPackageListView.createPackageList(session, heap),
          new ObjectExplorerTab(session, heap), GenerationsView.create(session, heap), AgesTab.createIfSupported(session, heap), null, null,
          ClassLoadersView.create(session, heap), WebApplicationsView.create(session, heap),
          new CalleeListView(session, myDb, allocatedKind, accumulator.getAllStats(), root, "alloc-callee-list", "No callees to show", group, TopicEntry.NONE),
          new MergedCalleesView2(session, myDb, root, allocatedKind), new BackTracesView(session, myDb, root, allocatedKind), new QuickInfoTab(session));

      // Shared help topic for both hot spot panes.
      final TopicEntry topic = new TopicEntry(HelpTopics.OBJECTS_VIEW_ALLOC, "Hot spots: methods where most of objects were created");
      final Icons icons = session.getIcons();

      final SettingsRegistry settings = session.getSettingsRegistry();

      // call tree
      final String callTitle = "Call tree – All threads merged";
      SelectableItem callTree = new SelectableItem();
      callTree.setText(callTitle);
      callTree.setIcons(new ItemIcons(icons.callTreeIcon));

      // The fourth argument is true here and false in the by-thread item; apart from that, the two
      // call trees differ only in their id and report name.
      registerButton(callTree,
          () -> new TabbedDetailsPane(new CallTreePanel2(session, myDb, false, true, accumulator.getCountAndSize(), root, "alloc-call-tree-1", new ReportName(callTitle),
              group, CallTreePanel2.objectCreationTree, noMethodsRecordedMessage, false, allocatedKind),
              Tab.filterVisible(pages), settings).getComponent());

      SelectableItem callTreeByThread = new SelectableItem();
      callTreeByThread.setText("Call tree – By thread");
      callTreeByThread.setIcons(new ItemIcons(icons.callTreeByThreadIcon));

      registerButton(callTreeByThread,
          () -> new TabbedDetailsPane(new CallTreePanel2(session, myDb, false, false, accumulator.getCountAndSize(), root, "alloc-call-tree-2", new ReportName("Call tree – By thread"),
              group, CallTreePanel2.objectCreationTree, noMethodsRecordedMessage, false, allocatedKind),
              Tab.filterVisible(pages), settings).getComponent());

      // sorted by count
      SelectableItem sortedByCount = new SelectableItem();
      sortedByCount.setText("Hot spots by object count");
      sortedByCount.setIcons(new ItemIcons(icons.hotSpotsByCountIcon));

      registerButton(sortedByCount,
          () -> new TabbedDetailsPane(
              new TopMethodsPanel(session, myDb, allocatedKind, accumulator.getCountAndSize(), root, "alloc-hot-spots-by-count",
                  new ReportName("Allocation hot spots (by object count)"), group, topic, noMethodsRecordedMessage),
              pages, settings).getComponent());

      SelectableItem sortedBySize = new SelectableItem();
      sortedBySize.setText("Hot spots by object size");
      sortedBySize.setIcons(new ItemIcons(icons.hotSpotsBySizeIcon));

      registerButton(sortedBySize,
          () -> new TabbedDetailsPane(
              new TopMethodsPanel(session, myDb, allocatedKind, accumulator.getSizeAndCount(), root, "alloc-hot-spots-by-size",
                  new ReportName("Allocation hot spots (by object size)"), group, topic, noMethodsRecordedMessage),
              pages, settings).getComponent());

      SelectableItem methodList = new SelectableItem();
      methodList.setText("Method list");
      methodList.setIcons(new ItemIcons(icons.methodListIcon));

      registerButton(methodList,
          () -> new TabbedDetailsPane(new AllocationPanel(session, myDb, allocatedKind, accumulator.getAllStats(), root, "alloc-method-list",
              new ReportName("Method list (allocations)"), group, AllocationPanel.CREATED_TITLE, noMatchingMethodsMessage, false), pages,
              settings).getComponent());
    } else {
      addAllocationsFallback();
    }
  }

  /**
   * Shared by the full allocation sections and the fallback, so both start with the same separator
   * and Allocations label.
   */
  private void addAllocationsHeader() {
    final CollapsibleSection list = getSelector();
    list.addItem(new SeparatorPanel());

    MessagePanel label = new MessagePanel();
    label.setText(allocationsTitle);

    list.addItem(label);
  }

  /**
   * Picks at most one item by recording mode: stack recording gives a telemetry-based call tree,
   * counting gives object counting, and any other mode adds only an explanatory title.
   */
  private void addAllocationsFallback() {
    addAllocationsHeader();

    final AllocationMode mode = myDb.getAllocationRecordingMode();

    final Icons icons = session.getIcons();

    if (mode.isStackRecording()) {
      SelectableItem callTree = new SelectableItem();
      callTree.setText("Call tree – All threads merged");
      callTree.setIcons(new ItemIcons(icons.callTreeIcon));

      registerButton(callTree, () -> MemoryTab.createAllocationTelemetry(session, myDb));
    } else if (mode.isCounting()) {
      SelectableItem objectCounting = new SelectableItem();
      objectCounting.setText("Object counting");
      objectCounting.setIcons(new ItemIcons(icons.methodListIcon));

      registerButton(objectCounting, () -> MemoryTab.createObjectCounting(session, myDb));
    } else {
      addTitle("This snapshot does not contain\ninformation about objects\nallocations.");
    }
  }

  /**
   * Fills an export list independently of any panel instance, always over the whole reachable set;
   * items are added in the order class list, class loaders, method list, each gated by its own
   * export option.
   */
  public static void populateAllocationItems(final @NotNull SessionComponent session, final @NotNull HeapSnapshot heap, final @NotNull ExportItemList items) {
    if (session == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (heap == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (items == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }

    final ObjectNode root = heap.getReachableSetAll();
    final SnapshotDatabase db = heap.getDatabase();

    if (ExportOptions.isClassListExportEnabled()) {
      // Same anonymous override as the Class item, with packages not expanded.
      ClassesView view = new ClassesView(session, heap, root, false) {
        @Override
        protected boolean isSelectionExpanded() {
          return false;
        }
      };
      items.add(view.getTreeTable());
    }

    if (ExportOptions.isClassLoadersExportEnabled()) {
      ClassLoaderView view = new ClassLoaderView(session, heap, root);
      items.add(view.getTreeTable());
    }

    // The method list also needs stack recording, as on screen; it gets a fresh empty ActionGroup
    // because no popup menu is shown when exporting.
    if (ExportOptions.isMethodListAllocExportEnabled() && db.getAllocationRecordingMode().isStackRecording()) {
      final AllocationStatsBuilder accumulator = new AllocationStatsBuilder(root, true);

      AllocationPanel alloc = new AllocationPanel(session, db, allocatedKind, accumulator.getAllStats(), root, "alloc-method-list",
          new ReportName("Method list (allocations)"), new ActionGroup(), AllocationPanel.CREATED_TITLE, noMatchingMethodsMessage, false);
      items.add(alloc.getTreeTable());
    }
  }

  /**
   * Chooses the initial item from the set: null gives SELECT_TELEMETRY, one object gives
   * SELECT_REF_EXPLORER, and larger sets are scanned until two class keys differ.
   */
  private static @NotNull InitialSelection defaultSelection(final @Nullable ObjectNode root) {
    if (root == null) {
      return InitialSelection.SELECT_TELEMETRY;
    } else if (root.getCount() == 1) {
      return InitialSelection.SELECT_REF_EXPLORER;
    } else {
      ClassKey common = null;

      final HeapSnapshot heap = root.getMemPart();

      // For example, objects of classes A, A, B return SELECT_CLASSES when B is reached, while A,
      // A, A scan the whole set and fall through to SELECT_REF_EXPLORER; a set with no objects
      // also ends there.
      final BitMarkerIterator iterator = root.iterator();
      while (iterator.advance()) {
        final ClassKey key = heap.getClassInfoOf(iterator.getMyValue()).getClassKey();
        if (common == null) {
          common = key;
        } else if (!common.equals(key)) {
          return InitialSelection.SELECT_CLASSES;
        }
      }

      return InitialSelection.SELECT_REF_EXPLORER;
    }
  }

  /**
   * Rewrites the header from the recording mode and connection state; for a snapshot heapMonitor
   * is null, so running is false and the animation is stopped.
   */
  private void updateTelemetry() {
    AllocationMode allocation = myDb.getAllocationRecordingMode();
    boolean running = heapMonitor != null && heapMonitor.isConnected();
    // Animation needs both a connected controller and a recording mode other than NONE; a
    // connected session with NONE shows its description without animating.
    boolean progress = running && allocation != AllocationMode.NONE;

    telemetryPanel.setItems(allocation.describe(running));

    if (progress) {
      telemetryPanel.startAnimation();
    } else {
      telemetryPanel.stopAnimation();
    }
  }

  /**
   * Both callbacks ignore their arguments beyond the null check and only schedule a header
   * refresh.
   */
  private final class HeapListener implements HeapVisitor {
    @Override
    public void statusChanged( @NotNull final ProfilerController monitor, final long timestamp, final long key) {
      if (monitor == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      // Telemetry updates go through SwingUtils.invokeLater rather than touching telemetryPanel on
      // the thread that delivers the controller callback.
      SwingUtils.invokeLater(() -> updateTelemetry());
    }

    @Override
    public void disconnected(final @NotNull ProfilerController monitor) {
      if (monitor == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }

      // Same deferred refresh as statusChanged.
      SwingUtils.invokeLater(() -> updateTelemetry());
    }
  }

  /**
   * Builds the Object ages pane around ObjectAgeView; its tab list has no ages tab, since the main
   * view already shows ages.
   */
  private JComponent createRetainedView(HeapSnapshot heap, ObjectNode root, SettingsRegistry settings) {
    ObjectAgeView component = new ObjectAgeView(session, heap, root);

    return new TabbedDetailsPane(component, Arrays.asList(ClassOrPackageListView.createClassList(session, heap), ClassOrPackageListView.createPackageList(session, heap),
        new ObjectExplorerTab(session, heap), new MergedPathsTab(session, heap), null, ClassLoadersView.create(session, heap), WebApplicationsView.create(session, heap),
        AllocationsTab.create(session, heap), new QuickInfoTab(session)), settings).getComponent();
  }

  /**
   * Builds the Reachability scopes pane around ReachabilityScopePanel.
   */
  private JComponent createInstancesView(HeapSnapshot heap, ObjectNode root, SettingsRegistry settings) {
    ReachabilityScopePanel component = new ReachabilityScopePanel(session, heap, root);
    return new TabbedDetailsPane(component,
        Arrays.asList(ClassOrPackageListView.createClassList(session, heap), ClassOrPackageListView.createPackageList(session, heap), new ObjectExplorerTab(session, heap),
            new MergedPathsTab(session, heap), ClassLoadersView.create(session, heap), WebApplicationsView.create(session, heap), AllocationsTab.create(session, heap),
            AgesTab.createIfSupported(session, heap), new QuickInfoTab(session)),
        settings).getComponent();
  }

  /**
   * Builds the Generations pane around GenerationsPanel.
   */
  private JComponent createSizeView(HeapSnapshot heap, ObjectNode root, SettingsRegistry settings) {
    GenerationsPanel component = new GenerationsPanel(session, heap, root);
    return new TabbedDetailsPane(component,
        Arrays.asList(ClassOrPackageListView.createClassList(session, heap), ClassOrPackageListView.createPackageList(session, heap), new ObjectExplorerTab(session, heap),
            new MergedPathsTab(session, heap), null, ClassLoadersView.create(session, heap), WebApplicationsView.create(session, heap), AllocationsTab.create(session, heap),
            AgesTab.createIfSupported(session, heap), new QuickInfoTab(session)),
        settings).getComponent();
  }

  /**
   * Checked first so no views or tabs are built when there is nothing to show.
   */
  private JComponent createWebAppView(HeapSnapshot heap, ObjectNode root, SettingsRegistry settings) {
    if (!heap.hasWebApps()) {
      return SwingUtils.createMessagePanel("No web application found");
    }

    WebAppsView component = new WebAppsView(session, heap, root);
    return new TabbedDetailsPane(component,
        Arrays.asList(ClassOrPackageListView.createClassList(session, heap), ClassOrPackageListView.createPackageList(session, heap), new ObjectExplorerTab(session, heap),
            ClassLoadersView.create(session, heap), GenerationsView.create(session, heap), new ReachabilityTab(session, heap), AllocationsTab.create(session, heap),
            AgesTab.createIfSupported(session, heap), new QuickInfoTab(session)),
        settings).getComponent();
  }

  /**
   * Builds the Domains and modules pane; its custom class list collects the classes that share a
   * frame entry with the selected object.
   */
  private JComponent createLoaderView(HeapSnapshot heap, ObjectNode root, SettingsRegistry settings) {
    DomainModuleView component = new DomainModuleView(session, heap, root);
    return new TabbedDetailsPane(component,
        Arrays.asList(new ClassOrPackageListView(session, heap, false) {
          @Override
          public void populate(ObjectNode selection, HashSet<ClassTreeNode> classes, ClassesView cache) {
            // Adds nothing unless the root set is full.
            if (!root.isFull()) {
              return;
            }

            // Only the first selected object is used; its frame is stored in the cache, then every
            // class id is compared against it, one linear pass over all classes for each
            // selection.
            final int p = selection.first();
            final PathEntry node = heap.getFrame(p);
            cache.classObject = node;

            for (final int baseClassId : heap.getClassIds()) {
              final PathEntry other = heap.getFrame(baseClassId);
              if (node.equals(other)) {
                classes.add(heap.getClassInfo(baseClassId).getClassKey());
              }
            }
          }
        },
            new ObjectExplorerTab(session, heap), new MergedPathsTab(session, heap), GenerationsView.create(session, heap), AllocationsTab.create(session, heap),
            AgesTab.createIfSupported(session, heap), new QuickInfoTab(session)),
        settings).getComponent();
  }

  /**
   * Builds the Class loaders pane; its custom class list collects every class whose class loader
   * id equals that of the first selected object.
   */
  private JComponent createGcRootsView(HeapSnapshot heap, ObjectNode root, SettingsRegistry settings) {
    ClassLoaderView component = new ClassLoaderView(session, heap, root);
    return new TabbedDetailsPane(component, Arrays.asList(new ClassOrPackageListView(session, heap, false) {
      @Override
      public void populate(ObjectNode selection, HashSet<ClassTreeNode> classes, ClassesView cache) {
        if (!root.isFull()) {
          return;
        }

        final int g = selection.first();
        final int loaderId = heap.getClassLoaderId(g);
        // The cache gets the loader entry before the scan, so it is set even when no class
        // matches.
        cache.classInfo = heap.getClassLoader(loaderId);

        for (final int baseClassId : heap.getClassIds()) {
          final int baseLoaderId = heap.getClassLoaderId(baseClassId);
          if (loaderId == baseLoaderId) {
            classes.add(heap.getClassInfo(baseClassId).getClassKey());
          }
        }
      }
    }, new ObjectExplorerTab(session, heap), new PathsFromGcRootsTab(session, heap, "Paths from GC Roots", "Paths from GC " + "Roots to loader selected in the upper table"),
        new MergedPathsTab(session, heap), WebApplicationsView.create(session, heap), GenerationsView.create(session, heap), new ReachabilityTab(session, heap),
        AllocationsTab.create(session, heap), AgesTab.createIfSupported(session, heap), new ClassHierarchyView(session, heap, root) {

          // Rejects a missing HeapClass and class id 0, so the hierarchy tab is offered only when
          // that check passes.
          @Override
          public boolean isApplicable(@NotNull final DataContext ctx) {
            // accept non-system class loaders
            if (ctx == null) {
              throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            final HeapClass clazz = ctx.getValue(DataKeys.ThreadKey);
            return clazz != null && clazz.getClassId() != 0;
          }

          @Override
          public @NotNull String getEmptyMessage() {
            return "Select a non-system class loader in the upper table";
          }
        }, new QuickInfoTab(session)),
        settings).getComponent();
  }

  /**
   * retainedSize becomes the retained size of the new panel. That panel's summary requires a positive
   * value, and item.description serves as its headline, which must not be empty for a snapshot.
   */
  private void openInNewTab(PanelBuilder builder, final ObjectNode objectSet, long retainedSize, ActionEvent e) {
    // requireValue demands a tabbed pane in the builder's data context, so this only works when
    // the builder sits inside one.
    DataContext context = new DataContext(builder);
    final TabbedPane tabs = context.requireValue(DataKeys.TabbedKey);

    // Focus state is saved before the new tab is added, which can move the focus.
    FocusStateStack.saveStateOf(context);

    // The level is fixed at STRONG, so every new tab gets that level's title and headline.
    ReachabilityLevel item = ReachabilityLevel.STRONG;
    // Uses the five-argument constructor, so defaultSelection picks the new tab's initial item
    // from objectSet.
    tabs.addTab(item.title, new MemoryProfilingPanel(session, myDb, objectSet, retainedSize, item.description));
  }
}
