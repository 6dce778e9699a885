/*
 * CPU toolbar action that opens a new CPU tab whose selection is built by
 * Selection.excludeMatching for the method at the selected leaf. prepare enables it only in CPU
 * mode, with no selected record, a known location and a leaf method. perform then combines the
 * current filter, the tab pane's snapshot database and that method into a selection, and opens it
 * through CpuTab in the same session.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.TabbedPane;
import com.alvero.ui.SampleKind;
import com.alvero.ak.context.DataContext;
import com.alvero.ak.context.DataKeys;
import com.alvero.ak.context.DataAccessors;
import com.alvero.util.Checks;
import com.alvero.snapshot2.MethodInfo;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.Selection;

import org.jetbrains.annotations.NotNull;

public final class ExcludeMethodAction extends ToolbarAction {
    public ExcludeMethodAction() {
        setText2("Exclude Method");
        setDescription("Ignore CPU usage of particular method");
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        setEnabled(
                DataAccessors.getMode(context) == SampleKind.CPU
                        && DataAccessors.findSelectedRecord(context) == null
                        && DataAccessors.findLocation(context) != null
                        && DataAccessors.findLeafValue(context) != null
        );
    }

    @Override
    public final void perform(@NotNull DataContext context) {
        TabbedPane tabbedPane = context.requireValue(DataKeys.TabbedKey);
        MethodInfo methodInfo = DataAccessors.findLeafValue(context);
        // prepare already requires a leaf method, so a null here means perform ran without the
        // enabling check being satisfied.
        if (methodInfo == null) {
            Checks.assertionFailed();
        }
        SnapshotDatabase r = tabbedPane.getDatabase();
        Selection selection = Selection.excludeMatching(context.getValue(DataKeys.FilterKey), r, methodInfo);
        new CpuTab(tabbedPane.session).openTab(tabbedPane, selection);
    }
}
