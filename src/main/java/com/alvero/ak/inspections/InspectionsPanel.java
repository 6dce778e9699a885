/*
 * Builds the inspections view: a tree of inspection groups with a problems column, a lower area
 * with Run All, Run Selected and Stop buttons, the selected inspection's options and description,
 * and a right-hand card pane holding the inspection itself. The constructor picks groups by
 * whether a heap snapshot and timing data are present, flattens them into one run order, and
 * registers each inspection's description, option panel and card under its key. A tree selection
 * listener maps the selection to one key and swaps the description, options and card to match. A
 * worker thread runs the chosen inspections one after another, checking the shared RunState
 * between them; Stop and removal from the component hierarchy both clear that state.
 */
package com.alvero.ak.inspections;

import com.alvero.statistics.UsageStatistics;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.RuleLine;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.LabelComponent;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.TabbedPane2;
import com.alvero.ui.TabbedPane2.TabPlacement;
import com.alvero.ui.TextStyles;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.AbstractTabPane;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.p.inspections.DeepestObjectsInspection;
import com.alvero.ak.p.inspections.NioDirectBuffersInspection;
import com.alvero.ak.p.inspections.DuplicateObjectsInspection;
import com.alvero.ak.p.inspections.DuplicateStringsInspection;
import com.alvero.ui.inspections.inspections.WholeDuplicatesInspection;
import com.alvero.ak.p.inspections.SameElementArrayInspection;
import com.alvero.ak.p.inspections.HashMapDistributionInspection;
import com.alvero.ak.p.inspections.HighlyReferencedInspection;
import com.alvero.ak.p.inspections.PrimitiveTypeInspection;
import com.alvero.ak.p.inspections.NotClosedResourcesInspection;
import com.alvero.ak.p.inspections.NullFieldsInspection;
import com.alvero.ak.p.inspections.SelfReferenceInspection;
import com.alvero.ak.p.inspections.SparseArraysInspection;
import com.alvero.ak.p.inspections.SparsePrimitiveArraysInspection;
import com.alvero.ak.p.inspections.SameNameClassInspection;
import com.alvero.ak.p.inspections.CollectionOverheadInspection;
import com.alvero.ak.p.inspections.DictionaryHashCodeInspection;
import com.alvero.ak.p.inspections.LeakedOsgiLoadersInspection;
import com.alvero.ak.p.inspections.LostSwtControlsInspection;
import com.alvero.ak.p.inspections.NonSerializableInspection;
import com.alvero.ak.p.inspections.NonSerializableSessionInspection;
import com.alvero.ak.p.inspections.NonZeroArrayInspection;
import com.alvero.ak.p.inspections.RetainedByInnerInspection;
import com.alvero.ak.p.inspections.SerializableSuperInspection;
import com.alvero.ak.p.inspections.ThreadLocalInspection;
import com.alvero.ak.p.inspections.ZeroLengthArrayInspection;
import com.alvero.ak.p.thread.AnonymousThreads;
import com.alvero.ak.p.thread.ThreadNotStarted;
import com.alvero.ak.p.thread.ThreadsWithNonUniqueNames;
import com.alvero.ak.p.b.io.NotClosedFiles;
import com.alvero.ak.p.b.io.FilesClosedInFinalizer;
import com.alvero.ak.p.b.io.UnusedFiles;
import com.alvero.ak.p.b.io.FailedFileOpens;
import com.alvero.ak.p.b.io.NotClosedDirectoryStreams;
import com.alvero.ak.p.socket.SocketNotUsed;
import com.alvero.ak.p.socket.SocketClosedInFinalizer;
import com.alvero.ak.p.socket.SocketNotClosed;
import com.alvero.ak.p.b.statement.ConnectionFinalizerInspection;
import com.alvero.ak.p.b.statement.QueryParametrizationInspection;
import com.alvero.ak.p.b.statement.NotClosedStatements;
import com.alvero.ak.p.b.statement.UnusedStatements;
import com.alvero.ak.p.b.statement.StatementFinalizerInspection;
import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.ExpandNodeAction.ExpandMode;
import com.alvero.component.SessionComponent;
import com.alvero.NamedWorkerThread;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.icons.IconFactory;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.RunState;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.Consumer;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each inspection is constructed with a reference to this panel, and the public methods below
 * (updateButtons, setRunning, isRunning, getRunState, repaintTree) expose the shared run state and
 * UI refreshes.
 */
