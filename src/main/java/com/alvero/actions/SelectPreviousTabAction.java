/*
 * Action on meta LEFT on macOS and alt LEFT elsewhere that selects the previous tab of the
 * TabContainer holding the focused component. It also provides activeTab, which
 * SelectNextTabAction reuses for its perform and prepare. Both actions unlock navigation for the
 * switch and relock it later on the event queue.
 */
package com.alvero.actions;

import com.alvero.ui.SwingUtils;
import com.alvero.ui.TabContainer;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Assertions;
import com.alvero.util.Environment;

import java.awt.EventQueue;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SelectPreviousTabAction extends ToolbarAction {

    public SelectPreviousTabAction() {
        setText2("Select Previous Tab{P}");
        setAcceleratorText(Environment.getInstance().isMac() ? "meta LEFT" : "alt LEFT");
    }

    @Override
    public void perform(@NotNull DataContext ctx) {
        TabContainer tc = activeTab(ctx);
        if (tc == null) Assertions.assertInvariant();
        tc.setNavigationLocked(false);
        try {
            tc.selectPreviousTab();
        } finally {
            // The relock is queued rather than done inline, so events produced by the selection
            // still see navigation unlocked.
            EventQueue.invokeLater(() -> tc.setNavigationLocked(true));
        }
    }

    @Nullable
    static TabContainer activeTab(@NotNull DataContext ctx) {
        JComponent k = ctx.getComponent();
        return SwingUtils.findAncestorOrSelf(TabContainer.class, k);
    }

    @Override
    public void prepare(@NotNull DataContext ctx) {
        TabContainer tc = activeTab(ctx);
        // Enabled only inside a tab container that has at least one tab.
        setEnabled(tc != null && tc.getTabCount() > 0);
    }

}
