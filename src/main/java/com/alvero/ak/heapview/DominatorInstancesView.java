/*
 * Shows where one class sits in the class hierarchy relative to the classes of a set of marked
 * objects. The tree model rebuilds the superclass chain from selectedId on every query. The root
 * is the topmost ancestor, and each class on the chain above selectedId has exactly one child
 * leading back toward selectedId. Every other node, including the selected class, branches out to
 * the classes in rootIds that extend it directly. After construction the node matching selectedId
 * is found by a tree walk, then expanded and selected. Selecting a node publishes a filter that
 * narrows the marked objects to instances of exactly that class.
 */
package com.alvero.ak.heapview;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ReferenceFilter;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.Spacing;
import com.alvero.ui.TopicEntry;
import com.alvero.ui.TextStyles;
import com.alvero.ui.SwingUtils;
import com.alvero.ak.detailtabs.ComponentSource;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.export.ReportName;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.NodeVisitor;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.util.Holder;
import com.alvero.snapshot2.BitMarkerIterator;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.obfuscator.ClassRef;
import com.alvero.component.SessionComponent;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tree built from the chain that starts at selectedId and follows snapshot.getSuperClassId
 * until it reaches 0, plus the ids in rootIds. The node whose objectId equals selectedId starts
 * expanded and selected, and its name is highlighted.
 */
public final class DominatorInstancesView implements ComponentSource<DominatorInstancesView.ObjectNode> {
  private final JComponent component;
  private final @NotNull TreeTable<ObjectNode> tree;
  private final @NotNull HeapSnapshot snapshot;
  private final int selectedId;
  /**
   * Holds the class ids of the objects in marked. These are the only classes offered as children
   * beyond the superclass chain.
   */
  private final int[] rootIds;
  private final @NotNull com.alvero.heap.stats.ObjectNode marked;
  private final @Nullable ReferenceFilter decorator;
  private final @NotNull Icons icons;

