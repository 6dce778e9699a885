/*
 * Toolbar item that clears all telemetry charts of the connected session. prepare enables it on
 * connection, perform calls clearCharts through runInSession, and createPopup builds a static
 * description panel.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;

import org.jetbrains.annotations.NotNull;

final class ClearTelemetryAction extends PopupToolItem
{
    public ClearTelemetryAction(@NotNull ToolbarPanel panel)
    {
        super(panel);
        setIcon(getIcons().clearTelemetryIcon);
    }

    @Override
    public void perform(@NotNull DataContext context)
    {
        runInSession(() -> {
            // failures are ignored
            try { session.clearCharts(); } catch ( Throwable t ) { }
        });
    }

    @Override
    public void prepare(@NotNull DataContext context)
    {
        // Enabled by connection state alone, so it is available in any profiling mode.
        setEnabled(session.isConnected());
    }

    @Override
    @NotNull
    public CapturePanel createPopup()
    {
        return createClearItem();
    }

    @NotNull
    public ClearTelemetryItem createClearItem()
    {
        // Returns a new panel each time a popup is requested.
        return new ClearTelemetryItem(toolbar);
    }

    static final class ClearTelemetryItem extends CapturePanel
    {
        public ClearTelemetryItem(@NotNull ToolbarPanel panel)
        {
            super(panel);

            PanelBuilder pb = new PanelBuilder();
            LabeledField el = new LabeledField(panel.application.getIcons(), "Clear Telemetry", pb, HelpTopics.PERF_CHARTS);
            pb.addText("Clear all telemetry charts.");

            add(el);
        }

        @Override
        protected void refreshContents() {
        }
    }
}
