/*
 * Toolbar item that requests a garbage collection in the profiled application. After a successful
 * request it refreshes the toolbar's auto-saver. It is enabled while connected and offers a static
 * description popup.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;

import org.jetbrains.annotations.NotNull;

final class ForceGcAction extends PopupToolItem
{
    public ForceGcAction(@NotNull ToolbarPanel panel)
    {
        super(panel);
        setIcon(getIcons().forceGcIcon);
    }

    @Override
    public void perform(@NotNull DataContext context)
    {
        runInSession(() -> {
            try {
                session.forceGc();
                // The auto-saver is refreshed only after forceGc returns normally. If forceGc
                // throws, the refresh is skipped together with the error.
                toolbar.getAutoSaver().refresh();
            } catch ( Throwable t ) {
                // failures are ignored
            }
        });
    }

    @Override
    public void prepare(@NotNull DataContext context)
    {
        setEnabled(session.isConnected());
    }

    @Override
    @NotNull
    public CapturePanel createPopup()
    {
        return createClearItem();
    }

    @NotNull
    public ForceGcItem createClearItem()
    {
        // Returns a new ForceGcItem for each popup.
        return new ForceGcItem(toolbar);
    }

    static final class ForceGcItem extends CapturePanel
    {
        public ForceGcItem(@NotNull ToolbarPanel panel)
        {
            super(panel);

            PanelBuilder pb = new PanelBuilder();
            LabeledField el = new LabeledField(panel.application.getIcons(), "Force Garbage Collection", pb, HelpTopics.EXCESSIVE_GC);
            pb.addText("Explicitly run garbage collector in the profiled application.");

            add(el);
        }

        @Override
        protected void refreshContents() {
        }
    }
}
