/*
 * Toolbar item that resets recorded object allocations in the session while recording continues.
 * prepare enables it from a toolbar flag test, perform sends the clear request through
 * runInSession, and createPopup returns a fresh static description panel.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;

import org.jetbrains.annotations.NotNull;

final class ClearAllocationsAction extends PopupToolItem
{
    public ClearAllocationsAction(@NotNull ToolbarPanel panel)
    {
        super(panel);
        setIcon(getIcons().clearAllocationsIcon);
    }

    @Override
    public void perform(@NotNull DataContext context)
    {
        runInSession(() -> {
            // failures are ignored
            try { session.clearAllocationData(); } catch ( Throwable t ) { }
        });
    }

    @Override
    public void prepare(@NotNull DataContext context)
    {
        // The item is enabled only when hasFlag reports this mask for the toolbar's current state.
        setEnabled(toolbar.hasFlag(24578L));
    }

    @Override
    @NotNull
    public CapturePanel createPopup()
    {
        return createClearItem();
    }

    @NotNull
    public ClearAllocationsItem createClearItem()
    {
        // A new panel is built per call, and the item keeps no state.
        return new ClearAllocationsItem(toolbar);
    }

    static final class ClearAllocationsItem extends CapturePanel
    {
        public ClearAllocationsItem(@NotNull ToolbarPanel panel)
        {
            super(panel);

            PanelBuilder pb = new PanelBuilder();
            LabeledField el = new LabeledField(panel.application.getIcons(), "Clear Recorded Allocations", pb, HelpTopics.ALLOCATIONS);
            pb.addText("Reset recorded object allocations and continue recording.");

            add(el);
        }

        @Override
        protected void refreshContents() {
        }
    }
}