public final class InspectionsPanel extends JPanel {

  /**
   * Key for the placeholder description and card shown when the selection is empty or covers
   * several inspections; it is registered next to the per-inspection keys, so the selection
   * listener finds an entry for every key it can produce.
   */
  private static final String NO_SELECTION_KEY = "no-selection";
  /**
   * Client-property marker put on a description scroll pane the first time it is shown, so its
   * viewport is reset to the top-left only once and later visits keep the user's scroll position.
   */
  private static final String ALREADY_SCROLLED_KEY = "already-scrolled";

  @NotNull private final SessionComponent context;
  @NotNull private final TreeTable<InspectionNode> tree;
  /**
   * Groups in tree order; the tree model also serves this array as its root children.
   */
  private final InspectionGroup[] groups;
  /**
   * Every inspection of every group, flattened in group order; this is the order Run All executes
   * them in.
   */
  private final Inspection[] inspections;
  private final ButtonPanel buttons;

  /**
   * Description component per inspection key plus NO_SELECTION_KEY; if two inspections share a
   * key, the later put overwrites the earlier entry.
   */
  @NotNull private final HashMap<String, JComponent> descriptions = new HashMap<>();
  /**
   * Holds entries only for inspections whose createOptionPanel returned non-null, so a lookup for
   * any other key yields null.
   */
  @NotNull private final HashMap<String, JComponent> optionPanels = new HashMap<>();

  /**
   * Shared stop flag: setRunning writes it inverted, isRunning reads it, and the worker loop in
   * ButtonPanel checks it after each inspection.
   */
  @NotNull public final RunState runState = new RunState();

  private static final int DEFAULT_BOTTOM_PAD = 7;

