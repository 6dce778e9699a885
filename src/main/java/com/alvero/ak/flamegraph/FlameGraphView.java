/*
 * Assembles the CPU flame graph component from call-time data. The constructor builds a
 * CallTreeModel and wraps it in a graph model whose node width is the metric count of each node's
 * call frame. It then creates a GraphComponent that attaches the refresher when added to a parent
 * and detaches it when removed. Next come the cell renderer, a tooltip listing every column,
 * selection tracking, a popup menu with an expand/undo pair, a help binding, and a transfer
 * handler that copies the selected node's call-tree cell as CSV. Expanding filtered calls and
 * undoing it both finish with resetModel, which rebuilds the roots and reloads.
 */
package com.alvero.ak.flamegraph;

import com.alvero.actions.CopyTextAction;
import com.alvero.actions.MenuBuilder;
import com.alvero.actions.UndoAction;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.CallFrame;
import com.alvero.i.callstats.CallTimes;
import com.alvero.i.callstats.TimeMetric;
import com.alvero.ui.ColumnCalculator;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.ClickableRenderer;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.SampleKind;
import com.alvero.ui.TextStyles;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.calltree.CallTreeModel;
import com.alvero.calltree.CallTreeRenderer;
import com.alvero.calltree.ReferenceChains;
import com.alvero.calltree.TreeNode;
import com.alvero.ak.context.DataContext;
import com.alvero.export.ExportFormat;
import com.alvero.export.ExportUtils;
import com.alvero.ui.graph.CellInfo;
import com.alvero.ui.graph.ColumnTooltipFactory;
import com.alvero.ui.graph.GraphComponent;
import com.alvero.ui.graph.GraphPath;
import com.alvero.ui.graph.NodeComparator;
import com.alvero.ui.graph.TooltipFactory;
import com.alvero.ak.table.CellEditorFactory;
import com.alvero.ak.table.ColumnDefinition;
import com.alvero.ak.table.ColumnModel;
import com.alvero.util.UnexpectedTypeException;

