package com.alvero.actions;

import com.alvero.ui.TabPanel;
import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides the column of session and snapshot tabs.
 */
public final class ShowTabsAction extends ViewToggleAction {
    public ShowTabsAction(@NotNull SessionComponent session) {
        super("Tabs{a}", "Show the column of session and snapshot tabs", c -> c instanceof TabPanel ? ((TabPanel) c).getTabBar() : null);
    }
}
