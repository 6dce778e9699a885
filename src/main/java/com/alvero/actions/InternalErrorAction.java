package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

/**
 * Throws on the event thread, to try the handling of unexpected errors.
 */
public final class InternalErrorAction extends ToolbarAction {
    public InternalErrorAction() {
        setText2("(Internal) Throw Exception");
    }

    @Override
    public void perform(@NotNull DataContext context) {
        throw new IllegalStateException("Internal error requested from the Internal menu");
    }
}
