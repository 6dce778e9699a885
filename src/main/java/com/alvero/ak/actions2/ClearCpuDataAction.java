/*
 * Toolbar item that resets recorded CPU profiling results while profiling continues. prepare
 * enables it from a toolbar flag test, perform sends the clear through runInSession, and
 * createPopup builds a static description panel.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;

import org.jetbrains.annotations.NotNull;

final class ClearCpuDataAction extends PopupToolItem
{
    public ClearCpuDataAction(@NotNull ToolbarPanel panel)
    {
        super(panel);
        setIcon(getIcons().clearCpuDataIcon);
    }

    @Override
    public void perform(@NotNull DataContext context)
    {
        runInSession(() -> {
            // failures are ignored
            try { session.clearCpuData(); } catch ( Throwable t ) { }
        });
    }

    @Override
    public void prepare(@NotNull DataContext context)
    {
        // Enabled only while hasFlag reports this mask; the mask differs from the one the
        // allocation clear uses.
        setEnabled(toolbar.hasFlag(4108L));
    }

    @Override
    @NotNull
    public CapturePanel createPopup()
    {
        return createClearItem();
    }

    @NotNull
    public ClearCpuDataItem createClearItem()
    {
        // Each popup gets its own panel instance.
        return new ClearCpuDataItem(toolbar);
    }

    static final class ClearCpuDataItem extends CapturePanel
    {
        public ClearCpuDataItem(@NotNull ToolbarPanel panel)
        {
            super(panel);

            PanelBuilder pb = new PanelBuilder();
            LabeledField el = new LabeledField(panel.application.getIcons(), "Clear CPU Profiling Results", pb, HelpTopics.CPU_PROFILING);
            pb.addText("Reset recorded CPU profiling results and continue CPU profiling.");

            add(el);
        }

        @Override
        protected void refreshContents() {
        }
    }
}