  public InspectionsPanel(
      @NotNull SessionComponent context,
      @NotNull SnapshotDatabase profile,
      @Nullable ObjectNode root,
      boolean collectTiming) {
    super(new BorderLayout());
    this.context = context;
    UsageStatistics.registerComponent(this);

    // Starts in the stopped state, so isRunning is false and updateButtons enables the run buttons
    // rather than Stop.
    setRunning(false);
    buttons = new ButtonPanel();

    final Icons icons = this.context.getIcons();
    final ArrayList<InspectionGroup> groupList = new ArrayList<>();
    final HeapSnapshot heap = profile.getMemoryPart();
    // Memory inspections need a heap snapshot; without one the three memory groups are left out,
    // and with neither heap nor timing data the tree has no groups at all.
    if (heap != null) {
      final IconFactory iconFactory = icons.memoryIcons;
      groupList.add(
          new InspectionGroup(
              "Duplicate objects as a whole",
              iconFactory,
              new DuplicateStringsInspection(context, heap, root, this),
              new DuplicateObjectsInspection(context, heap, root, this),
              new WholeDuplicatesInspection(context, heap, root, this),
              new ZeroLengthArrayInspection(context, heap, root, this)));
      groupList.add(
          new InspectionGroup(
              "Data duplication inside objects",
              iconFactory,
              new NullFieldsInspection(context, heap, root, this),
              new SparseArraysInspection(context, heap, root, this),
              new SparsePrimitiveArraysInspection(context, heap, root, this),
              new SameElementArrayInspection(context, heap, root, this),
              new NonZeroArrayInspection(context, heap, root, this)));
      groupList.add(
          new InspectionGroup(
              "Other memory oddities",
              iconFactory,
              new PrimitiveTypeInspection(context, heap, root, this),
              new HashMapDistributionInspection(context, heap, root, this),
              new DictionaryHashCodeInspection(context, heap, root, this),
              new CollectionOverheadInspection(context, heap, root, this),
              new NotClosedResourcesInspection(context, heap, root, this),
              new HighlyReferencedInspection(context, heap, root, this),
              new SelfReferenceInspection(context, heap, root, this),
              new SameNameClassInspection(context, heap, root, this),
              new RetainedByInnerInspection(context, heap, root, this),
              new DeepestObjectsInspection(context, heap, root, this),
              new NioDirectBuffersInspection(context, heap, root, this),
              new ThreadLocalInspection(context, heap, root, this),
              new LeakedOsgiLoadersInspection(context, heap, root, this),
              new LostSwtControlsInspection(context, heap, root, this),
              new NonSerializableInspection(context, heap, root, this),
              new NonSerializableSessionInspection(context, heap, root, this),
              new SerializableSuperInspection(context, heap, root, this)));
    }

    // The four I/O groups are built from the profile rather than the heap and appear only when
    // collectTiming is set.
    if (collectTiming) {
      final IconFactory iconFactory = icons.ioIcons;
      groupList.add(
          new InspectionGroup(
              "File Access",
              iconFactory,
              new NotClosedFiles(context, profile, this),
              new FilesClosedInFinalizer(context, profile, this),
              new UnusedFiles(context, profile, this),
              new FailedFileOpens(context, profile, this),
              new NotClosedDirectoryStreams(context, profile, this)));
      groupList.add(
          new InspectionGroup(
              "Sockets",
              iconFactory,
              new SocketNotUsed(context, profile, this),
              new SocketClosedInFinalizer(context, profile, this),
              new SocketNotClosed(context, profile, this)));
      groupList.add(
          new InspectionGroup(
              "Databases",
              iconFactory,
              new ConnectionFinalizerInspection(context, profile, this),
              new QueryParametrizationInspection(context, profile, this),
              new NotClosedStatements(context, profile, this),
              new UnusedStatements(context, profile, this),
              new StatementFinalizerInspection(context, profile, this)));
      groupList.add(
          new InspectionGroup(
              "Threads",
              iconFactory,
              new AnonymousThreads(context, profile, this),
              new ThreadNotStarted(context, profile, this),
              new ThreadsWithNonUniqueNames(context, profile, this)));
    }

    groups = groupList.toArray(new InspectionGroup[0]);
    // Flattening in group order makes Run All follow the same order the tree shows.
    inspections =
        Arrays.stream(groups)
            .flatMap(inspectionGroup -> Arrays.stream(inspectionGroup.inspections))
            .toArray(Inspection[]::new);

    // The model serves the groups as root children and each group's inspections as their children;
    // the table's settings are tied to the "inspections" entry of the session's settings registry.
    tree =
        new TreeTableBuilder<InspectionNode>()
            .withProvider(new InspectionTreeModel(groups))
            .withSettings(context.getSettingsRegistry(), "inspections")
            .build();

    // Scroll pane for tree
    final TreeScrollPane treeScrollPane = new TreeScrollPane(tree);
    // A 10x10 preferred and minimum size lets the split pane shrink the tree area freely instead
    // of being held open by the tree's natural size.
    treeScrollPane.setPreferredSize(new Dimension(10, 10));
    treeScrollPane.setMinimumSize(new Dimension(10, 10));

    // Left split pane: tree on top, buttons and details below
    final TabbedPane2 onTopSplitPane = new TabbedPane2(TabPlacement.TOP_AND_BOTTOM);
    onTopSplitPane.setRatio(0.6);

    // Top: tree
    onTopSplitPane.setFirstComponent(treeScrollPane);

    // Bottom: buttons, options and description
    final GridBagPanelBuilder onBottomPanel = new GridBagPanelBuilder();
    // Buttons are wrapped so they keep their preferred size at the top-left of the row instead of
    // stretching with the spanning cell.
    onBottomPanel.addHorizontalSpanning(wrap(buttons)).setInsetTop(5).setInsetBottom(7).setInsetLeft(5);
    // Receives every option panel in the same grid cell; the selection listener makes at most one
    // of them visible.
    final JPanel optionPanelHolder = new JPanel(new GridBagLayout());
    onBottomPanel.addHorizontalSpanning(optionPanelHolder);

    // Description
    final JPanel detailsPanel = new JPanel(new GridBagLayout());
    // The details panel's content is replaced on every selection change, so it starts empty here.
    onBottomPanel.addFillSpanning(detailsPanel).setInsetTop(10).setInsetBottom(7).setInsetRight(10);

    onTopSplitPane.setSecondComponent(onBottomPanel.createPanel());

    // Right pane
    final AbstractTabPane tabPane = new AbstractTabPane();

    // Main panel
    final TabbedPane2 mainPanel = new TabbedPane2(TabPlacement.LEFT_AND_RIGHT);
    mainPanel.setFirstComponent(onTopSplitPane);
    mainPanel.setSecondComponent(tabPane);
    // The left column (tree, buttons, details) gets 0.33 of the width and the card pane the rest.
    mainPanel.setRatio(0.33);

    // Filling panels
    for (Inspection inspection : inspections) {
      final String key = inspection.getKey();
      final JTextArea textArea = SwingUtils.createTextArea();
      // Display-only text: not focusable and not editable, so it cannot take keyboard focus away
      // from the tree.
      textArea.setFocusable(false);
      textArea.setEditable(false);
      // Word-boundary wrapping lets long descriptions flow to the width of the details area
      // instead of needing horizontal scrolling.
      textArea.setLineWrap(true);
      textArea.setWrapStyleWord(true);
      textArea.setText(inspection.getDescription());
      final LabeledScrollPane scrollPane = new LabeledScrollPane(textArea);
      scrollPane.labelEnabled = true;
      descriptions.put(key, scrollPane);

      // Creating optional options panel with its header label
      final JPanel optionsPanel = inspection.createOptionPanel();
      if (optionsPanel != null) {
        final GridBagPanelBuilder optPanel = new GridBagPanelBuilder();
        optPanel.addHorizontalSpanning(new LabelComponent("Options (applied on inspection run)"))
            .setInsetTop(5)
            .setInsetBottom(7);
        optPanel.addHorizontalSpanning(new RuleLine()).setInsetTop(5).setInsetBottom(7).setInsetRight(5);
        optPanel.addFillSpanning(optionsPanel).setInsetTop(10).setInsetBottom(7);
        final JPanel panel = optPanel.createPanel();

        optionPanels.put(key, panel);
        panel.setVisible(false); // All option panels are hidden by default

        // All option panels share cell (0,0) with weights 1,1 and both-way fill, so they stack in
        // one place and visibility alone decides which one occupies it.
        optionPanelHolder.add(
            panel,
            new GridConstraints(
                0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 0)));
      }

      tabPane.addCard(key, inspection);
    }
    // Two separate labels are created because a Swing component can have only one parent: one goes
    // into the details area, the other becomes the placeholder card.
    descriptions.put(NO_SELECTION_KEY, SwingUtils.createSectionLabel("Select inspection"));
    tabPane.addCard(NO_SELECTION_KEY, SwingUtils.createSectionLabel("Select inspection"));

