/*
 * Toolbar item that clears recorded exceptions. perform first asks ExceptionsPanel whether
 * exception data is available and shows the reason instead when it is not. Otherwise it sends the
 * clear through runInSession. createPopup returns a static description panel.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ak.telemetry.ExceptionsPanel;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;
import com.alvero.util.MessageDialogs;

import org.jetbrains.annotations.NotNull;

final class ClearExceptionsAction extends PopupToolItem
{
    public ClearExceptionsAction(@NotNull ToolbarPanel panel)
    {
        super(panel);
        setIcon(getIcons().clearExceptionsIcon);
    }

    @Override
    public void perform(@NotNull DataContext context)
    {
        // A non-null message means the clear can't run now. It is shown as an info dialog and the
        // action returns before any session call. Null lets the clear go ahead.
        String message = ExceptionsPanel.describeAvailability(session);
        if ( message != null ) {
            MessageDialogs.showInfo(message);
            return;
        }

        runInSession(() -> {
            // failures are ignored
            try { session.clearExceptions(); } catch ( Throwable t ) { }
        });
    }

    @Override
    public void prepare(@NotNull DataContext context)
    {
        // The enablement comes from isTrackingActive rather than from a connection check or a flag
        // mask.
        setEnabled(toolbar.isTrackingActive());
    }

    @Override
    @NotNull
    public CapturePanel createPopup()
    {
        return createClearItem();
    }

    @NotNull
    public ClearExceptionsItem createClearItem()
    {
        // A fresh panel per popup.
        return new ClearExceptionsItem(toolbar);
    }

    static final class ClearExceptionsItem extends CapturePanel
    {
        public ClearExceptionsItem(@NotNull ToolbarPanel panel)
        {
            super(panel);

            PanelBuilder pb = new PanelBuilder();
            LabeledField el = new LabeledField(panel.application.getIcons(), "Clear Exceptions", pb, HelpTopics.EXCEPTION_PROFILING);
            pb.addText("Reset recorded exceptions.");

            add(el);
        }

        @Override
        protected void refreshContents() {
        }
    }
}
