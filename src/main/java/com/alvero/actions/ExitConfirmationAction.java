/*
 * Check-box action bound to the confirm-on-exit setting: prepare copies the stored value into the
 * check mark, and perform stores its inverse, so each use flips the setting.
 */
package com.alvero.actions;

import com.alvero.settings.SettingsStore;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class ExitConfirmationAction extends ToolbarAction {
    @NotNull
    private final SettingsStore appSettings;

    public ExitConfirmationAction(@NotNull SettingsStore appSettings) {
        super(ToolbarAction.ActionType.CHECK);
        this.appSettings = appSettings;

        setText2("Show Confirmation on Exit{C}");
        setDescription("Confirm application exit");
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        setChecked(appSettings.isConfirmExit());
    }

    @Override
    public void perform(@NotNull DataContext context) {
        // Writes the opposite of the mark that prepare set, e.g. a checked item turns the
        // confirmation off.
        appSettings.setConfirmExit(!isChecked());
    }
}
