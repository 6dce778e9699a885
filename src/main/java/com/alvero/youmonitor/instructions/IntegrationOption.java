/*
 * Immutable value pairing a display name and icon factory with the InstructionsWriter that is
 * called once a repository for this option has been set up.
 */
package com.alvero.youmonitor.instructions;

import com.alvero.ui.laf.icons.IconFactory;

import org.jetbrains.annotations.NotNull;

public final class IntegrationOption {
    @NotNull
    public final IconFactory icon;
    @NotNull
    final String name;
    @NotNull
    final InstructionsWriter instructions;

    IntegrationOption(@NotNull String name, @NotNull IconFactory icon, @NotNull InstructionsWriter instructions) {
        this.icon = icon;
        this.name = name;
        this.instructions = instructions;
    }
}
