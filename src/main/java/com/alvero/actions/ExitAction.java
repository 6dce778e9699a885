/*
 * Quits through the shared ConfigHolder, handing it the exit reason that the ConfigHolder itself
 * reports, so this action supplies no reason of its own.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.config.ConfigHolder;

import org.jetbrains.annotations.NotNull;

/**
 * Quits the application the way closing its window does.
 */
public final class ExitAction extends ToolbarAction {
    @NotNull
    private final ConfigHolder<?> ui;

    public ExitAction(@NotNull ConfigHolder<?> ui) {
        this.ui = ui;
        setText2("Exit{x}");
    }

    @Override
    public void perform(@NotNull DataContext context) {
        ui.exit(ui.getExitReason());
    }
}
