/*
 * Toolbar item that advances the profiled session's object generation number. prepare enables it
 * only while the session is connected. perform sends the advance through runInSession with a fixed
 * reason string. createPopup supplies a static description panel built by the nested item class.
 */
package com.alvero.ak.actions2;

import com.alvero.ak.context.DataContext;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.PanelBuilder;

import org.jetbrains.annotations.NotNull;

final class AdvanceGenerationAction extends PopupToolItem
{
    public AdvanceGenerationAction(@NotNull ToolbarPanel panel)
    {
        super(panel);
        setIcon(getIcons().advanceGenerationIcon);
    }

    @Override
    public void perform(@NotNull DataContext context)
    {
        // No try/catch wraps this call, so a failure reaches whatever handling runInSession
        // applies.
        runInSession(() -> session.advanceGeneration("Marked by user"));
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
        return createAdvanceItem();
    }

    @NotNull
    public AdvanceGenerationItem createAdvanceItem()
    {
        // Each call builds a new panel, and nothing is kept between popups.
        return new AdvanceGenerationItem(toolbar);
    }

    static final class AdvanceGenerationItem extends CapturePanel
    {
        public AdvanceGenerationItem(@NotNull ToolbarPanel panel)
        {
            super(panel);

            PanelBuilder pb = new PanelBuilder();
            LabeledField el = new LabeledField(panel.application.getIcons(), "Advance Object Generation Number", pb, HelpTopics.GENERATIONS);
            pb.addText("Use to advance current object generation number.\nObjects created since that moment will belong to\nthe next generation.\n\nNote that generations are also automatically advanced\non capturing memory snapshots.");

            add(el);
        }

        @Override
        protected void refreshContents() {
        }
    }
}
