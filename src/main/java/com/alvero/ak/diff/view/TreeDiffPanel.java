/*
 * Shows the differences between two statistics sets as a package tree. A ClassTreeIndex is built
 * over the union of both class sets. TreeDiffModel yields one root row for the index root and
 * expands package rows into sub-package rows followed by class rows. Package rows sum the count
 * and size deltas of their whole subtree recursively. NonEmptyFilter hides rows whose deltas are
 * all zero or unset. collectClasses is shared with FlatDiffPanel, so both views cover the same
 * classes.
 */
package com.alvero.ak.diff.view;

import com.alvero.actions.ExpandNodeAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.objects.ObjectInfo;
import com.alvero.ak.objects.ObjectInfoList;
import com.alvero.ak.objects.TypeOrderComparator;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.NodeFilter;
import com.alvero.ak.table.TreeScrollPane;
import com.alvero.ak.table.TreeTable;
import com.alvero.ak.table.TreeTableBuilder;
import com.alvero.component.SessionComponent;
import com.alvero.heap.stats.ClassKey;
import com.alvero.heap.stats.ClassTreeIndex;
import com.alvero.heap.stats.MemPackage;
import com.alvero.obfuscator.ClassRef;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.PopupMenus;
import com.alvero.util.CollectionUtils;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class TreeDiffPanel extends JPanel {

  private final @NotNull SessionComponent context;
  private final @NotNull TreeTable<ObjectInfo> tree;
  private final @NotNull StatisticsBase before;
  private final @NotNull StatisticsBase after;
  /**
   * Built once in the constructor from the class union; later changes to before or after do not
   * rebuild it.
   */
  private final @NotNull ClassTreeIndex rootSet;

  public TreeDiffPanel(@NotNull SessionComponent context, @NotNull StatisticsBase before, @NotNull StatisticsBase after) {
    super(new BorderLayout());
    UsageStatistics.registerComponent(this);
    this.context = context;
    this.before = before;
    this.after = after;

    // Built before the model is created, because TreeDiffModel reads rootSet when it builds rows.
    HashSet<ClassKey> classes = collectClasses(before, after);
    rootSet = new ClassTreeIndex(classes);

    tree = new TreeTableBuilder<ObjectInfo>()
        .withProvider(new TreeDiffModel())
        .withSortModeName("Class tree")
        .withSettings(context.getSettingsRegistry(), "diff-class-tree")
        .build();
    add(new TreeScrollPane(tree), BorderLayout.CENTER);

    // EXPAND_SELECTED fits a tree, while the flat view uses NO_EXPAND_FOR_A_LIST.
    PopupMenus.setActionGroup(tree, MenuBuilder.selectionMenu(context, ExpandNodeAction.ExpandMode.EXPAND_SELECTED));
    // Registered on the tree component, whereas FlatDiffPanel registers on the panel itself.
    ContextUtil.putValue(tree, DataKeys.SourceKey, this::selectedReference);
  }

  /**
   * Union of both snapshots' classes; a class present in both appears once, as judged by
   * ClassKey's equals and hashCode, and a class in only one still gets a row.
   */
  static @NotNull HashSet<ClassKey> collectClasses(@NotNull StatisticsBase before, @NotNull StatisticsBase after) {
    HashSet<ClassKey> classes = new HashSet<>();
    CollectionUtils.addAll(classes, before.getClasses());
    CollectionUtils.addAll(classes, after.getClasses());
    return classes;
  }

  private @Nullable ClassRef selectedReference() {
    ObjectInfo selected = tree.getSelectedObject();
    if (selected == null) {
      return null;
    }
    // Package rows carry a MemPackage payload, so only class rows yield a reference.
    if (selected.payload instanceof ClassKey) {
      return ((ClassKey) selected.payload).getClassFile();
    }
    return null;
  }

  public static final class NonEmptyFilter implements NodeFilter {
    /**
     * A row passes if either delta is set and non-zero; a row with +3 objects and 0 bytes stays
     * visible.
     */
    public boolean hasChanges(@NotNull ObjectInfo info) {
      return (info.threadIndex != Integer.MIN_VALUE && info.threadIndex != 0)
             || (info.sizeDelta != Long.MIN_VALUE && info.sizeDelta != 0);
    }

    @Override
    public boolean accept(@NotNull Object myNode) {
      return hasChanges((ObjectInfo) myNode);
    }
  }

  private final class TreeDiffModel extends ObjectInfoList {
    private final @NotNull CountDeltaColumn countColumn;
    private final @NotNull SizeDeltaColumn sizeColumn;

    public TreeDiffModel() {
      // The filter only hides rows: a package whose classes cancel out, such as +2 and -2 objects
      // with equal bytes, gets a zero sum and is hidden even though its children changed.
      super(new NonEmptyFilter());
      this.countColumn = new CountDeltaColumn();
      this.sizeColumn = new SizeDeltaColumn();

      addColumn(new ColumnDefinition<ObjectInfo>("Class", new TypeOrderComparator(), new ObjectLabelRenderer(context.getIcons(), false)));
      addSortedColumn(new ColumnDefinition<ObjectInfo>("Objects (+/-)", new CountDeltaComparator(), countColumn,
                                                       "Differences in number of objects"));
      addColumn(new ColumnDefinition<ObjectInfo>("Size (+/-)", new SizeDeltaComparator(), sizeColumn,
                                                      "Differences in shallow size of objects (in bytes)"));
    }

    private int countDelta(ClassKey key) {
      return after.countFor(key) - before.countFor(key);
    }

    private long sizeDelta(ClassKey value) {
      return after.sizeFor(value) - before.sizeFor(value);
    }

    /**
     * Recurses through every sub-package, so each package row costs time proportional to its whole
     * subtree, and expanding a package recomputes its children's sums.
     */
    private int totalCountDelta(MemPackage myRoot) {
      int sum = 0;
      ClassKey[] classes = myRoot.getClasses();
      for (ClassKey data : classes) {
        int countDelta = countDelta(data);
        sum += countDelta;
      }
      MemPackage[] children = myRoot.getSubPackages();
      for (MemPackage child : children) {
        sum += totalCountDelta(child);
      }
      return sum;
    }

    /**
     * Same traversal as totalCountDelta but summed in long, since byte deltas can exceed the int
     * range.
     */
    private long totalSizeDelta(MemPackage myRoot) {
      long sum = 0;
      ClassKey[] classes = myRoot.getClasses();
      for (ClassKey data : classes) {
        long sizeDelta = sizeDelta(data);
        sum += sizeDelta;
      }
      MemPackage[] children = myRoot.getSubPackages();
      for (MemPackage child : children) {
        sum += totalSizeDelta(child);
      }
      return sum;
    }

    /**
     * Leaf row; childRows returns ObjectInfo.EMPTY for it.
     */
    private ObjectInfo classRow(ClassKey data) {
      int countDelta = countDelta(data);
      long sizeDelta = sizeDelta(data);
      return new ObjectInfo(data, 0, 0L, 0L, countDelta, sizeDelta);
    }

    /**
     * For a package holding classes at +4 and -1 objects and one sub-package totalling +2, the row
     * shows +5.
     */
    private ObjectInfo groupRow(MemPackage myRoot) {
      int countDelta = totalCountDelta(myRoot);
      long sizeDelta = totalSizeDelta(myRoot);
      return new ObjectInfo(myRoot, 0, 0L, 0L, countDelta, sizeDelta);
    }

    /**
     * The tree has exactly one top-level row, for the index root; its subtree sum covers every
     * class in the union.
     */
    protected @NotNull ObjectInfo[] buildRows() {
      ObjectInfo root = groupRow(rootSet.getRoot());
      // Baselines are reset on each build from the earlier snapshot, so the columns always compare
      // against its totals.
      countColumn.setBaseline(before.getTotalObjects());
      sizeColumn.setBaseline(before.getTotalBytes());
      ObjectInfo[] result = {root};
      if (result == null) throw new IllegalStateException("Method must not return null");
      return result;
    }

    /**
     * Dispatches on payload type: packages expand, classes are leaves, and any other payload
     * throws IllegalArgumentException.
     */
    protected @NotNull ObjectInfo[] childRows(@NotNull ObjectInfo parent) {
      Object data = parent.payload;
      if (data instanceof MemPackage) {
        MemPackage myRoot = (MemPackage) data;

        List<ObjectInfo> result = new ArrayList<>();
        MemPackage[] children = myRoot.getSubPackages();
        // Sub-package rows are added before class rows, so in unsorted order packages appear above
        // classes.
        for (MemPackage child : children) {
          result.add(groupRow(child));
        }
        ClassKey[] classes = myRoot.getClasses();
        for (ClassKey data1 : classes) {
          result.add(classRow(data1));
        }

        ObjectInfo[] array = ObjectInfo.toArray(result);
        if (array != null) return array;
      } else if (data instanceof ClassKey) {
        ObjectInfo[] array = ObjectInfo.EMPTY;
        if (array != null) return array;
      } else {
        throw new IllegalArgumentException("Unknown data.myData: " + data);
      }
      throw new IllegalStateException("Method must not return null");
    }

    @Override
    protected @NotNull Object[] childrenOf(@NotNull Object parent) {
      // The cast assumes the table only passes back rows that this model created.
      ObjectInfo[] result = childRows((ObjectInfo) parent);
      if (result == null) throw new IllegalStateException("Method must not return null");
      return result;
    }

    @Override
    protected @NotNull Object[] getElements() {
      ObjectInfo[] result = buildRows();
      if (result == null) throw new IllegalStateException("Method must not return null");
      return result;
    }
  }
}
