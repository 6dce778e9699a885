/*
 * Closes the selected tab of the nearest enclosing TabContainer whose selected tab is closable.
 * findActiveTabbedPane walks up the parent chain from the context component. prepare enables the
 * action only when that search finds a pane, and perform repeats the search and removes the pane's
 * selected index.
 */
package com.alvero.actions;

import com.alvero.ui.TabContainer;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Checks;

import java.awt.Component;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class CloseTabAction extends ToolbarAction {
    public CloseTabAction() {
        setText2("Close Tab{T}");
        setAcceleratorText("control F4");
    }

    @Nullable
    private TabContainer findActiveTabbedPane(@NotNull DataContext dataContext) {
        // A container with no selection (index -1) or a non-closable selected tab is skipped and
        // the walk goes on outward; e.g. an inner pane with selection -1 inside an outer pane
        // whose selected tab 2 is closable yields the outer pane.
        for (Component c = dataContext.getComponent(); c != null; c = c.getParent()) {
            if (c instanceof TabContainer) {
                TabContainer pane = (TabContainer) c;
                int selectedIndex = pane.getSelectedIndex();
                boolean tabClosable = false;
                if (selectedIndex >= 0 && pane.isTabClosable(selectedIndex)) {
                    tabClosable = true;
                }
                if (tabClosable) {
                    return pane;
                }
            }
        }
        return null;
    }

    @Override
    public void prepare(@NotNull DataContext dataContext) {
        setEnabled(findActiveTabbedPane(dataContext) != null);
    }

    @Override
    public void perform(@NotNull DataContext dataContext) {
        TabContainer pane = findActiveTabbedPane(dataContext);
        if (pane == null) {
            Checks.verify();
        }
        pane.removeTabAt(pane.getSelectedIndex());
    }
}
