/*
 * Undo action that delegates to an Undoable registered for the component in the data context.
 * Components register in the static undoRegistry. prepare enables the action only when a handler
 * exists and reports that it can undo, and perform calls its undo.
 */
package com.alvero.actions;

import com.alvero.ui.ComponentMap;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Checks;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class UndoAction extends ToolbarAction {
    public interface Undoable {
        boolean canUndo();

        void undo();
    }

    /**
     * Shared by all UndoAction instances; lookups use the context's component as the key.
     */
    @NotNull
    public static final ComponentMap<Undoable> undoRegistry = new ComponentMap<Undoable>();

    public UndoAction() {
        setText2("Undo");
        setAcceleratorText("control Z");
    }

    @Override
    public void perform(@NotNull DataContext context) {
        Undoable u = findUndoable(context);

        // prepare enables the action only when a handler exists, and a missing handler here goes
        // to Checks.fail().
        if (u == null) {
            Checks.fail();
        }

        u.undo();
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        Undoable u = findUndoable(context);
        setEnabled(u != null && u.canUndo());
    }

    @Nullable
    private static Undoable findUndoable(@NotNull DataContext context) {
        JComponent comp = context.getComponent();

        return undoRegistry.get(comp);
    }
}
