/*
 * Internal toolbar action on F11 that saves the focus state of the current data context onto
 * FocusStateStack, where HistoryBackAction can later restore it.
 */
package com.alvero.actions;

import com.alvero.ui.FocusStateStack;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public class HistoryRememberAction extends ToolbarAction {

    public HistoryRememberAction() {
        setText2("(Internal) History: Remember");

        setAcceleratorText("F11");
    }

    @Override
    public void perform(@NotNull DataContext ctx) {
        FocusStateStack.saveStateOf(ctx);
    }

}
