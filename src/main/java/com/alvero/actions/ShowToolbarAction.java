package com.alvero.actions;

import com.alvero.ak.actions2.ToolbarPanel;
import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides the toolbar of live profiling sessions.
 */
public final class ShowToolbarAction extends ViewToggleAction {
    public ShowToolbarAction(@NotNull SessionComponent session) {
        super("Toolbar{T}", "Show the toolbar of live sessions", byClass(ToolbarPanel.class));
    }
}
