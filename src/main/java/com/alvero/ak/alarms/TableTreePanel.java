/*
 * Shows the database's event tables as a one-column tree. Each row has a name, a row count in
 * parentheses, an optional color dot and a marker for full tables; in configuring mode it also has
 * a checkbox that sets visibility in the ColorPolicy. The AlarmPanelBase refresher rebuilds the
 * HierarchyTree snapshot that TableTree reads roots and children from, reloads the tree and
 * expands roots that have rows. Checkbox edits flow through setValue to applySelection, which
 * covers a table and all its descendants. Selection changes are forwarded to SelectionListeners.
 */
package com.alvero.ak.alarms;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Icons;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.EmptyCell;
import com.alvero.ak.table.TableSelectionListener;
import com.alvero.ak.table.TreeCellBase;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.AbstractObjectFilter;
import com.alvero.snapshot2.EventTable;
import com.alvero.snapshot2.EventTypes;
import com.alvero.snapshot2.HierarchyTree;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TableTreePanel extends JPanel {
  /**
   * Sort order of the Name column. When both tables have a parent, they rank Open, then other
   * names, then Close, with ties broken by myIndex. Otherwise both rank by category, and ties go
   * by case-insensitive name. Example: "Web Socket" ranks 1 because the web test runs before the
   * socket test, "File I/O" ranks 4, and an unmatched name ranks 10.
   */
  @NotNull
  public static final Comparator<EventTable> TYPE_ORDER = new Comparator<EventTable>() {

    @Override
    public int compare(EventTable o1, EventTable o2) {
      String name1 = o1.getName();

      String name2 = o2.getName();

      int group1;

      int group2;

      // A pair in which either table is a root falls through to category ranking for both.
      if (o1.hasParent() && o2.hasParent()) {
        group1 = typeRank(name1);

        group2 = typeRank(name2);
      } else {
        group1 = categoryRank(name1);

        group2 = categoryRank(name2);
      }
      if (group1 != group2) {
        return MathUtil.compare(group1, group2);
      }
      if (o1.hasParent() && o2.hasParent()) {
        return MathUtil.compare(o1.myIndex, o2.myIndex);
      }
      return name1.compareToIgnoreCase(name2);
    }

    // Exact, case-sensitive matches only: "Open" gives 0, "Close" gives 2 and anything else gives
    // 1, so other event types sit between them.
    private int typeRank(@NotNull String name) {
      if (name == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (name.equals("Open")) {
        return 0;
      }
      if (name.equals("Close")) {
        return 2;
      }
      return 1;
    }

    // Tests substrings of the lower-cased name in a fixed order and returns the first match, so a
    // name matching several groups gets the lowest rank. "Class Loading" and "Message" must match
    // exactly, with case.
    private int categoryRank(@NotNull String name) {
      if (name == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      String lowerName = name.toLowerCase();

      if (lowerName.contains("web") || lowerName.contains("servlet")) {
        return 1;
      }
      if (lowerName.contains(EventTypes.SQL_CATEGORY_LOWER) || lowerName.contains("mongo") || lowerName.contains("hbase") || lowerName.contains("cassandra") || lowerName.contains("jpa")) {
        return 2;
      }
      if (lowerName.contains("socket") || lowerName.contains("channel")) {
        return 3;
      }
      if (lowerName.contains("file")) {
        return 4;
      }
      if (lowerName.contains("process")) {
        return 5;
      }
      if (lowerName.contains("thread")) {
        return 6;
      }
      if (name.equals("Class Loading")) {
        return 7;
      }
      if (name.equals("Message")) {
        return 8;
      }
      return 10;
    }
  };

  @NotNull
  private final SessionComponent session;

  @NotNull
  private final SnapshotDatabase database;

  @Nullable
  private final AbstractObjectFilter filter;

  /**
   * Holds per-table visibility and colors. renderRow reads it; applySelection writes it and then
   * fires its change event.
   */
  @NotNull
  private final ColorPolicy checkState;

  @NotNull
  private final JLabel header;

  @NotNull
  private final TreeTable<EventTable> tree;

  @NotNull
  public final TreeScrollPane treeView;

  /**
   * Hierarchy snapshot taken at each refresh. It is null before the first one; until then the
   * model shows no roots, and select forces a refresh.
   */
  @Nullable
  private HierarchyTree tableSet;

  /**
   * When true, rows show checkboxes, the header asks to configure included tables, and column 0
   * becomes editable.
   */
  private boolean configuring;

  /**
   * When true, rows whose colors have a lower color get a color dot before the name.
   */
  private boolean showDetails;

  @NotNull
  private final ArrayList<SelectionListener> listeners = new ArrayList<SelectionListener>();

  /**
   * True until the first refresh, which expands every root with rows; setFirstLoad can make a
   * later refresh do so again.
   */
  private boolean firstLoad = true;

  private final AlarmPanelBase refresher;

  public TableTreePanel(@NotNull SessionComponent session, @NotNull SnapshotDatabase database, @Nullable AbstractObjectFilter filter, @NotNull ColorPolicy checkState) {
    super(new GridBagLayout());

    if (session == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (database == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (checkState == null) {
      throw new IllegalArgumentException("Parameter 4 must not be null");
    }
    this.session = session;

    this.database = database;

    this.filter = filter;

    this.checkState = checkState;

    this.tree = new TreeTableBuilder<EventTable>().withProvider(new TableTree()).build();

    this.tree.getTreeTableHeader().setVisible(false);

    this.tree.setExpandIcon(Icons.expandIcon);

    this.tree.setCollapseIcon(Icons.collapseIcon);

    this.tree.setTreeLinesVisible(false);

    this.tree.setZebra(false);

    this.header = new JLabel();

    updateHeaderText();

    add(this.header, new GridConstraints(0, 0, 1, 1, 0.0D, 0.0D, Anchor.WEST, Fill.NONE, new Insets(5, 10, 4, 10)));

    this.treeView = new TreeScrollPane(this.tree);

    add(this.treeView, new GridConstraints(0, 1, 1, 1, 1.0D, 1.0D, Anchor.CENTER, Fill.BOTH));

    PopupMenus.setActionGroup(this.tree, ExpandNodeAction.createMenu(ExpandNodeAction.ExpandMode.EXPAND_COLLAPSE_ALL));

    // Each refresh takes a fresh hierarchy snapshot, reloads the tree and then picks which roots
    // to expand fully.
    this.refresher = new AlarmPanelBase(database, this.tree) {
      // roots that had no rows at the previous refresh; they are expanded once rows appear
      final ArrayList<EventTable> emptyTables = new ArrayList<EventTable>();

      @Override
      protected void refresh() {
        TableTreePanel.this.tableSet = new HierarchyTree(TableTreePanel.this.database);

        TableTreePanel.this.refreshTree();
        // The tree always has a selection (EventsView's "Clear..." relies on it), as tree tables
        // select their first row when created.
        if (TableTreePanel.this.getSelected() == null) TableTreePanel.this.tree.selectRow(0);

        EventTable[] roots = ((EventTable[]) TableTreePanel.this.tree.getTreeModel().getRoots());

        ArrayList<EventTable> toExpand = new ArrayList<EventTable>();
        // The first refresh expands every root with rows. Later refreshes expand only roots that
        // were empty last time and now have rows, so other roots keep their expansion state.
        // Example: root A with 0 rows, then 5 rows, is expanded on the second refresh; root B with
        // rows both times is left alone.
        if (TableTreePanel.this.firstLoad) {
          TableTreePanel.this.firstLoad = false;

          for (EventTable root : roots) {
            if (TableTreePanel.this.countOf(root) != 0) {
              toExpand.add(root);
            }

          }
        } else {

          for (EventTable root : roots) {
            if ((TableTreePanel.this.countOf(root) != 0) && (this.emptyTables.contains(root))) {
              toExpand.add(root);
            }

          }

        }

        for (EventTable table : toExpand) {
          // A depth of Integer.MAX_VALUE expands the whole subtree.
          TableTreePanel.this.tree.expandToDepth(table, 2147483647);
        }

        this.emptyTables.clear();

        // Recorded after expanding, so the next refresh compares against the counts seen in this
        // one.
        for (EventTable root : roots) {
          if (TableTreePanel.this.countOf(root) == 0) {
            this.emptyTables.add(root);
          }
        }
      }
    };
    new TableSelectionListener<EventTable>(this.tree) {
      @Override
      protected void selectionChanged(@Nullable EventTable table) {
        TableTreePanel.this.notifySelection(table);
      }

      // Tables are keyed by their myIndex, so distinct EventTable objects with equal indexes give
      // the same key.
      @Override
      @NotNull
      protected Object getKey(@NotNull EventTable object) {
        if (object == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        Integer key = object.myIndex;
        if (key == null) {
          throw new IllegalStateException("Method must not return null");
        }
        return key;
      }
    };
  }

  /**
   * Listeners are kept in add order, and duplicates are allowed; a listener added twice is
   * notified twice.
   */
  public final void addListener(@NotNull SelectionListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    this.listeners.add(listener);
  }

  public final void removeListener(@NotNull SelectionListener listener) {
    if (listener == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    // Removing a listener that was never added fails an assertion.
    if (!this.listeners.remove(listener))
      Assertions.fail();
  }

  private void notifySelection(@Nullable EventTable table) {
    for (SelectionListener l : this.listeners)
      l.selectionChanged(table);
  }

  private void updateHeaderText() {
    this.header.setText(this.configuring ? "Configure included tables:" : "Tables:");
  }

  @Nullable
  EventTable getSelected() {
    return this.tree.getSelectedObject();
  }

  /**
   * Runs a refresh first if no snapshot exists yet, so the model holds the table before it is
   * selected.
   */
  void select(EventTable table) {
    if (this.tableSet == null) {
      this.refresher.refresh();
    }
    this.tree.selectObject(table);
  }

  /**
   * Shared by both cell renderers. The checkbox shows only while configuring, is enabled only for
   * tables with rows, and is ticked only if the table has rows and checkState marks it visible.
   * The text is the name (secondary style when the count is 0), then the count in parentheses, and
   * for known tables a full icon with a note that recording stopped.
   */
  private void renderRow(@NotNull EventTable table, @NotNull JCheckBox checkBox, @NotNull TextBuilder textBuilder, boolean selected) {
    if (table == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (checkBox == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    if (textBuilder == null) {
      throw new IllegalArgumentException("Parameter 3 must not be null");
    }
    int rows = countOf(table);

    checkBox.setVisible(this.configuring);

    checkBox.setEnabled(rows > 0);

    checkBox.setSelected((rows > 0) && (this.checkState.isVisible(table)));

    if (this.showDetails) {
      IconColors colors = this.checkState.getColor(table);

      // Only colors with a lower color get a dot followed by a small gap; other rows render no
      // dot.
      if (colors.lowerColor != null) {
        textBuilder.appendIcon(new ColorDotIcon(colors));

        textBuilder.appendGap(Spacing.GAP_SMALL);
      } else {
        MathUtil.noOp();
      }

    }

    textBuilder.append(table.getName(), rows > 0 ? TextStyles.PLAIN : TextStyles.SECONDARY, selected);

    textBuilder.appendGap(Spacing.GAP_SMALL);

    textBuilder.append("(", TextStyles.SECONDARY, selected);

    textBuilder.append(ValueFormatter.formatNonNegative(rows), TextStyles.SECONDARY, selected);

    textBuilder.append(")", TextStyles.SECONDARY, selected);

    if (table.isKnown()) {
      textBuilder.appendGap(Spacing.GAP_SMALL);

      textBuilder.appendIcon(this.session.getIconLoader().getIcon("/icons/events/table_full.png"));

      textBuilder.appendGap(Spacing.GAP_SMALL);

      textBuilder.append("full - recording stopped", TextStyles.PLAIN, selected);
    }
  }

  /**
   * Without a filter this is the table's object count; with a filter it is the filter's reference
   * count for the table. A result of 0 makes the row secondary, with a disabled, unticked
   * checkbox.
   */
  private int countOf(@NotNull EventTable node) {
    if (node == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (this.filter == null) {
      return node.getObjectCount();
    }
    return this.filter.getReferenceCount(node);
  }

  /**
   * Uses a fresh HierarchyTree rather than tableSet. It fires the settings change once, after the
   * whole subtree has been updated.
   */
  void applySelection(@NotNull EventTable node, boolean selected) {
    if (node == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    applySelectionRecursive(node, new HierarchyTree(this.database), selected);

    this.checkState.fireSettingsChanged();
  }

  /**
   * Marks the node changed in the model and sets its visibility before recursing into its
   * children, so ticking a parent ticks every descendant.
   */
  private void applySelectionRecursive(@NotNull EventTable node, @NotNull HierarchyTree tableSet, boolean selected) {
    if (node == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (tableSet == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    this.tree.getTreeModel().nodeChanged(node);

    this.checkState.setVisible(node, selected);

    for (EventTable child : tableSet.getChildren(node))
      applySelectionRecursive(child, tableSet, selected);
  }

  /**
   * Does nothing when the value is unchanged. Otherwise it updates the header and reloads the
   * tree, so checkboxes appear or disappear.
   */
  public void setConfiguring(boolean configuring) {
    if (this.configuring == configuring) {
      return;
    }
    this.configuring = configuring;

    updateHeaderText();

    refreshTree();
  }

  private void refreshTree() {
    // clearModel reloads the model keeping selection and expansion; a bare reload would drop both.
    this.tree.clearModel();
  }

  public void setFirstLoad(boolean firstLoad) {
    this.firstLoad = firstLoad;
  }

  /**
   * Does nothing when the value is unchanged. Otherwise it reloads the tree, so color dots appear
   * or disappear.
   */
  public void setShowDetails(boolean showDetails) {
    if (this.showDetails == showDetails) {
      return;
    }
    this.showDetails = showDetails;
    refreshTree();
  }

  /**
   * Model with one stretched Name column sorted by TYPE_ORDER. RowSelectionHandler and the
   * anonymous TreeCellBase both draw through renderRow; the latter always passes selected as true.
   */
  public final class TableTree extends AbstractTreeModel<EventTable> {
    public TableTree() {
      super(EventTable.EMPTY);
      ColumnDefinition<EventTable> column = new ColumnDefinition<EventTable>("Name", TableTreePanel.TYPE_ORDER, new RowSelectionHandler());

      column.stretchFlag = 1;

      column.cellRenderer = new TreeCellBase<EventTable>() {
        @Override
        protected void renderValue(@NotNull EventTable table) {
          if (table == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          TableTreePanel.this.renderRow(table, this.checkBox, this.textBuilder, true);
        }
      };
      addColumn(column);
    }

    /**
     * Returns no roots before the first refresh. After that it returns only the roots in which the
     * filter finds any reference, in tableSet order.
     */
    @Override
    @NotNull
    protected EventTable[] getElements() {
      if (TableTreePanel.this.tableSet == null) {
        EventTable[] empty = EventTable.EMPTY;
        if (empty != null) {
          return empty;
        }
      } else {
        ArrayList filtered = new ArrayList();

        for (EventTable root : TableTreePanel.this.tableSet.getRoots()) {
          if (AbstractObjectFilter.hasAnyReferenceIn(root, TableTreePanel.this.filter)) {
            filtered.add(root);
          }
        }
        EventTable[] roots = (EventTable[]) filtered.toArray(EventTable.EMPTY);

        if (roots != null) {
          return roots;
        }
      }
      throw new IllegalStateException("Method must not return null");
    }

    private final class RowSelectionHandler extends EmptyCell<EventTable> {
      @Override
      protected void render(@NotNull CellContext<? extends EventTable> context) {
        if (context == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        TableTreePanel.this.renderRow(context.value, this.checkBox, this.textBuilder, context.selected);
      }
    }

    /**
     * Requires a snapshot. Unlike roots, children are not filtered.
     */
    @Override
    @NotNull
    protected EventTable[] childrenOf(@NotNull EventTable parent) {
      if (parent == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (TableTreePanel.this.tableSet == null) Assertions.fail();

      EventTable[] children = (TableTreePanel.this.tableSet.getChildren(parent).toArray(EventTable.EMPTY));
      if (children == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return children;
    }

    @Override
    public boolean isEditable(@NotNull EventTable node, int columnIndex) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      // Editable only while configuring, only in column 0, and only for tables whose counted
      // rows (filtered when a filter is set) are above 0.
      return (TableTreePanel.this.configuring) && (columnIndex == 0) && (TableTreePanel.this.countOf(node) > 0);
    }

    /**
     * Handles only column 0, and value must be a Boolean. applySelection runs only when the value
     * differs from checkState, so repeating the current state does nothing.
     */
    @Override
    public void setValue(@NotNull EventTable node, int column, @NotNull Object value) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (value == null) {
        throw new IllegalArgumentException("Parameter 3 must not be null");
      }
      if (column != 0) {
        return;
      }
      boolean selected = (Boolean) value;

      if (TableTreePanel.this.checkState.isVisible(node) != selected)
        TableTreePanel.this.applySelection(node, selected);
    }
  }

  /**
   * The table passed in may be null.
   */
  public static abstract interface SelectionListener {
    public abstract void selectionChanged(@Nullable EventTable table);
  }
}
