/*
 * Shows how a fixed set of selected heap objects is kept alive, as a tree whose rows either group
 * those objects by what retains them or follow reference chains that have no single dominator. The
 * selection is taken once as an id array, and every group row refers to it as a start-to-end slice
 * of that array plus a depth that counts dominator steps upward. PathTreeModel supplies the rows:
 * createRoots yields one row covering the whole array, isLeaf decides which rows may expand, and
 * childrenOf sends group rows to createChildren and chain rows to their stored children. The
 * columns show object count against the array length, retained size against the total computed in
 * the constructor, and dominator count. A popup action opens the dominators of a selected group in
 * a new tab.
 */
package com.alvero.ak.diff.view;

import com.alvero.actions.ExpandNodeAction.ExpandMode;
import com.alvero.actions.MenuBuilder;
import com.alvero.actions.SelectedObjectsClassAction;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoList;
import com.alvero.ak.objects.TypeOrderComparator;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.FilterOptions;
import com.alvero.ak.table.NodeFilter;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ChainNode;
import com.alvero.heap.stats.ClassInfo;
import com.alvero.heap.stats.HeapSnapshot;
import com.alvero.heap.stats.NoDominatorFinder;
import com.alvero.heap.stats.ObjectNode;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.FocusStateStack;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.Icons;
import com.alvero.ui.IncomingRef;
import com.alvero.ui.MemoryProfilingPanel;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.Spacing;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.TextStyles;
import com.alvero.ui.TopicEntry;
import com.alvero.util.Checks;
import com.alvero.util.MessageDialogs;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * "Merged paths" panel
 */
public final class MergedPathsPanel extends JPanel {
  public static final TopicEntry MERGED_PATHS = new TopicEntry(HelpTopics.MERGED_PATHS, "Merged paths");

  private final SessionComponent session;
  private final HeapSnapshot heap;

  /**
   * Every GroupRange start and end used by this panel indexes into this array, so it must stay
   * unchanged for the panel's lifetime.
   */
  private final int[] selectedIds;

  private final TreeTable<ObjectInfo> tree;
  /**
   * Used both as the percentage base of the retained size column and as the clamp limit for
   * approximate child sizes in createChildren.
   */
  private final long totalRetainedSize;

  public MergedPathsPanel(@NotNull SessionComponent session, @NotNull HeapSnapshot heap, @NotNull ObjectNode selection) {
    super(new GridBagLayout());
    UsageStatistics.registerComponent(this);
    this.session = session;
    this.heap = heap;
    selectedIds = selection.toArray();
    // Computed once here because the root row and every child row's clamp reuse it.
    totalRetainedSize = this.heap.getSizeCalculator().sizeOfIds(selectedIds);

    final PathTreeModel provider = new PathTreeModel(new RetainedObjectFilter());

    tree = new TreeTableBuilder<ObjectInfo>()
        .withProvider(provider)
        .withSortModeName("Merged paths")
        .withSettings(session.getSettingsRegistry(), "merged-paths")
        .build();
    tree.addEventListener(FilterOptions.EXISTING_NARROWED);
    add(new TreeScrollPane(tree), new GridConstraints(0, 2, 2, 1, 1, 1, Anchor.CENTER, Fill.BOTH));

    final ActionGroup actions = new ActionGroup();
    // The standard selection menu is copied action by action so that the dominators action can be
    // inserted directly after each SelectedObjectsClassAction rather than at the end.
    for (ToolbarAction action : MenuBuilder.selectionMenu(session, ExpandMode.EXPAND_SELECTED).getActions()) {
      actions.add(action);
      if (action instanceof SelectedObjectsClassAction) {
        actions.add(new SelectionDominatorsAction());
      }
    }

    PopupMenus.setActionGroup(tree, actions);

    // The context values are suppliers, so title, selection info and ids are recomputed from the
    // current tree selection each time they are asked for.
    ContextUtil.putValue(tree, DataKeys.TextKey, this::getTitle);

    ContextUtil.putValue(tree, DataKeys.BindingsKey, () -> List.of(MERGED_PATHS));
    ContextUtil.putValue(tree, DataKeys.SelectionKey, this::createInfo);
    ContextUtil.putValue(tree, DataKeys.ObjectKey, this::getSelectedIds);
  }

  private final class SelectionDominatorsAction extends ToolbarAction {

    {
      setDescription("View dominators of the selected objects in new tab");
    }