    // Setting selection listener
    final TableSelectionListener selectionListener =
        new TableSelectionListener(tree) {
          // A selected inspection, or a group holding exactly one inspection, yields that
          // inspection's key; an empty selection or a group of several yields NO_SELECTION_KEY.
          // For example, selecting the four-inspection "Duplicate objects as a whole" group shows
          // the "Select inspection" placeholder and its card.
          protected void selectionChanged(@Nullable InspectionNode inspection) {
            // Showing corresponding description
            final Inspection[] selection = getSelectedInspections();
            final Inspection selectedInspection = selection.length == 1 ? selection[0] : null;
            final String key = selectedInspection != null ? selectedInspection.getKey() : NO_SELECTION_KEY;

            // The details area shows one description at a time, so the previous one is removed
            // before the new one is added.
            detailsPanel.removeAll();
            final JComponent description = descriptions.get(key);
            // Every inspection key and NO_SELECTION_KEY were registered in the constructor, so any
            // key built above has an entry here.
            if (description == null) {
              Assertions.fail();
            }
            detailsPanel.add(
                description,
                new GridConstraints(
                    0, 0, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 0)));

            // Find option panel and show it but hide other panels for other inspections
            final JComponent optPanel = optionPanels.get(key);
            // When the key has no option panel, optPanel is null and no holder child equals it, so
            // every option panel ends up hidden.
            final Component[] optPanels = optionPanelHolder.getComponents();
            for (Component holderPanel : optPanels) {
              holderPanel.setVisible(holderPanel == optPanel);
            }

            // Showing & updating tab
            tabPane.showCard(key);
            // Button states depend on the new selection; for example, Run Selected becomes
            // disabled when nothing is selected.
            buttons.updateButtons();

            // Scrolling description scroll pane to top left corner (once)
            for (int i = 0; i < detailsPanel.getComponentCount(); ++i) {
              Component component = detailsPanel.getComponent(i);
              if (component instanceof JScrollPane && component.isVisible()) {
                JScrollPane scrollPane = (JScrollPane) component;
                if (scrollPane.getClientProperty(ALREADY_SCROLLED_KEY) == null) {
                  scrollPane.putClientProperty(ALREADY_SCROLLED_KEY, ALREADY_SCROLLED_KEY);
                  scrollPane.getViewport().setViewPosition(new Point(0, 0));
                }
              }
            }

            // Repaints the whole panel after children were swapped and option visibility changed.
            InspectionsPanel.this.repaint();
          }

