/*
 * A tree table model whose top-level elements are the nodes added with addNode and whose children
 * come from each node's own getChildren. It defines a single "Name" column that sorts by rank
 * first and then by the nodes' compareNodes, and renders each cell by letting the node write into
 * the renderer. Activating a value calls that node's onSelect. The Object-typed overrides cast to
 * TreeNode and delegate to the typed helpers.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.CellRendererBase;
import com.alvero.ak.table.AbstractTreeModel;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.TreeTable;

import java.util.ArrayList;
import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public class TreeNodeModel extends AbstractTreeModel {
    @NotNull
    final ArrayList<TreeNode> nodes = new ArrayList<>();

    public TreeNodeModel() {
        // getElements returns a fresh copy of the node list on each call, so nodes added after
        // construction are included.
        super(TreeNode.EMPTY);
        this.addColumn(new ColumnDefinition<>("Name", new NodeComparator(), new NodeRenderer()));
    }

    @NotNull
    protected TreeNode[] getNodes() {
        // toArray builds a new array on every call, so changing the returned array does not change
        // the list.
        TreeNode[] arr = nodes.toArray(new TreeNode[0]);
        if (arr == null) throw new IllegalStateException("Method must not return null");
        return arr;
    }

    @NotNull
    protected TreeNode[] childrenOf(@NotNull TreeNode parent) {
        if (parent == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        TreeNode[] children = parent.getChildren(this);
        if (children == null) throw new IllegalStateException("Method must not return null");
        return children;
    }

    public void addNode(@NotNull TreeNode node) {
        if (node == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        // There is no duplicate check: adding the same node twice makes it appear twice among the
        // elements.
        nodes.add(node);
    }

    @Override
    @NotNull
    protected Object[] childrenOf(@NotNull Object parent) {
        if (parent == null) throw new IllegalArgumentException("Parameter 1 must not be null");
        TreeNode[] children = childrenOf((TreeNode) parent);
        if (children == null) throw new IllegalStateException("Method must not return null");
        return children;
    }

    @Override
    @NotNull
    protected Object[] getElements() {
        TreeNode[] arr = getNodes();
        if (arr == null) throw new IllegalStateException("Method must not return null");
        return arr;
    }

    private static final class NodeComparator implements Comparator {
        public int compareNodes(@NotNull TreeNode a, @NotNull TreeNode b) {
            if (a == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (b == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            int r1 = a.getRank();
            int r2 = b.getRank();
            // Rank is compared first, with lower ranks sorting before higher ones. For example,
            // ranks 1 and 2 give a negative result whatever the names, and only equal ranks fall
            // through to compareNodes.
            if (r1 == r2) {
                return a.compareNodes(b);
            }
            return Integer.compare(r1, r2);
        }

        @Override
        public int compare(@NotNull Object a, @NotNull Object b) {
            if (a == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (b == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            return compareNodes((TreeNode) a, (TreeNode) b);
        }
    }

    private static final class NodeRenderer extends CellRendererBase {
        @Override
        protected final void render(@NotNull CellContext ctx) {
            if (ctx == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            ((TreeNode) ctx.value).render(this);
        }

        protected void onActivated(@NotNull TreeTable<?> table, @NotNull TreeNode value) {
            if (table == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (value == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            value.onSelect();
        }

        @Override
        protected void performAction(@NotNull TreeTable table, @NotNull Object value) {
            if (table == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (value == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            // Narrows the value to TreeNode and hands it to onActivated, which calls the node's
            // onSelect.
            onActivated(table, (TreeNode) value);
        }
    }
}
