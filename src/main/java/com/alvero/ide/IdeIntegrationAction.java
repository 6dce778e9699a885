/*
 * Toolbar action, labelled as profiling from within an IDE, that starts IDE integration through
 * the session's IDE integration component.
 */
package com.alvero.ide;

import com.alvero.component.SessionComponent;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class IdeIntegrationAction extends ToolbarAction {
    @NotNull
    private final SessionComponent context;

    public IdeIntegrationAction(@NotNull SessionComponent context) {
        this.context = context;
        this.setText2("Profile from within IDE...{I}");
        this.setDescription("Install and configure IDE plugin");
    }

    @Override
    public void perform(@NotNull DataContext context) {
        // The DataContext parameter shadows the field's name, so this.context is needed to reach
        // the session component.
        this.context.getIdeIntegration().integrateWithIde();
    }
}