import java.util.ArrayList;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class FlameGraphView {
    @NotNull
    private final SessionComponent session;
    @NotNull
    private final GraphComponent<TreeNode> tree;
    @NotNull
    private final CallTreeModel model;
    @NotNull
    private final FlameGraphRefresher refresher;

    public FlameGraphView(@NotNull SessionComponent session, @NotNull CallTimes callTimes) {
        this.session = session;
        TimeMetric metric = new TimeMetric(callTimes);
        // The metric shares the call times' filter, so node widths reflect the same filtered data
        // as the columns.
        metric.filter = callTimes.filter;

        // The measures come from the same callTimes, so column values and node widths share one
        // source.
        this.model = new CallTreeModel(
                session,
                callTimes.getDb(),
                false,
                true,
                CallTreeModel.createMeasures(callTimes, true, false),
                null,
                false,
                SampleKind.CPU
        );

        // the width of a node is the time measured for its call frame
        com.alvero.ui.graph.GraphModel<TreeNode> treeModel = new com.alvero.ui.graph.GraphModel<>(model,
                node -> {
                    Object value = node.userObject;
                    if (value instanceof CallFrame) {
                        return metric.getCount(((CallFrame) value).getIndex());
                    }
                    // A node whose user object is not a CallFrame cannot be measured and throws
                    // here.
                    throw new UnexpectedTypeException(value);
                },
                node -> node.userObject instanceof CallFrame
        );

        // Siblings are ordered opposite to NodeComparator's natural order.
        treeModel.setComparator(new NodeComparator<>(treeModel).reversed());

        // The refresher is assigned only after this component is created. The overrides read it
        // when the component is added to or removed from a parent, which happens after
        // construction has finished.
        this.tree = new GraphComponent<TreeNode>(treeModel, session.getIcons()) {
            @Override
            public void addNotify() {
                super.addNotify();
                refresher.attach();
            }

            @Override
            public void removeNotify() {
                // Detaching before super.removeNotify mirrors attaching after super.addNotify, so
                // the data listener is registered only while the component sits in a hierarchy.
                refresher.detach();
                super.removeNotify();
            }
        };

        // The refresher is created after the tree because it registers its visibility and update
        // watchers on that component.
        this.refresher = new FlameGraphRefresher(this.tree, this.model);

        com.alvero.ui.graph.GraphView<TreeNode> view = this.tree.getView();
        view.setRenderer(new CallNodeRenderer(this.model, session.getIcons()));
        this.installColumnRenderers(view);
        this.initSelectionTracker();
        this.installMenus(session);

        com.alvero.ak.context.ContextUtil.attachBinding(this.tree,
                new TopicEntry(HelpTopics.CPU_FLAME_GRAPH, "CPU flame graph"));

        view.setReportName(new com.alvero.export.ReportName("CPU flame graph"));
        view.setTransferHandler(new CsvTransferHandler());
        com.alvero.statistics.UsageStatistics.registerComponent(this.tree);
    }

    /**
     * This is the same buildRoots-then-reload sequence the refresher runs. It is needed after
     * reference changes so the roots reflect the new expansion.
     */
    public final void resetModel() {
        this.model.buildRoots();
        this.model.reload();
    }

    @Nullable
    private TreeNode getSelectedNode() {
        GraphPath<TreeNode> path = this.tree.getView().getSelection();
        // Returns null when nothing is selected.
        return path == null ? null : path.getValue();
    }

    // the tooltip lists the value of every column of the call tree
    private void installColumnRenderers(@NotNull com.alvero.ui.graph.GraphView<TreeNode> view) {
        // These are parallel lists: the entry at index i of each belongs to column i.
        ArrayList<String> headers = new ArrayList<>();
        ArrayList<TooltipFactory<TreeNode>> renderers = new ArrayList<>();

        ColumnModel columnModel = this.model.getColumnModel();
        int columnCount = columnModel.getColumnCount();

        for (int i = 0; i < columnCount; i++) {
            ColumnDefinition column = columnModel.getColumn(i);
            CellEditorFactory renderer = column.valueGetter;

            String prefix;
            // The call-tree column gets no prefix, and its renderer is stripped of filter icons,
            // package, parameters and line number and set to plain style, so the tooltip shows
            // only a bare method entry. Other columns get a "Name: " prefix, and ColumnCalculator
            // columns also drop the percent. These setters change the renderer objects held by the
            // column definitions.
            if (renderer instanceof CallTreeRenderer) {
                prefix = "";
                CallTreeRenderer callRenderer = (CallTreeRenderer) renderer;
                callRenderer.setShowFilterIcons(false);
                callRenderer.setShowPackage(false);
                callRenderer.setShowParameters(false);
                callRenderer.setShowLineNumber(false);
                callRenderer.setTextStyle(TextStyles.PLAIN);
            } else if (renderer instanceof ColumnCalculator) {
                prefix = column.myName + ": ";
                ((ColumnCalculator) renderer).setShowPercent(false);
            } else {
                prefix = column.myName + ": ";
            }

            headers.add(prefix);
            renderers.add(new ColumnTooltipFactory(renderer));
        }

        // A single panel is shared by all tooltips and reset before each fill, so earlier rows do
        // not pile up.
        PanelBuilder panel = new PanelBuilder();
        view.setTooltipFactory(new TooltipFactory<TreeNode>() {
            @Override
            @NotNull
            public JComponent createComponent(@NotNull CellInfo<? extends TreeNode> row) {
                panel.reset();

                for (int i = 0; i < columnCount; i++) {
                    String header = headers.get(i);
                    JComponent component = renderers.get(i).createComponent(row);

                    // An empty header marks the call-tree column, which adds only its component.
                    if (!header.isEmpty()) {
                        panel.addText(header);
                    }

                    panel.addComponent(component);
                }

                panel.setFont(com.alvero.ui.laf.theme.Theme.palette.baseFont);
                return panel;
            }

            @Override
            @Nullable
            public ClickableRenderer<com.alvero.ui.graph.GraphView<?>, TreeNode> getNodeHandler() {
                // Returning null means the tooltip has no click handler.
                return null;
            }
        });
    }

    private void initSelectionTracker() {
        // The RowAccessor is built only for its side effect on the tree and is not kept. Its
        // selected row is the selected path's value, or null.
        new com.alvero.calltree.RowAccessor<GraphComponent<TreeNode>>(this.tree) {
            @Override
            @Nullable
            protected TreeNode getSelectedRow() {
                GraphPath<TreeNode> path = this.view.getView().getSelection();
                return path != null ? path.getValue() : null;
            }
        };
    }

    private void installMenus(@NotNull SessionComponent session) {
        UndoAction undoAction = new UndoAction();
        // The undo label names the expand action, pairing it with ExpandFilteredAction.
        undoAction.setText2("Undo \"Expand Filtered Calls\"");

        ActionGroup actionGroup = new ActionGroup();
        actionGroup.add(this.tree.getZoomInAction());
        actionGroup.add(this.tree.getZoomOutAction());
        actionGroup.addDefaultSeparator();
        actionGroup.add(new ExpandFilteredAction());
        actionGroup.add(undoAction);

        actionGroup.addSeparator("File");
        actionGroup.add(MenuBuilder.fileMenuItems(session));

        actionGroup.addSeparator("Tools");
        actionGroup.add(MenuBuilder.toolsMenuItems(session));

        PopupMenus.setActionGroup(this.tree.getView(), actionGroup);

        // Undo is offered while the sorter has pending entries. Each undo pops one entry and then
        // rebuilds through resetModel.
        UndoAction.undoRegistry.put(this.tree.getView(),
                new UndoAction.Undoable() {
                    @Override
                    public boolean canUndo() {
                        return model.getSorter().hasPending();
                    }

                    @Override
                    public void undo() {
                        model.getSorter().popPending();
                        resetModel();
                    }
                }
        );
    }

    @NotNull
    public final JComponent getComponent() {
        return this.tree;
    }

    private final class ExpandFilteredAction extends ToolbarAction {
        public ExpandFilteredAction() {
            this.setText2("Expand filtered calls");
            this.setIcon(FlameGraphView.this.session.getIcons().expandFilteredIcon);
        }

        @Override
        public void perform(@NotNull DataContext context) {
            TreeNode node = FlameGraphView.this.getSelectedNode();

            // Without a selection nothing changes and the model is not reset.
            if (node != null) {
                if (ReferenceChains.hasStrongRef(FlameGraphView.this.model, node)) {
                    ReferenceChains.updateRef(true, FlameGraphView.this.model, node);
                } else {
                    ReferenceChains.dropRef(FlameGraphView.this.model, node);
                }

                FlameGraphView.this.resetModel();
            }
        }

        @Override
        public void prepare(@NotNull DataContext context) {
            TreeNode node = FlameGraphView.this.getSelectedNode();
            // The action is enabled only when the selection has references, the same test the cell
            // renderer uses to show the link icon.
            this.setEnabled(node != null && ReferenceChains.hasReferences(FlameGraphView.this.model, node));
        }
    }

    private final class CsvTransferHandler extends CopyTextAction.StringTransferHandler {
        @Override
        @Nullable
        protected String getTransferText() {
            TreeNode node = FlameGraphView.this.getSelectedNode();

            if (node == null) {
                return null;
            }

            // Only the first column whose getter is a CallTreeRenderer is exported, formatted as
            // CSV. Null is returned when no column matches.
            for (ColumnDefinition column : FlameGraphView.this.model.getColumnModel().getColumns()) {
                CellEditorFactory value = column.valueGetter;

                if (value instanceof CallTreeRenderer) {
                    return ExportUtils.formatCell(node, column, ExportFormat.CSV);
                }
            }

            return null;
        }
    }
}
