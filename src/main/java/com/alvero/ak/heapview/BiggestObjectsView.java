/*
 * Shows a tree of heap objects ranked by retained size, built from dominator data. The roots are
 * the ids marked in the dominator index, and each node's children are the ids it dominates. Every
 * tree item is a NodeRef, and getObjectIndex turns it into a plain object index before any lookup
 * in the snapshot or the dominator map. Values that depend on the selection are published to the
 * tree's context as method references, so they are computed from whatever is selected at the time
 * they are requested.
 */
package com.alvero.ak.heapview;

import com.alvero.ui.objects.heapview.ItemComparator;
import com.alvero.ui.objects.heapview.ItemLists;
import com.alvero.ui.objects.heapview.ItemNode;
import com.alvero.ui.objects.heapview.RetainedSizeCalculator;
import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.dominator.DominatorIndex;
import com.alvero.export.ReportName;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.heap.stats.Item;
import com.alvero.heap.stats.ObjectIndex;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NodeRef;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.component.SessionComponent;
import com.alvero.util.MathUtil;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.ak.dominator.RetainedView;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BiggestObjectsView implements ComponentSource<Item> {
  private final @NotNull JComponent component;
  private final @NotNull TreeTable<Item> tree;
  private final @NotNull SessionComponent session;
  private final @NotNull HeapSnapshot snapshot;
  private final @NotNull RetainedView dominatorInfo;

  public BiggestObjectsView(@NotNull SessionComponent session, @NotNull HeapSnapshot snapshot, 
      @NotNull RetainedView dominatorInfo, @NotNull ReportName reportName, @NotNull String name)
  {
    this.session = session;
    this.snapshot = snapshot;
    this.dominatorInfo = dominatorInfo;
    // The tree model created here reads snapshot, session and dominatorInfo in its own
    // constructor, which is why those fields are assigned first. The "dominators" settings key is
    // the same one DominatorInstancesView uses.
    tree = new TreeTableBuilder<Item>()
              .withProvider(new RetainedObjectTreeModel()).withName(name)
              .withSortMode(reportName).withAutoExpand()
              .withSettings(session.getSettingsRegistry(), "dominators").build();
    final TreeScrollPane scrollPane = new TreeScrollPane(tree);
    // Each supplier is stored unevaluated, so anything reading the context gets values derived
    // from the selection at request time, not at construction.
    ContextUtil.putValue(tree, DataKeys.ItemKey, this::getSelectedNodeRef);
    ContextUtil.putValue(tree, DataKeys.IndexKey, this::getSelectedIndex);
    ContextUtil.putValue(tree, DataKeys.SelectionKey, this::createDescription);
    ContextUtil.putValue(tree, DataKeys.BindingsKey, this::createHints);
    ContextUtil.putValue(tree, DataKeys.ObjectKey, this::getMarkedObjects);
    PopupMenus.setActionGroup(tree, MenuBuilder.selectionMenu(session, ExpandNodeAction.ExpandMode.EXPAND_SELECTED));
    this.component = scrollPane;
  }

  @Override
  public final @NotNull JComponent getComponent() {
    final JComponent component = this.component;
    if (component == null) {
      throw new IllegalStateException();
    }
    return component;
  }

  @Override
  public final @NotNull TreeTable<Item> getTreeTable() {
    final TreeTable<Item> tree = this.tree;
    if (tree == null) {
      throw new IllegalStateException();
    }
    return tree;
  }

  /**
   * Resolves a NodeRef to the object it points at. An edge index of -1 means the ref is the object
   * itself; otherwise the object is the target of that outgoing edge. For example, NodeRef(42, -1)
   * gives 42, while NodeRef(42, 3) gives snapshot.referenceAt(42, 3).
   */
  private static int getObjectIndex(@NotNull NodeRef nodeRef, @NotNull HeapSnapshot snapshot) {
    if (nodeRef == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    if (snapshot == null) {
      throw new IllegalArgumentException("Parameter 2 must not be null");
    }
    final int nodeId = nodeRef.getNodeId();
    final int edgeIndex = nodeRef.getEdgeIndex();
    if (edgeIndex != -1) {
      return snapshot.referenceAt(nodeId, edgeIndex);
    }
    return nodeId;
  }

  private @Nullable NodeRef getSelectedNodeRef() {
    final Object item = tree.getSelectedObject();
    if (item instanceof NodeRef) {
      return (NodeRef)item;
    }
    return null;
  }

  /**
   * For a ref through an edge, the wrapped index is that of the referenced object, not of the
   * object holding the reference.
   */
  private @Nullable ObjectIndex getSelectedIndex() {
    final Object item = tree.getSelectedObject();
    if (!(item instanceof NodeRef)) {
      return null;
    }
    return new ObjectIndex(getObjectIndex((NodeRef)item, snapshot));
  }

  private @Nullable IncomingRef createDescription() {
    final Object selection = tree.getSelectedObject();
    if (!(selection instanceof ObjectRange)) {
      return null;
    }
    return ((ObjectRange)selection).createDescriptor();
  }

  private @NotNull List<TopicEntry> createHints() {
    final List<TopicEntry> list =
      List.of(new TopicEntry(HelpTopics.BIGGEST_OBJECTS,
              "Biggest objects (dominators): "
            + "view individual objects that retain most of memory"));
    if (list == null) {
      throw new IllegalStateException();
    }
    return list;
  }

  /**
   * A null marked set from the dominator view is treated as a broken state and raises
   * IllegalStateException instead of reaching the context.
   */
  private @NotNull ObjectNode getMarkedObjects() {
    final ObjectNode snapshot = dominatorInfo.getSnapshot();
    if (snapshot == null) {
      throw new IllegalStateException();
    }
    return snapshot;
  }

  /**
   * Orders items by the raw retained size of the object each NodeRef resolves to. Any item that is
   * not a NodeRef throws UnexpectedTypeException, so this comparator only works on trees whose
   * items are all NodeRefs.
   */
  private final class RetainedSizeComparator implements Comparator {
    public int compareRetained(Item o1, Item o2) {
      return MathUtil.compareLongs(retainedSizeOf(o1), retainedSizeOf(o2));
    }

    private long retainedSizeOf(Object object) {
      if (object instanceof NodeRef) {
        return snapshot.getRetainedSizeRaw(getObjectIndex((NodeRef)object, snapshot));
      }
      throw new UnexpectedTypeException(object);
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareRetained((Item)o1, (Item)o2);
    }
  }

  /**
   * Supplies roots and children from the dominator index and defines two columns. The retained
   * size column is registered through addSortedColumn, while the name column goes through plain
   * addColumn.
   */
  private final class RetainedObjectTreeModel extends AbstractTreeModel {
    private RetainedObjectTreeModel() {
      super(Item.EMPTY);
      final ColumnDefinition<Item> nameColumn = new ColumnDefinition<Item>("Name",
              new ItemComparator(snapshot), new ItemNode(session.getIcons(), snapshot));
      final ColumnDefinition<Item> sizeColumn = new ColumnDefinition<Item>("Retained Size",
              new RetainedSizeComparator(),
              new RetainedSizeCalculator(snapshot, dominatorInfo.getTotalRetained(), true),
              "Retained size of objects (in bytes)");
      addColumn(nameColumn);
      addSortedColumn(sizeColumn);
    }

    /**
     * Checks whether the resolved object is a marked root in the dominator map. isLeaf delegates
     * here, so an item counts as a leaf exactly when this returns true.
     */
    public boolean isSelectable(@NotNull Item v) {
      if (v == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (v instanceof NodeRef) {
        final int objectIndex = getObjectIndex((NodeRef)v, snapshot);
        return dominatorInfo.getIndex().getDominatorMap().isMarkedRoot(objectIndex);
      }
      throw new UnexpectedTypeException(v);
    }

    /**
     * The top level of the tree is the set of ids marked in the dominator index, ordered by
     * ItemLists.addSortedIds before conversion to an Item array.
     */
    protected @NotNull Item[] getRootNodes() {
      final ArrayList<Item> list = new ArrayList<>();
      ItemLists.addSortedIds(list, snapshot, dominatorInfo.getIndex().getMarked().toArray());
      final Item[] items = Item.toArray(list);
      if (items == null) {
        throw new IllegalStateException();
      }
      return items;
    }

    /**
     * A node's children are the ids that the dominator map lists as dominated by its resolved
     * object, ordered the same way as the roots. Non-NodeRef items throw UnexpectedTypeException.
     */
    public @NotNull Item[] getDominated(@NotNull Item item) {
      if (item == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      final ArrayList<Item> ranges = new ArrayList<Item>();
      final DominatorIndex index = dominatorInfo.getIndex();
      if (item instanceof NodeRef) {
        final int objectIndex = getObjectIndex((NodeRef)item, snapshot);
        ItemLists.addSortedIds(ranges, snapshot, index.getDominatorMap().getDominatedIds(objectIndex));
        final Item[] items = Item.toArray(ranges);
        if (items == null) {
          throw new IllegalStateException();
        }
        return items;
      }
      throw new UnexpectedTypeException(item);
    }

    @Override
    public boolean isLeaf(@NotNull Object node) {
      return isSelectable((Item)node);
    }

    @Override
    public @NotNull Object[] childrenOf(@NotNull Object node) {
      return getDominated((Item)node);
    }

    @Override
    protected @NotNull Object[] getElements() {
      return getRootNodes();
    }
  }
}