  public DominatorInstancesView(@NotNull SessionComponent session, @NotNull HeapSnapshot snapshot, int id, 
      @NotNull com.alvero.heap.stats.ObjectNode marked, @NotNull ReportName reportName, 
      @Nullable ReferenceFilter decorator, String name)
  {
    this.icons = session.getIcons();
    this.snapshot = snapshot;
    selectedId = id;
    this.marked = marked;
    this.decorator = decorator;
    // Computed before the tree is built, because ClassTreeModel reads rootIds, selectedId and
    // snapshot whenever the tree queries it.
    rootIds = snapshot.classesOf(marked).toArray();
    tree = new TreeTableBuilder<ObjectNode>()
        .withProvider(new ClassTreeModel()).withName(name)
        .withSortMode(reportName).withAutoExpand()
        .withSettings(session.getSettingsRegistry(), "dominators")
        .build();
    final TreeScrollPane scrollPane = new TreeScrollPane(tree);
    ContextUtil.putValue(tree, DataKeys.SourceKey, this::getSelectedNodeInfo);
    ContextUtil.putValue(tree, DataKeys.BindingsKey, this::createHints);
    ContextUtil.putValue(tree, DataKeys.SelectionKey, this::createFilter);
    ContextUtil.putValue(tree, DataKeys.ObjectKey, this::getMarkedObjects);
    PopupMenus.setActionGroup(tree, MenuBuilder.selectionMenu(session, ExpandNodeAction.ExpandMode.EXPAND_SELECTED));
    this.component = scrollPane;
    // Runs last because it walks the finished tree model and selects a node in the built tree.
    selectInitialNode();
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
  public final @NotNull TreeTable<ObjectNode> getTreeTable() {
    final TreeTable<ObjectNode> tree = this.tree;
    if (tree == null) {
      throw new IllegalStateException();
    }
    return tree;
  }
  
  /**
   * Walks the model until it finds a node whose objectId equals selectedId. Returning false from
   * accept stops the walk, and the Holder carries the match out of the anonymous visitor. If no
   * node matches, nothing is expanded or selected.
   */
  private void selectInitialNode() {
    final Holder<ObjectNode> holder = new Holder<>();
    new NodeVisitor(tree.getTreeModel()) {
      protected boolean accept(@NotNull ObjectNode node) {
        if (node == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (node.objectId == selectedId) {
          holder.set(node);
          return false;
        }
        return true;
      }

      @Override
      protected boolean accept(@NotNull Object node) {
        return accept((ObjectNode)node);
      }
    }.visit();
    final ObjectNode node = holder.get();
    if (node == null) {
      return;
    }
    tree.expandObject(node);
    tree.selectObject(node);
    SwingUtils.scrollToSelection(tree);
  }

  /**
   * The returned filter captures the selected node, so it keeps describing that class even if the
   * selection changes later.
   */
  private @Nullable IncomingRef createFilter() {
    final ObjectNode selected = tree.getSelectedObject();
    if (selected == null) {
      return null;
    }
    return new IncomingRef() {
      @Override
      public String getTitle() {
        return "Instances of '" + selected.getTypeName() + "'";
      }

      @Override
      public String getDescription() {
        return "Instances of class '" + selected.getClassName() + "'";
      }

      // Marks every object in marked whose class id equals the selected class id, then intersects
      // with marked, which also drops any prior marks outside that set. Instances of subclasses
      // are not included, because only exact class ids are compared.
      @Override
      public void collect(@NotNull com.alvero.heap.stats.ObjectNode marks) {
        if (marks == null) {
          throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        final BitMarkerIterator iter = marked.iterator();
        while (iter.advance()) {
          final int value = iter.getMyValue();
          if (selected.objectId == snapshot.getClassId(value)) {
            marks.mark(value);
          }
        }
        marks.intersect(marked);
      }
    };
  }

  private @NotNull List<TopicEntry> createHints() {
    final List<TopicEntry> list = List.of(new TopicEntry(HelpTopics.CLASS_HIERARCHY, "Class hierarchy"));
    if (list == null) {
      throw new IllegalStateException();
    }
    return list;
  }

  /**
   * Hands the selected class's ClassRef to the context, or null when nothing is selected.
   */
  private @Nullable ClassRef getSelectedNodeInfo() {
    final ObjectNode selected = tree.getSelectedObject();
    if (selected == null) {
      return null;
    }
    return selected.getClassKey().getClassFile();
  }

  private @NotNull com.alvero.heap.stats.ObjectNode getMarkedObjects() {
    final com.alvero.heap.stats.ObjectNode marked = this.marked;
    if (marked == null) {
      throw new IllegalStateException();
    }
    return marked;
  }

  private final class ClassTreeModel extends AbstractTreeModel {
    private ClassTreeModel() {
      super(new ObjectNode[0]);
      // The name column sorts case-insensitively by full class name. Its renderer draws the class
      // icon, then the name (highlighted only for the class with id selectedId), then lets the
      // optional decorator add to the cell.
      final ColumnDefinition<ObjectNode> nameColumn = new ColumnDefinition<ObjectNode>(
        "Name", (first, second) -> first.getClassName().compareToIgnoreCase(second.getClassName()),
        new CellRendererBase<ObjectNode>() {
          @Override
          protected final void render(@NotNull CellContext<? extends ObjectNode> cell) {
            if (cell == null) {
              throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            append(icons.classIcon);
            append(Spacing.GAP_SMALL);
            final ObjectNode value = cell.value;
            append(value.getClassName(),
                value.objectId == selectedId ? TextStyles.HIGHLIGHT : TextStyles.PLAIN);
            if (decorator != null) {
              decorator.decorate(this, snapshot, value.objectId);
            }
          }
        });
      addColumn(nameColumn);
    }

    /**
     * Decides whether a node has no children, mirroring getSubclasses. A node is not a leaf if
     * some class on the chain from selectedId upward, or some id in rootIds, has it as its direct
     * superclass. For a chain C (selected) → B → A → 0, node A is matched when the walk reaches B,
     * so A is not a leaf. Node C is a leaf unless some root id extends C.
     */
    public boolean isCandidate(@NotNull ObjectNode node) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      final int objectId = node.objectId;
      int objectIndex = selectedId;
      while (objectIndex != 0) {
        if (snapshot.getSuperClassId(objectIndex) == objectId) {
          return false;
        }
        objectIndex = snapshot.getSuperClassId(objectIndex);
      }
      for (int index2 : rootIds) {
        if (snapshot.getSuperClassId(index2) == objectId) {
          return false;
        }
      }
      return true;
    }

    /**
     * Climbs from selectedId to the class whose superclass id is 0 and makes it the only root.
     * With C → B → A → 0 the root is A. If selectedId's superclass is 0, the selected class is its
     * own root.
     */
    protected @NotNull ObjectNode[] getRootElements() {
      final List<ObjectNode> list = new ArrayList<>();
      int objectIndex = selectedId;
      while (snapshot.getSuperClassId(objectIndex) != 0) {
        objectIndex = snapshot.getSuperClassId(objectIndex);
      }
      list.add(new ObjectNode(snapshot, objectIndex));
      final ObjectNode[] objectNodes = list.toArray(new ObjectNode[0]);
      if (objectNodes == null) {
        throw new IllegalStateException();
      }
      return objectNodes;
    }

    /**
     * A node on the chain above selectedId gets one child, the chain class directly beneath it,
     * and the loop stops there. Only when no chain class extends the node are the rootIds that
     * extend it directly listed. For the chain above, B yields [C], while C yields its direct
     * subclasses among the marked classes.
     */
    public @NotNull ObjectNode[] getSubclasses(@NotNull ObjectNode node) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      final List<ObjectNode> list = new ArrayList<>();
      final int objectId = node.objectId;
      int objectIndex = selectedId;
      while (objectIndex != 0) {
        if (snapshot.getSuperClassId(objectIndex) == objectId) {
          list.add(new ObjectNode(snapshot, objectIndex));
          break;
        }
        objectIndex = snapshot.getSuperClassId(objectIndex);
      }
      if (list.isEmpty()) {
        for (int index : rootIds) {
          if (snapshot.getSuperClassId(index) == objectId) {
            list.add(new ObjectNode(snapshot, index));
          }
        }
      }
      final ObjectNode[] objectNodes = list.toArray(new ObjectNode[0]);
      if (objectNodes == null) {
        throw new IllegalStateException();
      }
      return objectNodes;
    }

    @Override
    public boolean isLeaf(@NotNull Object node) {
      return isCandidate((ObjectNode)node);
    }

    @Override
    public @NotNull Object[] childrenOf(@NotNull Object node) {
      return getSubclasses((ObjectNode)node);
    }

    @Override
    protected @NotNull Object[] getElements() {
      return getRootElements();
    }
  }
  
  /**
   * Tree item for a class id. Names are looked up in the snapshot on every call rather than
   * cached, and getClassName also serves as the name column's sort key.
   */
  public static final class ObjectNode {
    private final @NotNull HeapSnapshot snapshot;
    final int objectId;

    public ObjectNode(@NotNull HeapSnapshot snapshot, int objectId) {
      if (snapshot == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      this.snapshot = snapshot;
      this.objectId = objectId;
    }

    public String getClassName() {
      return getClassKey().getClassFile().getFullName();
    }

    public String getTypeName() {
      return getClassKey().getClassFile().getSimpleName();
    }

    private ClassKey getClassKey() {
      return snapshot.getClassInfo(objectId).getClassKey();
    }
  }
}