    @Nullable
    private ObjectNode findSelection() {
      ObjectInfo selectedObject = getSelectedItem();
      if (selectedObject == null) return null;
      Object payload = selectedObject.payload;

      if (!(payload instanceof RetainedGroups.GroupRange)) return null;
      RetainedGroups.GroupRange range = (RetainedGroups.GroupRange) payload;
      if (range.depth <= 1) return null;
      ObjectNode dominators = dominatorsOf(range);
      if (dominators.isEmpty()) {
        heap.releaseMarker(dominators);
        return null;
      }
      return dominators;
    }

    @NotNull
    private ObjectNode requireSelection() {
      @Nullable ObjectNode selection = findSelection();
      if (selection == null) {
        Checks.reportNull();
      }
      if (selection == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return selection;
    }

    @Override
    public void perform(@NotNull DataContext ctx) {
      if (ctx == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      ObjectNode selection = requireSelection();
      if (selection.isEmpty()) {
        MessageDialogs.showInfo("No objects to open");
        return;
      }
      TabbedPane tabs = ctx.requireValue(DataKeys.TabbedKey);
      // The focus state is saved before the tab is added, since adding the tab can move focus away
      // from this tree.
      FocusStateStack.saveStateOf(ctx);
      tabs.addTab("Dominators", new MemoryProfilingPanel(session, heap.getDatabase(), selection, "Dominators of the selection in Merged paths"));
    }

    @Override
    public void prepare(@NotNull DataContext ctx) {
      if (ctx == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      // prepare computes a fresh marker only to enable the action and label it, then releases it;
      // perform computes its own marker again.
      ObjectNode selection = findSelection();
      setEnabled(selection != null);
      StringBuilder text = new StringBuilder("Selection Dominators");
      if (selection != null) {
        text.append(": ");
        ClassInfo targetClass;
        // The label names only the class of the first dominator; a dominator that is itself a
        // class object is labelled with "class " and the class it represents, not java.lang.Class.
        int instance = selection.first();
        if (heap.isClassObject(instance)) {
          text.append("class ");
          targetClass = heap.getClassInfo(instance);
        } else {
          targetClass = heap.getClassInfoOf(instance);
        }
        text.append(StringUtils.truncate(targetClass.getSignature(), 50));
        heap.releaseMarker(selection);
      }
      setText2(text.toString());
    }
  }

  @NotNull
  private ObjectNode dominatorsOf(@NotNull RetainedGroups.GroupRange range) {
    if (range == null) {
      throw new IllegalArgumentException("Parameter 1 must not be null");
    }
    ObjectNode dominators = heap.acquireMarker();
    for (int pos = range.start; pos < range.end; pos++) {
      int instance = selectedIds[pos];
      for (int i = 0; i < range.depth - 1; i++) {
        instance = heap.getDominator(instance);
        if (instance == 0) {
          break;
        }
      }
      dominators.markIfNonZero(instance);
    }
    if (dominators == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return dominators;
  }

  @Nullable
  private String getTitle() {
    ObjectInfo info = getSelectedItem();
    if (info == null) {
      return null;
    }
    if (info.payload instanceof RetainedGroups.GroupRange) {
      RetainedGroups.GroupRange range = (RetainedGroups.GroupRange) info.payload;
      if (range.isSpecial()) return null;
      return range.getClassFile().getDisplayName();
    } else if (info.payload instanceof ChainNode) {
      ChainNode node = (ChainNode) info.payload;
      return node.getOwner().getClassFile().getDisplayName();
    }
    return null;
  }

  @Nullable
  private IncomingRef createInfo() {
    ObjectInfo selection = getSelectedItem();
    if (selection == null) {
      return null;
    }
    if (selection.payload instanceof RetainedGroups.GroupRange) {
      final RetainedGroups.GroupRange range = (RetainedGroups.GroupRange) selection.payload;
      return new IncomingRef() {

        @Override
        public String getTitle() {
          return range.isSpecial() ? "Objects" : "Accessible via '" + range.getClassFile().getDisplayName() + "'";
        }

        @Override
        public String getDescription() {
          return range.isSpecial() ? "Objects" : "Accessible via '" + range.getClassFile().getFullName() + "'";
        }

        @Override
        public void collect(@NotNull ObjectNode nodes) {
          if (nodes == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          for (int pos = range.start; pos < range.end; pos++) {
            int instance = selectedIds[pos];
            nodes.mark(instance);
          }
        }
      };
    }
    return null;
  }

  @NotNull
  private int[] getSelectedIds() {
    int[] ids = selectedIds;
    if (ids == null) {
      throw new IllegalStateException("Method must not return null");
    }
    return ids;
  }

  private ObjectInfo getSelectedItem() {
    return tree.getSelectedObject();
  }

  /**
   * Rows carry either a GroupRange or a ChainNode payload. The row fields are reused as columns:
   * count holds objects, retainedSize holds the retained size (negative means approximate) and threadIndex
   * holds the dominator count.
   */
  private final class PathTreeModel extends ObjectInfoList {
    /**
     * The filter is passed to ObjectInfoList, which is expected to apply it when showing rows.
     */
    public PathTreeModel(NodeFilter<ObjectInfo> filter) {
      super(filter);

      final Icons palette = session.getIcons();
      ColumnDefinition<ObjectInfo> name = new ColumnDefinition<>("Name", new TypeOrderComparator(), new ObjectLabelRenderer<ObjectInfo>(palette, true) {
        @Override
        protected final void render(@NotNull CellContext<? extends ObjectInfo> ctx) {
          if (ctx == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          ObjectInfo obj = ctx.value;

          // Chain rows show the owning instance, prefixed by a hint when the chain starts at a
          // root.
          if (obj.payload instanceof ChainNode) {
            ChainNode node = (ChainNode) obj.payload;
            setForeground(palette.textColor);
            appendGap(Spacing.GAP_SMALL);
            if (node.isRoot()) {
              append("statics or constant pool of ", TextStyles.HINT);
            }
            renderInstance(node.getOwner());
            return;
          }

          // Special group kinds are checked in a fixed order and the first match prints a note
          // instead of a class name, so a range matching several flags shows only the earliest
          // note.
          final RetainedGroups.GroupRange range = (RetainedGroups.GroupRange) obj.payload;
          if (range.isRoots()) {
            appendNote("<Objects are GC roots>");
            return;
          }
          if (range.isMultiple()) {
            appendNote("<Retained from several objects simultaneously (don't have a dominator)>");
            return;
          }
          if (range.isFinalizer()) {
            appendNote("<Objects pending finalization>");
            return;
          }
          if (range.isUnreachable()) {
            appendNote("<Objects unreachable from GC roots>");
            return;
          }
          if (range.isAll()) {
            appendNote("<All the objects>");
            return;
          }
          if (range.hasSubgroups()) {
            appendNote("<Objects are retained by instances of several classes>");
            return;
          }
          if (range.hasStaticSubgroups()) {
            appendNote("<Static fields and constant pool entries>");
            return;
          }
          // Rows directly under a subgroup or static-subgroup parent are drawn without the leading
          // gap; every other ordinary group row gets the gap.
          boolean space = true;
          ObjectInfo parent = (ObjectInfo) PathTreeModel.this.getParent(obj);
          if (parent != null) {
            RetainedGroups.GroupRange parentRange = (RetainedGroups.GroupRange) parent.payload;
            if (parentRange.hasSubgroups() || parentRange.hasStaticSubgroups()) {
              space = false;
            }
          }
          if (space) {
            setForeground(palette.textColor);
            appendGap(Spacing.GAP_SMALL);
          }
          if (range.group.isStaticGroup()) {
            append("statics or constant pool of ", TextStyles.HINT);
          }
          super.render(ctx);
        }
      });

      final CountValueColumn objects;
      objects = new CountValueColumn() {
        @Override
        protected void update(@NotNull ObjectInfo value) {
          if (value == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          // Chain rows and the subgroup placeholder rows, which createChildren builds with count
          // Integer.MAX_VALUE, are left blank in the Objects column.
          if (value.payload instanceof ChainNode) return;
          if (value.count == Integer.MAX_VALUE) return;
          super.update(value);
        }
      };

      // The Objects total is the size of the whole selection, so a group of 30 out of 120 selected
      // objects is shown against 120.
      objects.setDelay(selectedIds.length);

      RetainedSizeCell retained = new RetainedSizeCell() {

        @Override
        protected void renderRetained(@NotNull ObjectInfo value) {
          if (value == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          if (value.payload instanceof ChainNode) {
            return;
          }
          // A negative size marks an approximate value; it is shown with the approximation prefix
          // and its absolute value, so -4000 renders as about 4000.
          long retainedSize = value.retainedSize;
          if (retainedSize < 0L) {
            addPrefix("\u2248 ");
          }
          setValue(Math.abs(retainedSize));
          setTotal(baseRetained);
        }
      };
      retained.setBaseRetained(totalRetainedSize);
      final CountValueColumn dominators = new CountValueColumn() {
        @Override
        protected void update(@NotNull ObjectInfo value) {
          if (value == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
          }
          if (value.payload instanceof ChainNode) return;

          // The dominator count is stored in threadIndex; 0 leaves the cell empty instead of
          // showing a zero.
          int count = value.threadIndex;
          if (count > 0) {
            setValue(count);
          }
        }
      };
      addColumn(name);
      addColumn(new ColumnDefinition<>("Objects", new ClassIdComparator(), objects, "Number of target objects"));
      // Retained Size is the column the tree is sorted by at first.
      addSortedColumn(new ColumnDefinition<ObjectInfo>("Retained Size", new ObjectListPanel.RetainedSizeComparator(), retained, "Retained size of target objects (in bytes)"));
      addColumn(new ColumnDefinition<>("Dominators", new CountDeltaComparator(), dominators, "Number of dominators.\nTo open the dominators, use 'Selection Dominators' action in popup menu."));
    }

    /**
     * A group row with several retainers always expands into chains, and roots, finalizer and
     * unreachable rows never expand. Otherwise a row is a leaf when allReachDepth is set, or when
     * it sits directly under a subgroup or static-subgroup parent; static-subgroup rows and rows
     * without a group parent, such as the root, stay expandable. A chain row is a leaf only when
     * it has no children, and any other payload type throws.
     */
    public boolean isLeaf(@NotNull ObjectInfo node) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (node.payload instanceof RetainedGroups.GroupRange) {
        RetainedGroups.GroupRange range = (RetainedGroups.GroupRange) node.payload;
        if (range.isMultiple()) {
          return false;
        }
        if (range.isRoots() || range.isFinalizer() || range.isUnreachable()) {
          return true;
        }
        if (range.allReachDepth) return true;
        if (range.hasStaticSubgroups()) return false;
        ObjectInfo parent = (ObjectInfo) getParent(node);
        if (parent == null) {
          return false;
        }
        if (!(parent.payload instanceof RetainedGroups.GroupRange)) {
          return false;
        }
        RetainedGroups.GroupRange parentRange = (RetainedGroups.GroupRange) parent.payload;
        return parentRange.hasSubgroups() || parentRange.hasStaticSubgroups();
      } else if (node.payload instanceof ChainNode) {
        return ((ChainNode) node.payload).children.isEmpty();
      } else {
        throw new UnexpectedTypeException(node.payload);
      }
    }

    @NotNull
    protected ObjectInfo[] createRoots() {
      // The single root covers the whole id array with the ALL group and depth 1, meaning zero
      // dominator steps above the selected objects.
      RetainedGroups.GroupRange range = new RetainedGroups.GroupRange(heap, selectedIds, RetainedGroups.ALL, 0, selectedIds.length, 1);
      ObjectInfo[] objectInfos = new ObjectInfo[]{
        new ObjectInfo(range, selectedIds.length, totalRetainedSize, totalRetainedSize, 0, 0)
      };
      if (objectInfos == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return objectInfos;
    }

    @NotNull
    protected ObjectInfo[] childrenOf(@NotNull ObjectInfo node) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (isLeaf(node)) {
        ObjectInfo[] empty = ObjectInfo.EMPTY;
        if (empty != null) {
          return empty;
        }
      } else if (node.payload instanceof ChainNode) {
        ChainNode chainNode = (ChainNode) node.payload;
        ObjectInfo[] objectInfos = toNodes(chainNode.children);
        if (objectInfos != null) {
          return objectInfos;
        }
      } else {
        ObjectInfo[] objectInfos = createChildren((RetainedGroups.GroupRange) node.payload);
        if (objectInfos != null) {
          return objectInfos;
        }
      }
      throw new IllegalStateException("Method must not return null");
    }

    @Override
    public boolean isLeaf(@NotNull Object node) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      return isLeaf((ObjectInfo) node);
    }

    @Override
    @NotNull
    protected Object[] childrenOf(@NotNull Object node) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      ObjectInfo[] objectInfos = childrenOf((ObjectInfo) node);
      if (objectInfos == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return objectInfos;
    }

    @Override
    @NotNull
    protected Object[] getElements() {
      ObjectInfo[] roots = createRoots();
      if (roots == null) {
        throw new IllegalStateException("Method must not return null");
      }
      return roots;
    }
  }


  /**
   * Builds the child rows of a group row in one of four ways, depending on whether the range has
   * several retainers, subgroups, static subgroups, or none of these.
   */
  private ObjectInfo[] createChildren(RetainedGroups.GroupRange parent) {
    if (parent.isMultiple()) {
      ObjectNode elements = heap.acquireMarker();
      for (int pos = parent.start; pos < parent.end; pos++) {
        int instance = selectedIds[pos];
        // Objects are walked up depth - 2 steps, one fewer than dominatorsOf uses, so the chain
        // search targets the level the row itself groups; with depth 3 each id moves up only once.
        for (int i = 0; i < parent.depth - 2; i++) {
          instance = heap.getDominator(instance);
          if (instance == 0) break;
        }
        if (instance != 0) {
          elements.mark(instance);
        }
      }
      ObjectNode roots = heap.acquireMarker();
      roots.markAll(heap.getDominatorRoots());
      // Reference chains are searched from the dominator-tree roots down to the marked objects,
      // and both markers are released once the chains are built.
      final ArrayList<ChainNode> lines = NoDominatorFinder.findNoDominatorChains(roots, elements, heap);
      heap.releaseMarker(roots);
      heap.releaseMarker(elements);
      return toNodes(lines);
    } else if (parent.hasSubgroups()) {
      RetainedGroups.Group[] subgroups = parent.group.subgroups;
      if (subgroups == null) {
        Checks.reportNull();
      }
      ObjectInfo[] objectInfos = new ObjectInfo[subgroups.length];
      for (int i = 0; i < objectInfos.length; i++) {
        // Subgroup rows carry only their group: an empty 0..0 slice with depth 0, count
        // Integer.MAX_VALUE so the Objects column stays blank, and -1 in the size field.
        objectInfos[i] = new ObjectInfo(new RetainedGroups.GroupRange(heap, selectedIds, subgroups[i], 0, 0, 0), Integer.MAX_VALUE, 0, -1, 0, 0);
      }
      return objectInfos;
    } else if (parent.hasStaticSubgroups()) {
      RetainedGroups.Group[] staticSubgroups = parent.group.staticSubgroups;
      if (staticSubgroups == null) {
        Checks.reportNull();
      }
      ObjectInfo[] objectInfos = new ObjectInfo[staticSubgroups.length];
      for (int i = 0; i < objectInfos.length; i++) {
        objectInfos[i] = new ObjectInfo(new RetainedGroups.GroupRange(heap, selectedIds, staticSubgroups[i], 0, 0, 0), Integer.MAX_VALUE, 0, -1, 0, 0);
      }
      return objectInfos;
    } else {
      // An empty slice cannot be split into further groups.
      if (parent.start == parent.end) return ObjectInfo.EMPTY;

      RetainedGroups retainedGroups = new RetainedGroups(selectedIds, heap, parent);
      RetainedGroups.GroupRange[] groupRanges = retainedGroups.getGroupRanges();

      ArrayList<ObjectInfo> nodes = new ArrayList<>(groupRanges.length);

      for (RetainedGroups.GroupRange childRange : groupRanges) {
        // Child ranges with no objects are left out, so the returned array can be shorter than
        // groupRanges.
        if (childRange.end == childRange.start) continue;

        int dominators;
        // The dominator marker is used only for its count, and try-with-resources closes it even
        // if getCount throws.
        try (final ObjectNode dominatorsNodes = dominatorsOf(childRange)) {
          dominators = dominatorsNodes.getCount();
        }
        ObjectInfo childNode = new ObjectInfo(childRange, childRange.end - childRange.start, 0,
            Math.max(childRange.retainedSize, -totalRetainedSize), dominators, 0);
        nodes.add(childNode);
      }
      return ObjectInfo.toArray(nodes);
    }
  }

  private ObjectInfo[] toNodes(ArrayList<ChainNode> lines) {
    // Chain rows carry only the ChainNode; every numeric field is 0, and the columns skip chain
    // rows anyway.
    ObjectInfo[] objectInfos = new ObjectInfo[lines.size()];
    for (int i = 0; i < lines.size(); i++) {
      objectInfos[i] = new ObjectInfo(lines.get(i), 0, 0, 0, 0, 0);
    }
    return objectInfos;
  }

  private static final class RetainedObjectFilter implements NodeFilter {
    public boolean matches(@NotNull ObjectInfo node) {
      if (node == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      if (node.payload instanceof ChainNode) return true;
      // Chain rows are always kept. A group row is hidden only when its count is 0 and both
      // threadIndex and sizeDelta are 0 or their type's MIN_VALUE.
      return !(node.count == 0 && (node.threadIndex == Integer.MIN_VALUE || node.threadIndex == 0)
          && (node.sizeDelta == Long.MIN_VALUE || node.sizeDelta == 0));
    }

    @Override
    public boolean accept(@NotNull Object o) {
      if (o == null) {
        throw new IllegalArgumentException("Parameter 1 must not be null");
      }
      return matches((ObjectInfo) o);
    }
  }
}
