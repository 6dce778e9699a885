/*
 * CPU toolbar action that opens a new CPU tab with a selection built by Selection.includeIndex for
 * the selected call-tree node. prepare reads the node from the context and enables the action only
 * in CPU mode, with no selected record, a known location and a node whose index is not 0. perform
 * then requires the tab pane and node, combines them with the current filter and the tab pane's
 * database, and opens the result via CpuTab.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.SampleKind;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.context.DataAccessors;
import com.alvero.snapshot2.CallFrame;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.Selection;

import org.jetbrains.annotations.NotNull;

public final class FocusSubtreeAction extends ToolbarAction {
    public FocusSubtreeAction() {
        setText2("Focus on Subtree");
        setDescription("Analyze CPU usage of particular call tree");
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        // getValue may yield null here, which the callFrame != null test turns into a disabled
        // action; perform uses requireValue and relies on this check having passed.
        CallFrame callFrame = context.getValue(DataKeys.NodeKey);
        setEnabled(
                DataAccessors.getMode(context) == SampleKind.CPU
                        && DataAccessors.findSelectedRecord(context) == null
                        && DataAccessors.findLocation(context) != null
                        && callFrame != null
                        && callFrame.getIndex() != 0

        );
    }

    @Override
    public final void perform(@NotNull DataContext context) {
        TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
        CallFrame callFrame = context.requireValue(DataKeys.NodeKey);
        SnapshotDatabase r = tabbedPane.getDatabase();
        Selection selection = Selection.includeIndex(context.getValue(DataKeys.FilterKey), r, callFrame);
        new CpuTab(tabbedPane.session).openTab(tabbedPane, selection);
    }
}
