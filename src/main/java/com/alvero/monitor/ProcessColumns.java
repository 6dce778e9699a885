/*
 * Defines the four columns of a process tree table over Node values: name, CPU usage, user and
 * PID, each pairing a sort comparator with a renderer or value calculator. Only ProcessNode rows
 * carry process data. Other nodes get fixed sort keys (-1 for CPU, 0 for PID, null for user) and
 * empty cells. The name column instead groups rows by each node's sort order before comparing
 * names, and the PID column is set to sort ascending.
 */
package com.alvero.monitor;

import com.alvero.api.ControllerUtil;
import com.alvero.attach.ProcessInfo2;
import com.alvero.ui.CellRendererBase;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ak.table.CellContext;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.ak.table.SortOrder;
import com.alvero.ak.table.TreeTable;
import com.alvero.util.BoolFlag;
import com.alvero.util.MathUtil;

import java.util.Comparator;

import org.jetbrains.annotations.NotNull;

public final class ProcessColumns extends ColumnModel<Node> {
    public ProcessColumns() {
        addColumn(new ColumnDefinition<>("Name", new NameComparator(), new NameColumn()));
        // Non-process rows sort as -1, below any process whose usage is 0 or more; the comparator
        // passes a null flag, so sorting does not use the refresh signal the CPU cell relies on.
        addColumn(new ColumnDefinition<>("CPU", Comparator.comparingInt((Node o) -> o instanceof ProcessNode ? ((ProcessNode) o).getCpuUsage((BoolFlag) null) : -1), new CpuColumn(), "Process CPU usage"));
        // Rows that are not a ProcessNode compare as a null user, and MathUtil.compareNullable
        // decides where nulls fall relative to real names.
        addColumn(new ColumnDefinition<>("User", (o1, o2) -> MathUtil.compareNullable(o1 instanceof ProcessNode ? ((ProcessNode) o1).getProcessInfo().user : null, o2 instanceof ProcessNode ? ((ProcessNode) o2).getProcessInfo().user : null), new UserColumn(), "Process user"));
        // Non-process rows use 0 as their PID key, so in the default ascending order they come
        // before any process with a PID above 0.
        addColumn(new ColumnDefinition<>("PID", Comparator.comparingInt((Node o) -> o instanceof ProcessNode ? ((ProcessNode) o).getProcessInfo().pid : 0), new PidColumn(), "Process ID").withSortOrder(SortOrder.ASC));
    }

    /**
     * Raw Comparator for the name column: compare casts both values to Node, so any other value
     * type fails with ClassCastException.
     */
    private static final class NameComparator implements Comparator {
        public int compareNodes(@NotNull final Node o1, @NotNull final Node o2) {
            if (o1 == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (o2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            final int group1 = o1.getSortOrder();
            final int group2 = o2.getSortOrder();
            // Group order wins over names: with sort orders 1 and 2 the result is negative
            // whatever the names, and only equal groups fall through to compareByName.
            if (group1 == group2) return o1.compareByName(o2);
            return Integer.compare(group1, group2);
        }

        @Override
        public int compare(@NotNull final Object o1, @NotNull final Object o2) {
            if (o1 == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (o2 == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            return compareNodes((Node) o1, (Node) o2);
        }
    }

    private static final class NameColumn extends CellRendererBase {
        /**
         * Each node draws its own name cell, so what appears depends on the node's type.
         */
        @Override
        protected final void render(@NotNull final CellContext context) {
            if (context == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            ((Node) context.value).render(context, this);
        }

        /**
         * A click on a link of the name runs the node's action. performAction routes every value
         * through here.
         */
        protected void process(@NotNull final TreeTable<?> treeTable, @NotNull final Node node) {
            if (treeTable == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (node == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            // The action runs on the node itself; the table argument is only null-checked here.
            node.onSelected(null);
        }

        @Override
        protected void performAction(@NotNull final TreeTable treeTable, @NotNull final Object o) {
            if (treeTable == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (o == null) throw new IllegalArgumentException("Parameter 2 must not be null");
            process(treeTable, (Node) o);
        }
    }

    private static final class CpuColumn extends ColumnCalculator {
        public CpuColumn() {
            super(ColumnCalculator.FormatMode.HIDE_VALUE);
        }

        protected void update(@NotNull final Node node) {
            if (node == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            if (!(node instanceof ProcessNode)) {
                // Non-process rows have no CPU figure, so their cell value is cleared.
                clearValue();
                return;
            }
            // A fresh flag for each update, so a set state from an earlier pass never triggers a
            // refresh here.
            final BoolFlag cancellationFlag = new BoolFlag();
            setValue(((ProcessNode) node).getCpuUsage(cancellationFlag));
            // Re-query shortly while the flag reports the value is not final yet
            if (cancellationFlag.isSet()) refreshAfter(100L);
            else clearValue();
        }

        @Override
        protected void calculate(@NotNull final Object o) {
            if (o == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            // Entry point from ColumnCalculator; the cast assumes every row is a Node.
            update((Node) o);
        }
    }

    private static final class UserColumn extends CellRendererBase<Node> {
        @Override
        protected final void render(@NotNull final CellContext<? extends Node> context) {
            if (context == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            final Node node = context.value;
            if (node instanceof ProcessNode) {
                final ProcessInfo2 info = ((ProcessNode) node).getProcessInfo();
                // A missing user leaves the cell blank instead of printing null.
                if (info.user != null) appendText(info.user);
            }
        }
    }

    private static final class PidColumn extends CellRendererBase<Node> {
        @Override
        protected final void render(@NotNull final CellContext<? extends Node> context) {
            if (context == null) throw new IllegalArgumentException("Parameter 1 must not be null");
            final Node node = context.value;
            // The PID is formatted by ControllerUtil.getPresentablePidString rather than printed
            // raw, and non-process rows stay blank.
            if (node instanceof ProcessNode) appendText(ControllerUtil.getPresentablePidString(((ProcessNode) node).getProcessInfo().pid));
        }

        @Override
        @NotNull
        public CellEditorFactory.Alignment getAlignment() {
            // Right alignment keeps the digits of PIDs of different lengths lined up.
            final CellEditorFactory.Alignment right = CellEditorFactory.Alignment.RIGHT;
            if (right == null) throw new IllegalStateException("Method must not return null");
            return right;
        }
    }
}
