/*
 * Builds a Swing panel that shows a snapshot's monitor contention as a three-level tree table
 * above a back-traces view. Two combo boxes pick the first and second grouping, and the shared
 * listener derives the third from what is left. It then pushes that order into the renderer and
 * the tree model and reloads. Selecting a node marks its entries' frames in a database cursor and
 * loads their time and count into two metrics for the back-traces panel. The blocked-only check
 * box and reloadMonitors both replace the model's entries, and reloadData suppresses selection
 * updates while the table is cleared, then refreshes once.
 */
package com.alvero.monitor2;

import com.alvero.actions.MenuBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.ide.PluginInstallSteps;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.Metric;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.ObjectKey;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.heap.stats.ClassKey;
import com.alvero.ui.Anchor;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ColorPair;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.ComboBox;
import com.alvero.ui.Fill;
import com.alvero.ui.FilterManager;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.ThreadLabels;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.SampleKind;
import com.alvero.ui.SelectedItemListener;
import com.alvero.ui.Spacing;
import com.alvero.ui.TabbedPane2;
import com.alvero.ui.TextStyles;
import com.alvero.ui.ValueRenderer;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.calltree.CallTreeRenderer;
import com.alvero.calltree.StringValue;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ui.render.icons.TitledIcon;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.Assertions;
import com.alvero.util.CollectionUtils;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class MonitorPanel extends JPanel implements ComponentSource<TreeNode> {
  /**
   * Gives the initial level order. computeGroups also scans this array in order to pick the
   * leftover third grouping.
   */
  @NotNull
  private static final Grouping[] groupModes = {Grouping.WAITER, Grouping.OWNER, Grouping.CLASS};
  /**
   * Colour pairs passed to the theme's thread icon for blocker and waiting rows. The renderer adds
   * a third pair for blocked rows.
   */
  @NotNull
  private static final ColorPair blockerColors = new ColorPair(new Color(0x06AD00), new Color(0x07EE01));
  @NotNull
  private static final ColorPair waiterColors = new ColorPair(new Color(0xE5A000), new Color(0xFFAC09));

  @NotNull
  private final TreeTable<TreeNode> table;
  @NotNull
  private final TreeModel2 treeModel;
  @NotNull
  private final BackTracesPanel detailPanel;
  @NotNull
  private final ComboBox<Grouping> groupBy;
  @NotNull
  private final ComboBox<Grouping> thenGroupBy;
  @NotNull
  private final FilterManager.FilterListener refreshListener;
  @NotNull
  private final SnapshotDatabase myDb;
  @NotNull
  private final MonitorRenderer nodeRenderer;
  @NotNull
  private final Icons theme;
  @NotNull
  private final Icon blockerIcon;
  @NotNull
  private final Icon waiterIcon;
  /**
   * The current level order, read by BlockedFilter and kept in step with the renderer's copy by
   * GroupChangeListener.
   */
  @NotNull
  private Grouping[] currentGroups;
  /**
   * When selected, getVisibleMonitors drops entries whose isSameEndpoint is true.
   */
  @NotNull
  private final JCheckBox blockedOnlyCheckBox;
  /**
   * Both metrics are refilled on every selection change and handed to the detail panel together.
   */
  @NotNull
  private final TimeMetric timeMetric;
  @NotNull
  private final CountMetric countMetric;
  @NotNull
  private final TableSelectionListener<TreeNode> selectionTracker;
  // while positive, selection updates are skipped
  private int suspendCount;

  /**
   * The first call checks that construction runs off the event thread. The icon fields are
   * assigned before the renderer is built, because its constructor calls createIcon and the
   * renderer also reads waiterIcon and blockerIcon.
   */
  public MonitorPanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase db, @NotNull String tableName) {
    super(new GridBagLayout());
    EventThreadGuard.checkOffEventThread();
    theme = session.getIcons();
    blockerIcon = createIcon(blockerColors, "Blocker thread");
    waiterIcon = createIcon(waiterColors, "Waiting thread");
    blockedOnlyCheckBox = SwingUtils.createCheckBox("Show blocked threads only{b}");
    myDb = db;
    // A single collector backs both metrics and the root totals, so the root row and the metrics'
    // default values come from the same source.
    MonitorCollector collector = db.getClassInfos();
    timeMetric = new TimeMetric(collector);
    countMetric = new CountMetric(collector);
    currentGroups = groupModes;
    nodeRenderer = new MonitorRenderer(currentGroups, db);
    // The root row shows the whole profiling duration and total count, not a sum over the visible
    // entries, so the blocked-only filter does not change it.
    treeModel = new TreeModel2(timeMetric, countMetric, nodeRenderer, getVisibleMonitors(), currentGroups) {
      @Override
      protected long[] rootTotals() {
        return new long[]{collector.getProfilingDuration(), collector.getTotalCount()};
      }
    };
    table = new TreeTableBuilder<TreeNode>().withProvider(treeModel).withName(tableName)
        .withSortModeName("Monitor usage statistics").withAutoExpand()
        .withSettings(session.getSettingsRegistry(), "monitors").build();
    // A tree-level filter, separate from the check box, which filters the entry list instead.
    treeModel.setFilters(new TreeModel2.Filter[]{new BlockedFilter()});
    // One listener serves both combo boxes and tells them apart by event source.
    MonitorPanel.GroupChangeListener listener = new GroupChangeListener();
    GroupRenderer renderer = new GroupRenderer();
    groupBy = SwingUtils.createComboBox(groupModes);
    groupBy.setRenderer(renderer);
    groupBy.addItemListener(listener);
    groupBy.setSelectedItem(Grouping.WAITER);
    add(SwingUtils.createLabel("Group by{G}", groupBy),
        new GridConstraints(0, 1, 1, 1, 0.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(0, 10, 5, 10)));
    add(groupBy, new GridConstraints(1, 1, 1, 1, 0.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(0, 0, 5, 10)));
    // These choices are replaced by updateSecondGroupChoices at the end of the constructor, which
    // rebuilds them from groupBy's items.
    thenGroupBy = SwingUtils.createComboBox(new Grouping[]{Grouping.OWNER, Grouping.CLASS});
    thenGroupBy.setRenderer(renderer);
    thenGroupBy.addItemListener(listener);
    add(SwingUtils.createLabel("then group by{e}", thenGroupBy),
        new GridConstraints(2, 1, 1, 1, 0.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(0, 0, 5, 10)));
    add(thenGroupBy, new GridConstraints(3, 1, 1, 1, 0.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(0, 0, 5, 20)));
    // Toggling recomputes the visible entries and reloads; the grouping order stays unchanged.
    blockedOnlyCheckBox.addActionListener(e -> {
      treeModel.setEntries(getVisibleMonitors());
      reloadData();
    });
    add(blockedOnlyCheckBox,
        new GridConstraints(4, 1, 1, 1, 0.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(0, 0, 5, 0)));
    // The tree table goes in the first tab area and the back traces in the second, with the split
    // set by the 0.4 ratio.
    TabbedPane2 tabs = new TabbedPane2(TabbedPane2.TabPlacement.TOP_AND_BOTTOM);
    tabs.setRatio(0.4D);
    add(tabs, new GridConstraints(0, 2, 6, 1, 1.0D, 1.0D, Anchor.CENTER, Fill.BOTH));
    tabs.setFirstComponent(new TreeScrollPane(table));
    detailPanel = new BackTracesPanel(session, db, SampleKind.OTHER);
    tabs.setSecondComponent(detailPanel);
    // Kept in a field so removeNotify removes the same listener instance that addNotify added.
    refreshListener = this::updateSelection;
    // Keys nodes by toKeyString, and funnels every selection change into updateSelection.
    selectionTracker = new TableSelectionListener(table) {
      @NotNull
      protected Object keyOf(@NotNull TreeNode node) {
        return node.toKeyString();
      }

      protected void onNodeSelected(@Nullable TreeNode node) {
        MonitorPanel.this.updateSelection();
      }

      @Override
      protected void selectionChanged(@Nullable Object node) {
        onNodeSelected((TreeNode) node);
      }

      @Override
      @NotNull
      protected Object getKey(@NotNull Object node) {
        return keyOf((TreeNode) node);
      }
    };
    ActionGroup group = new ActionGroup();
    group.addSeparator("File");
    group.add(MenuBuilder.fileMenuItems(session));
    group.addSeparator("Tools");
    group.add(new PluginInstallSteps(session));
    // Text for the table's text data key comes from getSelectedText, so only class rows yield
    // text.
    ContextUtil.putValue(table, DataKeys.TextKey, this::getSelectedText);
    PopupMenus.setActionGroup(table, group);
    // Runs last so the second box lists every grouping except the one selected in groupBy.
    updateSecondGroupChoices();
  }

  /**
   * With the box off, this returns the collector's own list. With it on, it returns a new list.
   * For example, entries A (same endpoint) and B yield [B].
   */
  @NotNull
  private ArrayList<MonitorEntry> getVisibleMonitors() {
    boolean blockedOnly = blockedOnlyCheckBox.isSelected();
    ArrayList<MonitorEntry> result = myDb.getClassInfos().getMonitors();
    if (!blockedOnly) {
      return result;
    }
    ArrayList<MonitorEntry> selected = new ArrayList<>();
    for (MonitorEntry m : result) {
      if (!m.isSameEndpoint()) {
        selected.add(m);
      }
    }
    return selected;
  }

  @Override
  @NotNull
  public JComponent getComponent() {
    return this;
  }

  @Override
  @NotNull
  public TreeTable<TreeNode> getTreeTable() {
    return table;
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Source events re-run updateSelection only while the panel is displayable. Registration is
    // paired with removal in removeNotify.
    myDb.getSource().addListener(refreshListener);
  }

  @Override
  public void removeNotify() {
    // Unregistering before super.removeNotify stops source events from reaching a panel that is
    // being taken down.
    myDb.getSource().removeListener(refreshListener);
    super.removeNotify();
  }

  private void refreshTable() {
    table.clearModel();
  }

  /**
   * Raising suspendCount around clearModel keeps the selection events fired by the clear from
   * reaching updateSelection. The decrement sits in finally so a failure cannot leave updates
   * suspended forever. A single call afterwards then refreshes the details for whatever ends up
   * selected.
   */
  private void reloadData() {
    ++suspendCount;

    try {
      refreshTable();
    } finally {
      --suspendCount;
    }

    updateSelection();
  }

  /**
   * Does nothing while suspendCount is positive. With no selection it shows the hint. Otherwise it
   * copies the node's entries, marks each entry's frame index in the cursor from getCursor, and
   * passes the cursor plus both metrics to the detail panel.
   */
  private void updateSelection() {
    if (suspendCount <= 0) {
      // Resets the tracker before the selection is read.
      selectionTracker.reset();
      TreeNode node = table.getSelectedObject();
      if (node == null) {
        detailPanel.showHint();
      } else {
        ArrayList<MonitorEntry> entries = new ArrayList<>();
        CollectionUtils.addAll(entries, node.entries);
        ObjectKey methods = myDb.getCursor();
        for (MonitorEntry entry : entries) {
          methods.mark(entry.frame.getIndex());
        }

        // Both metrics are refilled from the same entries before showBackTraces, so they carry
        // this selection's values when the panel receives them.
        timeMetric.loadValues(entries);
        countMetric.loadValues(entries);
        detailPanel.showBackTraces(methods, new Metric[]{timeMetric, countMetric});
      }
    }
  }

  /**
   * Collects on the calling thread, then queues the tree update through SwingUtils.invokeLater.
   */
  public void reloadMonitors() {
    myDb.getClassInfos().collect();
    SwingUtils.invokeLater(() -> {
      // The visible entries are read inside the queued task, so they follow the check box state at
      // the time the task runs.
      treeModel.setEntries(getVisibleMonitors());
      reloadData();
    });
  }

  /**
   * Refills thenGroupBy with every groupBy item except the selected one, in groupBy's order. For
   * example, with OWNER selected it holds WAITER, then CLASS. Removing and adding elements can
   * fire item events on thenGroupBy. Inside GroupChangeListener those events are skipped by its
   * reentry counter, and the outer call recomputes the levels afterwards.
   */
  private void updateSecondGroupChoices() {
    ComboBoxModel<Grouping> model = groupBy.getModel();
    Object selectedKey = model.getSelectedItem();
    // The cast requires thenGroupBy to use a DefaultComboBoxModel, the only model type here that
    // supports removeAllElements and addElement.
    DefaultComboBoxModel<Grouping> secondModel = (DefaultComboBoxModel) thenGroupBy.getModel();
    secondModel.removeAllElements();

    for (int i = 0; i < model.getSize(); ++i) {
      Grouping key = model.getElementAt(i);
      if (key != selectedKey) {
        secondModel.addElement(key);
      }
    }

  }

  private Icon createIcon(@NotNull ColorPair colors, @NotNull String title) {
    return new TitledIcon(theme.threadIcon.createIcon(colors), title);
  }

  /**
   * Reacts to a selection in either combo box by rebuilding the three-level order and reloading
   * the table.
   */
  private final class GroupChangeListener extends SelectedItemListener {
    // guards against recursion while the second combo box is refilled
    private int reentryCount;

    @Override
    protected void onSelected(@NotNull ItemEvent e) {
      // Nested events raised while the second box is refilled return at once, so the levels are
      // computed only from the final state of both boxes.
      if (reentryCount <= 0) {
        ++reentryCount;

        try {
          // Only a change in the first box refills the second. A change in the second box just
          // recomputes the order.
          if (e.getSource() == groupBy) {
            updateSecondGroupChoices();
          }

          currentGroups = this.computeGroups();
          // Renderer and model receive the same array, so each row's phrase matches the level it
          // sits on.
          nodeRenderer.setGroups(currentGroups);
          treeModel.setLevels(currentGroups);
          reloadData();
        } finally {
          --reentryCount;
        }

      }
    }

    /**
     * Takes the two selected groupings and appends the first remaining one from groupModes. For
     * example, OWNER then WAITER gives [OWNER, WAITER, CLASS]. Equal selections, or no leftover
     * grouping, reach Assertions.fail.
     */
    @NotNull
    private Grouping[] computeGroups() {
      Grouping key = (Grouping) groupBy.getSelectedItem();
      Grouping secondKey = (Grouping) thenGroupBy.getSelectedItem();
      if (key == secondKey) {
        Assertions.fail();
      }

      Grouping thirdKey = null;
      for (Grouping candidate : MonitorPanel.groupModes) {
        if (candidate != key && candidate != secondKey) {
          thirdKey = candidate;
          break;
        }
      }

      if (thirdKey == null) {
        Assertions.fail();
      }

      return new Grouping[]{key, secondKey, thirdKey};
    }
  }

  /**
   * When OWNER is the top level, it rejects any node keyed by an endpoint in the WAITING role.
   * Every other node passes, and so does every node under the other top-level groupings.
   */
  private final class BlockedFilter implements TreeModel2.Filter {
    @Override
    public boolean accept(TreeNode node) {
      if (currentGroups[0] == Grouping.OWNER) {
        Object key = node.key;
        if (key instanceof MonitorEntry.MonitorEndpoint) {
          MonitorEntry.MonitorEndpoint endpoint = (MonitorEntry.MonitorEndpoint) key;
          return endpoint.role != MonitorEntry.MonitorEndpoint.Role.WAITING;
        }
      }

      return true;
    }
  }

  /**
   * Draws each row from its key. An endpoint gets a phrase chosen by role, depth and the groupings
   * above it, followed by an icon and the thread. A call frame gets its method, a class key gets a
   * phrase and the class name, and a string value gets its text.
   */
  private final class MonitorRenderer extends CellRendererBase<TreeNode> {
    @NotNull
    private final ColorPair blockedColors;
    @NotNull
    private final Icon blockedIcon;
    @NotNull
    private final Icon waiterDaemonIcon;
    @NotNull
    private final Icon blockerDaemonIcon;
    @NotNull
    private final Icon blockedDaemonIcon;
    @NotNull
    private Grouping[] groups;
    @NotNull
    private final SnapshotDatabase myDb;

    public MonitorRenderer(@NotNull Grouping[] groups, @NotNull SnapshotDatabase db) {
      super();
      // The blocked colour pair is used only here, for the blocked icon and its daemon variant.
      blockedColors = new ColorPair(new Color(0xFE0E0E), new Color(0xFF3C3C));
      blockedIcon = MonitorPanel.this.createIcon(blockedColors, "Blocked thread");
      waiterDaemonIcon = MonitorPanel.this.createIcon(waiterColors, "Waiting daemon thread");
      blockerDaemonIcon = MonitorPanel.this.createIcon(blockerColors, "Blocker daemon thread");
      blockedDaemonIcon = MonitorPanel.this.createIcon(blockedColors, "Blocked daemon thread");
      this.groups = groups;
      myDb = db;
    }

    public void setGroups(@NotNull Grouping[] groups) {
      this.groups = groups;
    }

    @Override
    protected void render(@NotNull CellContext<? extends TreeNode> context) {
      TreeNode node = context.value;
      Object key = node.key;
      // Shifted by one so the first grouping level counts as depth 0.
      int depth = node.depth - 1;
      if (key instanceof MonitorEntry.MonitorEndpoint) {
        MonitorEntry.MonitorEndpoint endpoint = (MonitorEntry.MonitorEndpoint) key;
        // The monitor's sampled flag selects the daemon variant of each icon.
        boolean daemon = endpoint.monitor.sampled;
        Icon icon;
        // Each role accepts only certain depth and grouping pairs. For example, a BLOCKER at depth
        // 1 under WAITER reads "was blocked by thread", and at depth 2 under CLASS it reads "held
        // by thread". Any other pair reaches Assertions.fail, and an unknown role throws.
        switch (endpoint.role) {
          case WAITING:
            if (depth == 0) {
              append("Waiting thread", TextStyles.SECONDARY);
            } else if (depth == 1 && groups[0] == Grouping.CLASS) {
              append("was waited by thread", TextStyles.SECONDARY);
            } else {
              Assertions.fail();
            }

            icon = daemon ? waiterDaemonIcon : waiterIcon;
            break;
          case BLOCKER:
            if (depth == 0) {
              append("Blocker thread", TextStyles.SECONDARY);
            } else if (depth == 1 && groups[0] == Grouping.WAITER) {
              append("was blocked by thread", TextStyles.SECONDARY);
            } else if (depth == 1 && groups[0] == Grouping.CLASS) {
              append("was held by thread", TextStyles.SECONDARY);
            } else if (depth == 2 && groups[1] == Grouping.CLASS) {
              append("held by thread", TextStyles.SECONDARY);
            } else if (depth == 2 && groups[1] == Grouping.WAITER) {
              append("that was blocked by thread", TextStyles.SECONDARY);
            } else {
              Assertions.fail();
            }

            icon = daemon ? blockerDaemonIcon : blockerIcon;
            break;
          case BLOCKED:
            if (depth == 0) {
              append("Blocked thread", TextStyles.SECONDARY);
            } else if (depth == 1 && groups[0] == Grouping.OWNER) {
              append("has blocked thread", TextStyles.SECONDARY);
            } else if (depth == 1 && groups[0] == Grouping.CLASS) {
              append("was waited by thread", TextStyles.SECONDARY);
            } else if (depth == 2 && (groups[1] == Grouping.CLASS || groups[1] == Grouping.OWNER)) {
              append("causing blocking of thread", TextStyles.SECONDARY);
            } else {
              Assertions.fail();
            }

            icon = daemon ? blockedDaemonIcon : blockedIcon;
            break;
          default:
            throw new IllegalStateException();
        }

        appendGap(Spacing.GAP_SMALL);
        ThreadLabels.appendThread(endpoint.monitor, this, icon);
      } else if (key instanceof CallFrame) {
        CallFrame methodInfo = (CallFrame) key;
        // The root frame stands for all threads and has no method to look up.
        if (methodInfo.isRoot()) {
          appendText("All Threads");
        } else {
          MethodInfo info = myDb.getMethodChecked(methodInfo.getIndex());
          // The method's icon depends on whether the source's include filter matches it.
          boolean sampled = myDb.getSource().matchesIncluded(info);
          appendIcon(theme.threadIcon(sampled));
          appendGap(Spacing.GAP_SMALL);
          CallTreeRenderer.appendQualifiedName(this, info, false);
        }
      } else if (key instanceof ClassKey) {
        ClassKey classKey = (ClassKey) key;
        // The phrase depends on depth and the grouping above. At depth 2 both WAITER and OWNER
        // parents read "on monitor of class", and other pairs reach Assertions.fail.
        if (depth == 0) {
          append("Monitor of class", TextStyles.SECONDARY);
        } else if (depth == 1 && groups[0] == Grouping.WAITER) {
          append("on monitor of class", TextStyles.SECONDARY);
        } else if (depth == 1 && groups[0] == Grouping.OWNER) {
          append("held monitor", TextStyles.SECONDARY);
        } else if (depth == 2 && groups[1] == Grouping.WAITER) {
          append("on monitor of class", TextStyles.SECONDARY);
        } else if (depth == 2 && groups[1] == Grouping.OWNER) {
          append("on monitor of class", TextStyles.SECONDARY);
        } else {
          Assertions.fail();
        }

        appendGap(Spacing.GAP_SMALL);
        appendIcon(theme.classIcon);
        appendGap(Spacing.GAP_SMALL);
        appendText(classKey.getClassFile().getFullName());
      } else if (key instanceof StringValue) {
        appendText(((StringValue) key).getValue());
      }

    }
  }

  /**
   * Shows each grouping in the combo boxes with the icon used for that kind of row plus its
   * description. An unexpected value raises UnexpectedTypeException.
   */
  private final class GroupRenderer extends ValueRenderer {
    protected void renderGroup(@NotNull Grouping grouping) {
      Icon icon;
      switch (grouping) {
        case CLASS:
          icon = theme.classIcon;
          break;
        case OWNER:
          icon = blockerIcon;
          break;
        case WAITER:
          icon = waiterIcon;
          break;
        default:
          throw new UnexpectedTypeException(grouping);
      }

      this.appendIcon(icon);
      this.appendGap(Spacing.GAP_SMALL);
      this.appendText(grouping.getDescription());
    }

    @Override
    protected void renderValue(@NotNull Object value) {
      renderGroup((Grouping) value);
    }
  }

  /**
   * Returns the class's full name when a class row is selected, and null for no selection or any
   * other row.
   */
  @Nullable
  private String getSelectedText() {
    TreeNode node = getTreeTable().getSelectedObject();
    if (node == null) return null;
    if (node.key instanceof ClassKey) {
      ClassKey classKey = (ClassKey) node.key;
      return classKey.getClassFile().getFullName();
    }
    return null;
  }
}
