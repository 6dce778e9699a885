/*
 * Toolbar action whose perform ignores its context and calls the static openWebsite, which hands a
 * fixed string to FileOpener.open and can be used without an action instance.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ui.FileOpener;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class VisitWebsiteAction extends ToolbarAction {
    public VisitWebsiteAction() {
        setText2("Visit AlveRo Web Site{V}");
    }

    @Override
    public void perform(@NotNull DataContext cx) {
        openWebsite();
    }

    public static void openWebsite() {
        FileOpener.open("");
    }
}
