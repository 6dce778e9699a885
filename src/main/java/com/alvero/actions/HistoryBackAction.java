/*
 * Internal toolbar action on F12 that returns to the last focus state saved in the shared
 * FocusStateStack. It is enabled only while that stack reports a state it can restore.
 */
package com.alvero.actions;

import com.alvero.ui.FocusStateStack;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public class HistoryBackAction extends ToolbarAction {

    public HistoryBackAction() {
        setText2("(Internal) History: Back");
        setAcceleratorText("F12");
    }

    @Override
    public void perform(@NotNull DataContext ctx) {
        FocusStateStack.restoreState();
    }

    @Override
    public void prepare(@NotNull DataContext ctx) {
        setEnabled(FocusStateStack.isRestorable());
    }

}