          // Untyped overload: casts the node to InspectionNode and forwards to the typed handler
          // above; null passes through and ends up as NO_SELECTION_KEY.
          @Override
          protected void selectionChanged(@Nullable Object node) {
            selectionChanged((InspectionNode) node);
          }
        };

    // Attaching popup menu
    PopupMenus.setActionGroup(tree, ExpandNodeAction.createMenu(ExpandMode.EXPAND_COLLAPSE_ALL));

    tree.setExpandIcon(Icons.expandIcon);
    tree.setCollapseIcon(Icons.collapseIcon);
    tree.setTreeLinesVisible(false);
    tree.setZebra(true);

    // Groups are expanded so their inspections are visible before an initial row is selected.
    tree.expandTwoLevels();

    // Setting initial view
    tree.selectRow(1);
    selectionListener.refresh();

    // Creating central panel
    add(mainPanel, BorderLayout.CENTER);

    // Adding binding with help Button
    ContextUtil.attachBinding(
        this, new TopicEntry(HelpTopics.INSPECTIONS, "Inspections: recognize typical problems"));
  }

  /**
   * Selects the inspection in the tree only if it is the very same instance held by one of the
   * groups; any other object leaves the selection unchanged.
   */
  protected void select(@NotNull Inspection inspection) {
    for (InspectionGroup group : groups) {
      for (Inspection current : group.inspections) {
        if (current == inspection) {
          tree.selectObject(inspection);
          return;
        }
      }
    }
  }

  @NotNull
  private Inspection[] getSelectedInspections() {
    final InspectionNode node = tree.getSelectedObject();
    if (node instanceof Inspection) {
      return new Inspection[] {(Inspection) node};
    } else if (node instanceof InspectionGroup) {
      final Inspection[] inspections = ((InspectionGroup) node).inspections;
      if (inspections != null) {
        return inspections;
      }
      throw new IllegalStateException("Method must not return null");
    } else {
      return new Inspection[0];
    }
  }

  @Override
  public void removeNotify() {
    // Removal from the hierarchy marks the run stopped, so the worker loop ends once the
    // inspection currently running has finished its thread.
    setRunning(false);
    super.removeNotify();
  }

  /**
   * Tree node for a named group with an icon; its inspections become its children in
   * InspectionTreeModel and are the set Run Selected uses when the group row is selected.
   */
  private static final class InspectionGroup implements InspectionNode {

    private final String myName;
    private final Inspection[] inspections;
    private final Icon icon;

    public InspectionGroup(
        @NotNull final String name,
        @NotNull final Icon icon,
        @NotNull final Inspection... inspections) {
      this.myName = name;
      this.icon = icon;
      this.inspections = ArrayUtils.copy(inspections);
    }
  }

  /**
   * Places the component at the north-west of a grid cell with no fill, so it keeps its preferred
   * size instead of stretching to the cell.
   */
  private static JComponent wrap(JComponent component) {
    JPanel wrapperPanel = new JPanel(new GridBagLayout());
    wrapperPanel.add(
        component, new GridConstraints(0, 0, 1, 1, 1, 1, Anchor.NORTHWEST, Fill.NONE));
    return wrapperPanel;
  }

  /**
   * Lays out Run All, Run Selected and Stop in grid columns 0, 1 and 2, with an empty label in
   * column 3 whose horizontal weight of 1 takes the leftover width and keeps the buttons on the
   * left.
   */
  private final class ButtonPanel extends JPanel {

    @NotNull public final JButton runAllButton = SwingUtils.createPushButton("Run All{A}");
    @NotNull public final JButton runSelectedButton;
    @NotNull public final JButton stopButton;

    public ButtonPanel() {
      super(new GridBagLayout());
      int column = 0;

      // adding run all button
      runAllButton.setIcon(
          context.getIconLoader().getIcon("/icons/start_all.png").withTheme(Theme.TOOLBAR));
      runAllButton.setFocusable(false);
      add(
          runAllButton,
          new GridConstraints(column++, 0, 1, 1, 0, 0, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 10)));

      // Shared by both run buttons: it resets every chosen inspection on the calling thread first,
      // then runs them strictly one after another on a single named worker thread.
      final Consumer<Inspection[]> runInspections =
          toRun -> {
            for (Inspection inspection : toRun) {
              inspection.reset();
            }

            new NamedWorkerThread("YJP-InspectionBunch") {
              @Override
              public void run() {
                for (int i = 0; i < toRun.length; ++i) {
                  // Each startRun returns a thread that is joined before the next inspection
                  // starts, so inspections never overlap; the argument is true only for the final
                  // one, e.g. false, false, true for three inspections.
                  final Thread runThread = toRun[i].startRun(i == toRun.length - 1);
                  try {
                    // An interrupt during join only ends the wait early; the loop then goes on to
                    // the stop check.
                    runThread.join();
                  } catch (InterruptedException ignore) {
                  }
                  // Checked only after an inspection's thread has ended, so Stop takes effect
                  // between inspections, not in the middle of one.
                  if (!InspectionsPanel.this.isRunning()) {
                    break;
                  }
                }
              }
            }.start();
          };

      // Uses the flattened array, so inspections run in tree order, group by group.
      runAllButton.addActionListener(e -> runInspections.accept(inspections));

      // adding run selected button
      final Icons icons = context.getIcons();
      runSelectedButton = SwingUtils.createPushButton("Run Selected{R}");
      runSelectedButton.setIcon(icons.runSelectedIcon);
      runSelectedButton.setFocusable(false);
      add(
          runSelectedButton,
          new GridConstraints(column++, 0, 1, 1, 0, 0, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 10)));
      // The selection is read at click time: one inspection, or every inspection of a selected
      // group.
      runSelectedButton.addActionListener(
          e -> runInspections.accept(getSelectedInspections()));

      // adding stop button
      stopButton = SwingUtils.createPushButton("Stop");
      stopButton.setIcon(icons.stopIcon);
      stopButton.setFocusable(false);
      add(
          stopButton,
          new GridConstraints(column++, 0, 1, 1, 0, 0, Anchor.CENTER, Fill.BOTH, new Insets(0, 0, 0, 10)));
      // Stop only clears the run flag; the worker loop notices it after the current inspection's
      // thread ends.
      stopButton.addActionListener(e -> setRunning(false));

      // adding glue
      add(new JLabel(), new GridConstraints(column, 0, 1, 1, 1, 0, Anchor.CENTER, Fill.BOTH));
    }

    /**
     * While running, only Stop is enabled; otherwise Run All is always enabled, Run Selected only
     * when the selection resolves to at least one inspection, and Stop is disabled.
     */
    public void updateButtons() {
      if (isRunning()) {
        runSelectedButton.setEnabled(false);
        runAllButton.setEnabled(false);
        stopButton.setEnabled(true);
      } else {
        runSelectedButton.setEnabled(getSelectedInspections().length > 0);
        runAllButton.setEnabled(true);
        stopButton.setEnabled(false);
      }
    }

    @Override
    public void removeNotify() {
      // Also clears the run flag when the button row alone is removed from the hierarchy.
      setRunning(false);
      super.removeNotify();
    }
  }

  /**
   * Lets code outside the button row refresh button states; it forwards to
   * ButtonPanel.updateButtons.
   */
  public void updateButtons() {
    buttons.updateButtons();
  }

  /**
   * The flag is stored inverted: running true means RunState is not stopped, and isRunning reads
   * it back the same way.
   */
  public void setRunning(boolean running) {
    runState.setStopped(!running);
  }

  public boolean isRunning() {
    return !runState.isStopped();
  }

  @NotNull
  public final RunState getRunState() {
    final RunState state = runState;
    if (state == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return state;
  }

  public void repaintTree() {
    tree.repaint();
  }

  /**
   * Two-level model: the root's children are the groups, and each group's children are its
   * inspections.
   */
  private static final class InspectionTreeModel extends AbstractTreeModel {

    private final InspectionGroup[] groups;

    public InspectionTreeModel(final InspectionGroup[] groups) {
      super(InspectionNode.ROOT);
      this.groups = groups;

      // Both columns use a comparator that treats every pair of rows as equal, so neither column
      // imposes an order of its own.
      addColumn(new ColumnDefinition<>("Inspection", (n1, n2) -> 0, new NameRenderer()));
      addColumn(
          new ColumnDefinition<>(
              "Problems",
              (n1, n2) -> 0,
              new ProblemsRenderer(),
              "Number of potential problems found"));
    }

    @NotNull
    protected InspectionNode[] getRootChildren() {
      final InspectionGroup[] groups1 = groups;
      if (groups1 == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return groups1;
    }

    @NotNull
    protected InspectionNode[] getChildrenOf(@NotNull final InspectionNode node) {
      // A group answers with its own inspections array; every other node answers with
      // InspectionNode.ROOT.
      if (node instanceof InspectionGroup) {
        final Inspection[] inspections = ((InspectionGroup) node).inspections;
        if (inspections != null) {
          return inspections;
        }
      } else {
        final InspectionNode[] rootChildren = InspectionNode.ROOT;
        if (rootChildren != null) {
          return rootChildren;
        }
      }
      throw new IllegalStateException("Method must not return null");
    }

    @Override
    @NotNull
    protected Object[] childrenOf(@NotNull final Object obj) {
      // Untyped override that casts to InspectionNode and forwards to getChildrenOf; an argument
      // of any other type fails the cast.
      final InspectionNode[] children = getChildrenOf((InspectionNode) obj);
      if (children == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return children;
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      // Top-level elements are the groups array held by this model.
      final InspectionNode[] rootNodes = getRootChildren();
      if (rootNodes == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return rootNodes;
    }

    private static final class ProblemsRenderer extends CellRendererBase<InspectionNode> {

      /**
       * Problems column: inspections show text chosen by their state; COMPLETED with zero problems
       * shows "0" in secondary style, while any other count goes through ValueFormatter. Group
       * rows render an empty cell, and any other node type reaches MathUtil.unreachable.
       */
      @Override
      protected final void render(@NotNull final CellContext<? extends InspectionNode> context) {
        final InspectionNode obj = context.value;
        if (obj instanceof Inspection) {
          final Inspection inspection = (Inspection) obj;
          switch (inspection.state) {
            case NOT_CALCULATED:
              appendText("Not run yet");
              break;
            case IN_PROGRESS:
              appendText("Analyzing...");
              break;
            case COMPLETED:
              if (inspection.problemCount == 0) {
                append("0", TextStyles.SECONDARY);
              } else {
                appendText(ValueFormatter.format(inspection.problemCount));
              }
              break;
            case STOPPED:
              append("Stopped", TextStyles.WARNING);
              break;
          }
        } else if (!(obj instanceof InspectionGroup)) {
          // Group rows have no count of their own.
          MathUtil.unreachable();
        }
      }
    }

    private static final class NameRenderer extends CellRendererBase<InspectionNode> {

      /**
       * Name column: a group shows its icon, a small gap and its name; an inspection shows
       * getLabel; any other node type throws UnexpectedTypeException.
       */
      @Override
      protected final void render(@NotNull CellContext<? extends InspectionNode> context) {
        final InspectionNode key = context.value;
        if (key instanceof InspectionGroup) {
          final InspectionGroup group = (InspectionGroup) key;
          appendIcon(group.icon);
          appendGap(Spacing.GAP_SMALL);
          appendText(group.myName);
        } else if (key instanceof Inspection) {
          appendText(((Inspection) key).getLabel());
        } else {
          throw new UnexpectedTypeException(key);
        }
      }
    }
  }
}
