package com.alvero.actions;

import com.alvero.ui.ButtonPanel;
import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides the list of views on the left of the CPU, memory and other tabs.
 */
public final class ShowSidePanelAction extends ViewToggleAction {
    public ShowSidePanelAction(@NotNull SessionComponent session) {
        super("Side Panel{P}", "Show the list of views beside each tab", c -> c instanceof ButtonPanel ? ((ButtonPanel) c).getSelector() : null);
    }
}
