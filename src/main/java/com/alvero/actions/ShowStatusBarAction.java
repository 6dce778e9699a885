package com.alvero.actions;

import com.alvero.ak.ui.AnimatedStatusPanel;
import com.alvero.component.SessionComponent;

import org.jetbrains.annotations.NotNull;

/**
 * Shows or hides the status lines of the views.
 */
public final class ShowStatusBarAction extends ViewToggleAction {
    public ShowStatusBarAction(@NotNull SessionComponent session) {
        super("Status Bar{S}", "Show the status lines of the views", byClass(AnimatedStatusPanel.class));
    }
}
