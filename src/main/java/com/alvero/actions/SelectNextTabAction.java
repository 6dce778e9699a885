/*
 * Action on meta RIGHT on macOS and alt RIGHT elsewhere that selects the next tab of the
 * TabContainer holding the focused component. It uses SelectPreviousTabAction.activeTab to find
 * that container. Navigation is unlocked around the switch and locked again on a later event-queue
 * pass.
 */
package com.alvero.actions;

import com.alvero.ui.TabContainer;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Assertions;
import com.alvero.util.Environment;

import java.awt.EventQueue;

import org.jetbrains.annotations.NotNull;

public final class SelectNextTabAction extends ToolbarAction {

    public SelectNextTabAction() {
        setText2("Select Next Tab{N}");
        setAcceleratorText(Environment.getInstance().isMac() ? "meta RIGHT" : "alt RIGHT");
    }

    @Override
    public void perform(@NotNull DataContext ctx) {
        TabContainer tc = SelectPreviousTabAction.activeTab(ctx);
        if (tc == null) Assertions.assertInvariant();
        // Navigation stays locked outside this action, so the container must be unlocked for the
        // switch to go through.
        tc.setNavigationLocked(false);
        try {
            tc.selectNextTab();
        } finally {
            // Relocking is deferred with invokeLater, so it runs after the events already queued
            // by the tab switch; the finally block relocks even if selecting throws.
            EventQueue.invokeLater(() -> tc.setNavigationLocked(true));
        }
    }

    @Override
    public void prepare(@NotNull DataContext ctx) {
        TabContainer tc = SelectPreviousTabAction.activeTab(ctx);
        setEnabled(tc != null && tc.getTabCount() > 0);
    }

}
