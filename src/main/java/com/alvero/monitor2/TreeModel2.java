/*
 * A table-tree model that groups monitor entries level by level, one Grouping per depth, and
 * builds a level's nodes only when a node's children are requested. The root's children come from
 * a synthetic depth-0 node that holds all entries and takes its totals from the subclass's
 * rootTotals. Every other node's children come from regrouping its own entries by the next level.
 * Filters drop nodes, and a node whose key repeats an ancestor's key is replaced by its own
 * children. Three columns are defined: the key name, a time column sorted by default, and a count
 * column.
 */
package com.alvero.monitor2;

import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.calltree.StringValue;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ColumnCalculator;
import com.alvero.util.Checks;
import com.alvero.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TreeModel2 extends AbstractTreeModel {
  /**
   * Orders the Name column by the keys' natural order, so every key shown there must be
   * Comparable.
   */
  private static final class KeyComparator implements Comparator {
    public final int compareKeys(final TreeNode node1, final TreeNode node2) {
      final Comparable object = (Comparable)node1.key;
      final Object object2 = node2.key;
      return object.compareTo(object2);
    }

    @Override
    public int compare(final Object node1, final Object node2) {
      return compareKeys((TreeNode)node1, (TreeNode)node2);
    }
  }

  private final @NotNull ArrayList<MonitorEntry> entries;
  private @NotNull Grouping[] levels;
  private @NotNull Filter[] filters;

  public TreeModel2(final @NotNull TimeMetric timeMetric, final @NotNull CountMetric countMetric, final @NotNull CellRendererBase<TreeNode> renderer, final @NotNull ArrayList<MonitorEntry> entries, final @NotNull Grouping[] levels) {
    super(TreeNode.EMPTY);
    Checks.requireNonNullElements(levels);
    // At least one level is required, so that the root always has a grouping to apply.
    if (levels.length <= 0) {
      Checks.fail();
    }
    // The list is copied, so later changes to the caller's list do not reach the model; setEntries
    // refills this copy.
    this.entries = new ArrayList<>(entries);
    this.levels = levels;
    this.filters = new Filter[0];
    addColumn(new ColumnDefinition<TreeNode>("Name", new KeyComparator(), renderer));
    // Time is scaled by the metric ratio and capped at the scaled default value. With ratio 1000
    // and default 5,000,000 the cap is 5,000, so a node time of 7,200,000 shows as 5,000 and
    // 3,400,000 shows as 3,400.
    addSortedColumn(new ColumnDefinition<TreeNode>(timeMetric, Comparator.comparingLong(node -> node.time), new ColumnCalculator() {
      protected void calculate(final @NotNull TreeNode node) {
        final long scalingFactor = timeMetric.getRatio();
        final long actualMaximum = timeMetric.getDefaultValue();
        final long maximum = actualMaximum / scalingFactor;
        setTotal(maximum);
        final long actualValue = node.time;
        final long scaledValue = actualValue / scalingFactor;
        final long value = Math.min(scaledValue, maximum);
        setValue(value);
      }

      @Override
      protected void calculate(final @NotNull Object node) {
        calculate((TreeNode)node);
      }
    }));
    addColumn(new ColumnDefinition<TreeNode>(countMetric, Comparator.comparingLong(node -> node.myCount), new ColumnCalculator() {
      protected void calculate(final @NotNull TreeNode node) {
        // The count bar uses the metric's default value as its total and the node's unscaled count
        // as its value.
        final long total = countMetric.getDefaultValue();
        setTotal(total);
        final long value = node.myCount;
        setValue(value);
      }

      @Override
      protected void calculate(final @NotNull Object node) {
        calculate((TreeNode)node);
      }
    }));
  }

  /**
   * Same rule as the constructor: no null elements and at least one level.
   */
  public final void setLevels(final @NotNull Grouping[] levels) {
    Checks.requireNonNullElements(levels);
    if (levels.length <= 0) {
      Checks.fail();
    }
    this.levels = levels;
  }

  /**
   * An empty array accepts every node.
   */
  public final void setFilters(final @NotNull Filter[] filters) {
    Checks.requireNonNullElements(filters);
    this.filters = filters;
  }

  public final void setEntries(final @NotNull ArrayList<MonitorEntry> entries) {
    this.entries.clear();
    CollectionUtils.addAll(this.entries, entries);
  }

  protected abstract long[] rootTotals();

  protected @NotNull TreeNode[] getRootNodes() {
    final TreeNode[] children = computeChildren(null);
    assert children != null;
    return children;
  }

  protected @NotNull TreeNode[] getChildren(final @NotNull TreeNode node) {
    final TreeNode[] children = computeChildren(node);
    assert children != null;
    return children;
  }

  private @NotNull TreeNode[] computeChildren(final @Nullable TreeNode parent) {
    // With no entries the root has no children, and rootTotals is not called.
    if (parent == null && entries.isEmpty()) {
      return TreeNode.EMPTY;
    }

    final ArrayList<TreeNode> selectedChildren = new ArrayList<>();
    // The synthetic root has an empty string key and depth 0, so its children are grouped by
    // levels[0].
    final TreeNode rootNode = parent == null ? new TreeNode(entries, 0, new StringValue(""), rootTotals()) : parent;
    final List<TreeNode> children = groupChildren(rootNode);
    for (final TreeNode child : applyFilters(children)) {
      final List<TreeNode> grandchildren = groupChildren(child);
      final ArrayList<TreeNode> filteredGrandchildren = applyFilters(grandchildren);
      // A child whose own children are all filtered out is hidden. A child at the last level has
      // no children, so it is kept as long as it passes the filters itself.
      if (!grandchildren.isEmpty() && filteredGrandchildren.isEmpty()) continue;
      final Object key = child.key;
      // a child repeating the key of an ancestor is replaced by its own children
      boolean isRecursive = false;
      {
        // Walks up from parent through getParent and compares keys with equals. For example, with
        // levels WAITER then OWNER, a same-thread entry's owner endpoint equals its waiter
        // endpoint, so under that waiter the owner node is replaced by its children.
        TreeNode ancestor = parent;
        while (ancestor != null) {
          if (Objects.equals(ancestor.key, key)) {
            isRecursive = true;
          }
          ancestor = (TreeNode)getParent(ancestor);
        }
      }
      if (isRecursive) {
        // The grandchildren keep their own depth, two below parent, so grouping beneath them
        // continues with the level after the skipped one.
        CollectionUtils.addAll(selectedChildren, filteredGrandchildren);
      }
      else {
        selectedChildren.add(child);
      }
    }
    final TreeNode[] node = selectedChildren.toArray(TreeNode.EMPTY);
    assert node != null;
    return node;
  }

  public final void collectValues(final @NotNull HashSet<Object> result, final @NotNull TreeNode node) {
    // Gathers the key of every Grouping for each entry, including a null CLASS key when an entry
    // has none.
    for (final MonitorEntry entry : node.entries) {
      for (final Grouping level : Grouping.values()) {
        result.add(entry.getEndpoint(level));
      }
    }
  }

  public final @NotNull Object getKey(final @NotNull TreeNode node) {
    final Object key = node.key;
    assert key != null;
    return key;
  }

  private List<TreeNode> groupChildren(final TreeNode parent) {
    // At the last depth there is nothing left to group, which is also when isLeaf is true.
    if (parent.depth == levels.length) return Collections.emptyList();
    final Grouping level = levels[parent.depth];
    final HashMap<Object, ArrayList<MonitorEntry>> map = new HashMap<>();
    groupByLevel(parent.entries, level, map);
    final int depth = parent.depth + 1;
    final ArrayList<TreeNode> nodes = new ArrayList<>();
    // HashMap iteration order is unspecified, so this node order carries no meaning until a column
    // sorts it.
    for (final Map.Entry<Object, ArrayList<MonitorEntry>> mapEntry : map.entrySet()) {
      // Passing null totals makes each node sum time and count from its own entries.
      nodes.add(new TreeNode(mapEntry.getValue(), depth, mapEntry.getKey(), null));
    }
    return nodes;
  }

  private ArrayList<TreeNode> applyFilters(final List<TreeNode> children) {
    final ArrayList<TreeNode> filteredNodes = new ArrayList<>();
    for (final TreeNode child : children) {
      boolean accept = true;
      for (final Filter filter : filters) {
        // A node must pass every filter; the first rejection stops the checks.
        if (!filter.accept(child)) {
          accept = false;
          break;
        }
      }
      if (accept) filteredNodes.add(child);
    }
    return filteredNodes;
  }

  protected final boolean isLeaf(final @NotNull TreeNode node) {
    return node.depth == levels.length;
  }

  /**
   * Entries whose keys match by equals and hashCode share one list.
   */
  private static void groupByLevel(final ArrayList<MonitorEntry> entries, final Grouping level, final HashMap<Object, ArrayList<MonitorEntry>> result) {
    for (final MonitorEntry entry : entries) {
      CollectionUtils.getOrCreateListForKey(result, entry.getEndpoint(level)).add(entry);
    }
  }

  @Override
  public @NotNull Object getKey(final @NotNull Object node) {
    final Object result = getKey((TreeNode)node);
    assert result != null;
    return result;
  }

  @Override
  public void collectChildKeys(final @NotNull HashSet result, final @NotNull Object node) {
    collectValues(result, (TreeNode)node);
  }

  @Override
  public boolean isLeaf(final @NotNull Object node) {
    return isLeaf((TreeNode)node);
  }

  @Override
  protected @NotNull Object[] childrenOf(final @NotNull Object node) {
    final Object[] children = getChildren((TreeNode)node);
    assert children != null;
    return children;
  }

  @Override
  protected @NotNull Object[] getElements() {
    final Object[] children = getRootNodes();
    assert children != null;
    return children;
  }

  public interface Filter {
    boolean accept(TreeNode node);
  }
}
