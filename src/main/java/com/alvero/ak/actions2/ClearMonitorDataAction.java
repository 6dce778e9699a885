/*
 * Toolbar item that resets recorded monitor profiling data. It is enabled by the named
 * monitor-profiling toolbar flag, clears through runInSession, and offers a static description
 * popup.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.controller.FlagNames;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;

import org.jetbrains.annotations.NotNull;

final class ClearMonitorDataAction extends PopupToolItem
{
    public ClearMonitorDataAction(@NotNull ToolbarPanel panel)
    {
        super(panel);
        setIcon(getIcons().clearMonitorDataIcon);
    }

    @Override
    public void perform(@NotNull DataContext context)
    {
        runInSession(() -> {
            // failures are ignored
            try { session.clearMonitorData(); } catch ( Throwable t ) { }
        });
    }

    @Override
    public void prepare(@NotNull DataContext context)
    {
        // Unlike the CPU and allocation clears, this test uses a named flag constant rather than a
        // literal mask.
        setEnabled(toolbar.hasFlag(FlagNames.MONITOR_PROFILING));
    }

    @Override
    @NotNull
    public CapturePanel createPopup()
    {
        return createClearItem();
    }

    @NotNull
    public ClearMonitorDataItem createClearItem()
    {
        // Builds a new description panel on each call.
        return new ClearMonitorDataItem(toolbar);
    }

    static final class ClearMonitorDataItem extends CapturePanel
    {
        public ClearMonitorDataItem(@NotNull ToolbarPanel panel)
        {
            super(panel);

            PanelBuilder pb = new PanelBuilder();
            LabeledField el = new LabeledField(panel.application.getIcons(), "Clear Monitor Data", pb, HelpTopics.AgentTopics.MONITOR_PROFILING);
            pb.addText("Reset recorded monitor profiling data.");

            add(el);
        }

        @Override
        protected void refreshContents() {
        }
    }
}
