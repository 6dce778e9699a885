/*
 * Check-box action for help bar visibility, kept in the application settings store: prepare
 * mirrors the stored flag into the check mark, and perform stores its inverse.
 */
package com.alvero.actions;

import com.alvero.settings.SettingsStore;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class HelpBarAction extends ToolbarAction {
    @NotNull
    private final SettingsStore appSettings;

    public HelpBarAction(@NotNull SettingsStore appSettings) {
        super(ToolbarAction.ActionType.CHECK);
        this.appSettings = appSettings;

        setText2("Show Help Bar{B}");
        setDescription("Show context links to Help");
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        setChecked(appSettings.isHelpBarVisible());
    }

    @Override
    public void perform(@NotNull DataContext context) {
        // A checked item hides the help bar, and an unchecked one shows it.
        appSettings.setHelpBarVisible(!isChecked());
    }
}
