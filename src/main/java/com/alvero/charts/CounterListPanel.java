/*
 * Lists counter groups and their chart sections as a checkbox tree that controls which charts are
 * visible. A refreshing view creates the counter set the first time it sees an event count other
 * than -1, then rebuilds the tree on every refresh. On each rebuild it expands groups that have
 * just gained events and reapplies visibility to the chart sections. Clicking a chart selects its
 * row, and selecting a row scrolls to its chart, so the two stay in step. Until counterSet exists,
 * the chart lists are empty and the actions do nothing. A separate options panel holds the
 * hide-empty box, the show/hide-all buttons and the size buttons.
 */
package com.alvero.charts;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeCellBase;
import com.alvero.ak.table.EmptyCell;
import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.ak.table.TreeModel2;
import com.alvero.ak.telemetry.RefreshingView;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.CrossIcon;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TabContainer;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Holder;
import com.alvero.util.Assertions;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.component.SessionComponent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class CounterListPanel extends JPanel {
  /**
   * Holds explicit show/hide choices that are read both by the tree checkboxes and by the chart
   * sections.
   */
  @NotNull private final VisibilityMap visibility = new VisibilityMap();
  @NotNull private final TreeTable<ChartGroup> counterTree =
    new TreeTableBuilder<ChartGroup>().withProvider(new CounterTableModel()).withName("No counters registered").build();
  /**
   * Stays null until the first refresh whose event count is not -1, and most readers check it
   * first.
   */
  @Nullable CounterSet counterSet;
  /**
   * Not registered on any component in this class; it reacts to a mouse release on any component
   * nested inside a ChartSection.
   */
  @NotNull final MouseListener mouseListener;
  @NotNull private final PerformanceChartsPanel controls;
  /**
   * Filled here but never added to this panel.
   */
  @NotNull final JPanel optionsPanel;
  @NotNull private final JCheckBox hideEmptyBox;

  public CounterListPanel(@NotNull final SessionComponent session, @NotNull final SnapshotDatabase profileDb, @NotNull final TimelineController<ThreadSnapshot> timelineController,
                          @NotNull PerformanceChartsPanel controls) {
    super(new GridBagLayout());
    counterTree.getTreeTableHeader().setVisible(false);

    counterTree.setExpandIcon(Icons.expandIcon);
    counterTree.setCollapseIcon(Icons.collapseIcon);

    counterTree.setTreeLinesVisible(false);
    counterTree.setZebra(false);
    this.controls = controls;
    optionsPanel = new JPanel(new GridBagLayout());

    add(new TreeScrollPane(counterTree),
        new GridConstraints(0, 1, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
    // Carries a chart chosen by a mouse click into the selection listener, so that listener can
    // tell a click-driven selection apart from a tree-driven one.
    final Holder<ChartSection> selected = new Holder<ChartSection>();
    mouseListener = new MouseAdapter() {
      @Override
      public void mouseReleased(MouseEvent e) {
        Component component = e.getComponent();
        // Walks up the parent chain to the nearest enclosing ChartSection; a release outside every
        // section does nothing.
        while (component != null) {
          if (component instanceof ChartSection) {
            ChartSection s = (ChartSection)component;
            // The holder is set before selectObject so the listener can recognise this selection
            // and skip scrolling. It is cleared right afterwards, so a stale value cannot suppress
            // a later selection made in the tree.
            selected.set(s);
            counterTree.selectObject(s);
            selected.set(null);
            SwingUtils.refreshTable(counterTree);
            // Highlights the separator of the clicked chart only.
            updateSelection(s);
            break;
          }
          component = component.getParent();
        }
      }
    };
    new TableSelectionListener(counterTree) {
      protected void onSelected(@Nullable ChartGroup item) {
        if (item == null) {
          return;
        }
        // A selection caused by clicking the chart itself needs no scrolling
        if (selected.get() == item) {
          selected.set(null);
          return;
        }
        // A selection made in the tree scrolls the charts to the chosen item.
        selectChart();
      }

      @Override
      protected void selectionChanged(@Nullable Object item) {
        onSelected((ChartGroup)item);
      }
    };
    new RefreshingView<ThreadSnapshot>(profileDb, this) {
      // Holds the root groups that were empty at the previous refresh.
      final ArrayList<ChartGroup> emptyGroups = new ArrayList<ChartGroup>();

      @Override
      protected void refresh(int eventsCount) {
        // When there is a controller but no telemetry yet, the delay notice replaces the
        // empty-snapshot notice.
        if (profileDb.getController() != null) {
          if (profileDb.telemetry.size() == 0) {
            CounterListPanel.this.controls.delayNotice.setVisible(true);
            CounterListPanel.this.controls.emptySnapshotNotice.setVisible(false);
          } else {
            CounterListPanel.this.controls.delayNotice.setVisible(false);
          }
        }
        boolean init = false;
        if (counterSet == null && eventsCount != -1) {
          init = true;
          counterSet = new CounterSet(session, profileDb, timelineController);
          // This runs after counterSet is assigned, because getCharts in the loop below returns
          // nothing while counterSet is null.
          CounterListPanel.this.controls.rebuildCharts();
          for (ChartSection section : getCharts()) {
            final ChartSection builtSection = section;
            // Each legend gets a hide button that acts on its own section.
            section.summary.legendPanel.setAction(createHideAction(builtSection));
          }
          CounterListPanel.this.controls.emptySnapshotNotice.setVisible(!CounterSet.hasCounters(profileDb));
        }
        if (counterSet != null) {
          // Clearing the model makes the roots read next reflect the current emptiness and the
          // hide-empty filter.
          counterTree.clearModel();
          ChartGroup[] rootGroups = (ChartGroup[])counterTree.getTreeModel().getRoots();
          ArrayList<ChartGroup> groupsToExpand = new ArrayList<ChartGroup>();
          // On the first build, every non-empty root is expanded.
          if (init) {
            for (final ChartGroup group : rootGroups) {
              if (!group.isEmpty()) {
                groupsToExpand.add(group);
              }
            }
          } else {
            // Expand only the groups that have just received their first events
            for (ChartGroup group : rootGroups) {
              if (!group.isEmpty() && emptyGroups.contains(group)) {
                groupsToExpand.add(group);
              }
            }
          }
          counterTree.expandObjects(groupsToExpand.toArray(ChartGroup.EMPTY));
          // Records the current empty roots for the next refresh. For example, group A is empty on
          // refresh 1 and has events by refresh 2, so it is expanded once on refresh 2 and a later
          // collapse by the user is not undone.
          emptyGroups.clear();
          for (ChartGroup group : rootGroups) {
            if (group.isEmpty()) {
              emptyGroups.add(group);
            }
          }
          // Visibility is reapplied on every refresh because empty sections count as hidden until
          // they receive events.
          for (ChartSection section : getCharts()) {
            section.setVisible(visibility.isVisible(section));
          }
        }
      }
    };
    hideEmptyBox = SwingUtils.createCheckBox("Hide empty charts");
    // Toggling the box only clears the model; filterEmpty applies the new state when the items are
    // read again.
    hideEmptyBox.addActionListener(e -> counterTree.clearModel());
    optionsPanel.add(hideEmptyBox, new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 0, 10)));
    optionsPanel.add(new ActionButton("Hide all", "Hide all graphs", setAllVisible(false)),
                     new GridConstraints(1, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 0, 10)));
    optionsPanel.add(new ActionButton("Show all", "Show all graphs", setAllVisible(true)),
                     new GridConstraints(2, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 0, 10)));

    // The two size buttons change every chart by the same scaled step, down or up.
    optionsPanel.add(new ActionButton("Smaller size", "Small graph size", resizeCharts(-Spacing.scale(2.0))),
                     new GridConstraints(3, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 0, 10)));
    optionsPanel.add(new ActionButton("Larger size", "Large graph size", resizeCharts(Spacing.scale(2.0))),
                     new GridConstraints(4, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE, new Insets(0, 0, 0, 10)));
    optionsPanel.add(new ActionButton("Default size", "Default graph size", defaultSizeAction()),
                     new GridConstraints(5, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE));
  }

  /**
   * Builds a new flat list of the members of every telemetry group, in counter-set order.
   */
  @NotNull
  public final List<? extends ChartSection> getCharts() {
    if (counterSet == null) {
      return Collections.emptyList();
    }
    ArrayList<ChartSection> result = new ArrayList<ChartSection>();
    for (TelemetryGroup group : counterSet.getCounters()) {
      result.addAll(group.members);
    }
    return result;
  }

  @NotNull
  public List<? extends ChartSection> getVisibleCharts() {
    // Keeps only the charts that the visibility map reports as shown, so empty ones drop out.
    return getCharts().stream().filter(visibility::isVisible).collect(Collectors.toList());
  }

  /**
   * Tree model with one "Name" column: telemetry groups are the roots and their member sections
   * are the children.
   */
  private final class CounterTableModel extends AbstractTreeModel {
    public CounterTableModel() {
      super(ChartGroup.EMPTY);
      ColumnDefinition<ChartGroup> column =
        new ColumnDefinition<ChartGroup>("Name",
                                         (group1, group2) -> {
                                           if (counterSet == null) {
                                             Assertions.fail();
                                           }
                                           // Empty groups are sorted after non-empty ones
                                           if (group1 instanceof TelemetryGroup && group2 instanceof TelemetryGroup) {
                                             // Empty counts as 1 and non-empty as 0, so comparing
                                             // an empty group with a non-empty one returns 1 - 0 =
                                             // 1 and the empty group goes last.
                                             int empty1 = group1.isEmpty() ? 1 : 0;
                                             int empty2 = group2.isEmpty() ? 1 : 0;
                                             if (empty1 != empty2) {
                                               return empty1 - empty2;
                                             }
                                           }
                                           return counterSet.compareCounters(group1, group2);
                                         },
                                         new EmptyCell<ChartGroup>() {
                                           @Override
                                           protected void render(@NotNull CellContext<? extends ChartGroup> context) {
                                             renderItem(context.value, checkBox, textBuilder, context.selected);
                                           }
                                         });
      column.stretchFlag = 1;
      // This renderer always draws the title in bold, unlike the column cell, which is bold only
      // when selected.
      column.cellRenderer = new TreeCellBase() {
        protected void renderGroup(@NotNull ChartGroup item) {
          renderItem(item, checkBox, textBuilder, true);
        }

        @Override
        protected void renderValue(@NotNull Object item) {
          renderGroup((ChartGroup)item);
        }
      };
      addColumn(column);
    }

    private void renderItem(@NotNull ChartGroup item, @NotNull final JCheckBox box, @NotNull final TextBuilder builder,
                            boolean bold) {
      // The box is ticked only for a non-empty, visible item and is disabled while the item is
      // empty. The "no events" note appears on empty groups, and on empty sections only when their
      // parent group is non-empty, so members of an empty group do not repeat it.
      boolean empty = item.isEmpty();
      box.setSelected(!empty && visibility.isVisible(item));
      box.setEnabled(!empty);
      builder.append(item.getTitle(), empty ? TextStyles.SECONDARY : TextStyles.PLAIN, bold);
      if (empty) {
        if (item instanceof TelemetryGroup || !((ChartGroup)counterTree.getTreeModel().getParent(item)).isEmpty()) {
          builder.append(" \u2014 no events", TextStyles.SECONDARY);
        }
      }
    }

    @NotNull
    protected ChartGroup[] getRootItems() {
      if (counterSet == null) {
        return ChartSection.EMPTY2;
      }
      return filterEmpty(counterSet.getCounters()).toArray(ChartGroup.EMPTY);
    }

    @NotNull
    private ArrayList<? extends ChartGroup> filterEmpty(@NotNull final ArrayList<? extends ChartGroup> groups) {
      // With the box unchecked the same list is returned; otherwise a filtered copy is made.
      if (!hideEmptyBox.isSelected()) {
        return groups;
      }
      final ArrayList<ChartGroup> result = new ArrayList<ChartGroup>();
      for (ChartGroup group : groups) {
        if (!group.isEmpty()) {
          result.add(group);
        }
      }
      return result;
    }

    @NotNull
    protected ChartGroup[] getChildItems(@NotNull ChartGroup item) {
      // Only telemetry groups have children; a section is a leaf.
      if (item instanceof TelemetryGroup) {
        return filterEmpty(((TelemetryGroup)item).members).toArray(ChartGroup.EMPTY);
      }
      return ChartSection.EMPTY2;
    }

    public boolean isColumnEditable(@NotNull ChartGroup item, int columnIndex) {
      return columnIndex == 0;
    }

    public void setColumnValue(@NotNull final ChartGroup group, int columnIndex, @NotNull Object value) {
      if (columnIndex != 0) {
        return;
      }
      // Edits on empty items are dropped, which matches their disabled checkbox.
      if (group.isEmpty()) {
        return;
      }
      // The value comes from the checkbox column as a Boolean.
      final Boolean visible = (Boolean)value;
      if (visibility.isVisible(group) != visible) {
        setChartVisible(group, visible);
      }
      // Ticking an item also scrolls to its chart.
      if (visible) {
        CounterListPanel.this.selectChart();
      }
    }

    @Override
    public void setValue(@NotNull Object item, int columnIndex, @NotNull Object value) {
      setColumnValue((ChartGroup)item, columnIndex, value);
    }

    @Override
    public boolean isEditable(@NotNull Object item, int columnIndex) {
      return isColumnEditable((ChartGroup)item, columnIndex);
    }

    @Override
    @NotNull
    protected Object[] childrenOf(@NotNull Object parent) {
      return getChildItems((ChartGroup)parent);
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      return getRootItems();
    }
  }

  /**
   * A group cascades the value to all of its members. A section updates its owning group: showing
   * any member shows the group, and the group is hidden once no member is visible. For example,
   * with X and Y shown, hiding X keeps the group shown, and hiding Y then hides it.
   */
  private void setChartVisible(ChartGroup item, boolean value) {
    visibility.setVisible(item, value);
    if (item instanceof TelemetryGroup) {
      for (ChartSection section : ((TelemetryGroup)item).members) {
        setChartVisible(section, value);
      }
    } else {
      ChartSection chart = (ChartSection)item;
      if (counterSet == null) {
        Assertions.fail();
      }
      // Finds the group that owns the section and stops at the first match.
      for (final TelemetryGroup group : counterSet.getCounters()) {
        if (group.members.contains(chart)) {
          if (value) {
            visibility.setVisible(group, true);
          } else {
            boolean allMembersHidden = true;
            for (ChartSection member : group.members) {
              if (visibility.isVisible(member)) {
                allMembersHidden = false;
                break;
              }
            }
            if (allMembersHidden) {
              visibility.setVisible(group, false);
            }
          }
          break;
        }
      }
    }
  }

  ActionListener setAllVisible(final boolean value) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        if (counterSet == null) {
          return;
        }
        // The model is cleared so the next read re-renders every checkbox.
        counterTree.clearModel();
        for (TelemetryGroup group : counterSet.getCounters()) {
          // Empty groups still show nothing until they receive events.
          setChartVisible(group, value);
        }
        if (value) {
          selectChart();
        }
        counterTree.repaint();
      }
    };
  }

  ActionListener resizeCharts(final int delta) {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        for (ChartSection section : getCharts()) {
          int height = section.getChartHeight() + delta;
          // Height is kept within 90..300. A step that would leave the range is skipped for that
          // chart, not clamped. For example, at 299 a delta of 2 gives 301, so the height stays
          // 299.
          if (height < ChartSection.SMALL_HEIGHT || height > ChartSection.LARGE_HEIGHT) {
            continue;
          }
          section.setChartHeight(height);
        }
      }
    };
  }

  @NotNull
  private ActionListener defaultSizeAction() {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        for (ChartSection section : getCharts()) {
          // The default height of 120 lies inside the 90..300 range used by resizing. Revalidation
          // below relays out the charts panel.
          section.setChartHeight(ChartSection.MEDIUM_HEIGHT);
        }
        CounterListPanel.this.controls.chartsPanel.revalidate();
      }
    };
  }

  @NotNull
  private ToolbarAction createHideAction(@NotNull final ChartSection section) {
    final ToolbarAction action = new ToolbarAction() {
      @Override
      public void perform(@NotNull DataContext context) {
        setChartVisible(section, false);
        counterTree.repaint();
      }

    };
    action.setIcon(new CrossIcon(8, Theme.icons.getColor()));
    action.setIconSize(new Dimension(16, 16));
    action.setText2("Hide chart");
    return action;
  }

  /**
   * Maps items to explicit choices. A missing entry means visible, and an empty item is always
   * reported hidden.
   */
  private final class VisibilityMap {
    @NotNull private final HashMap<ChartGroup, Boolean> visibleByItem = new HashMap<ChartGroup, Boolean>();

    boolean isVisible(@NotNull final ChartGroup item) {
      if (item.isEmpty()) {
        return false;
      }
      final Boolean value = visibleByItem.get(item);
      return value != null ? value : true;
    }

    void setVisible(@NotNull final ChartGroup item, boolean value) {
      // The raw choice is stored even for an empty item. Effective visibility is recomputed below,
      // so an empty section stays hidden until it gets events and then follows the stored choice.
      visibleByItem.put(item, value);
      final TreeModel2<ChartGroup> treeModel = counterTree.getTreeModel();
      // Only items currently in the tree are notified, because filtered empty items may be absent.
      if (treeModel.contains(item)) {
        treeModel.nodeChanged(item);
      }
      if (item instanceof ChartSection) {
        final ChartSection chart = (ChartSection)item;
        value = isVisible(item);
        chart.setVisible(value);
        if (value) {
          // The summary is refreshed only when the chart is actually shown.
          chart.summary.refresh();
        }
      }
    }
  }

  /**
   * For a group, scrolls to its first visible member; if none is visible, nothing happens.
   */
  void selectChart() {
    final ChartGroup item = counterTree.getSelectedObject();
    if (item == null) {
      return;
    }
    // Auto-selection is turned off while scrolling and is restored in finally even if scrolling
    // throws.
    TabContainer.autoSelect = false;
    try {
      ChartSection selectedSection = null;
      if (item instanceof TelemetryGroup) {
        for (ChartSection section : ((TelemetryGroup)item).members) {
          if (visibility.isVisible(section)) {
            selectedSection = section;
            break;
          }
        }
      } else {
        selectedSection = (ChartSection)item;
      }
      if (selectedSection != null) {
        controls.scrollToChart(selectedSection);
        updateSelection(selectedSection);
      }
    } finally {
      TabContainer.autoSelect = true;
    }
  }

  /**
   * Marks only the matching visible chart's separator as selected; a null section clears them all.
   */
  private void updateSelection(@Nullable ChartSection section) {
    if (counterSet == null) {
      Assertions.fail();
    }
    for (ChartSection s : getVisibleCharts()) {
      s.separator.setSelected(section == s);
    }
  }
}
