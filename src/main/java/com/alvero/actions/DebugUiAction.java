/*
 * Dumps the component hierarchy of the context's window to the log as text, one line per
 * component, walking depth first from the window; if the context component has no window, the walk
 * starts at that component itself.
 */
package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.util.Logger2.Log;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Writes the component tree of the window in the context to the log: class, bounds and
 * visibility of each component, with the focused one marked.
 */
public final class DebugUiAction extends ToolbarAction {
    public DebugUiAction() {
        setText2("(Internal) Debug UI");
    }

    @Override
    public void perform(@NotNull DataContext context) {
        Component focused = context.getComponent();
        Window window = SwingUtilities.getWindowAncestor(focused);
        StringBuilder text = new StringBuilder("UI tree:\n");
        append(text, window != null ? window : focused, focused, 0);
        Log.info(text.toString());
    }

    /**
     * Writes one line per component, indented two spaces per depth, then recurses into the
     * children, hidden ones included; a hidden 100x20 JButton at 5,10 gives "javax.swing.JButton
     * 5,10 100x20 hidden".
     */
    private static void append(@NotNull StringBuilder text, @NotNull Component c, @NotNull Component focused, int depth) {
        for (int i = 0; i < depth; i++) text.append("  ");
        // Only the focused component gets the "* " prefix.
        text.append(c == focused ? "* " : "")
            .append(c.getClass().getName())
            .append(' ').append(c.getX()).append(',').append(c.getY())
            .append(' ').append(c.getWidth()).append('x').append(c.getHeight())
            .append(c.isVisible() ? "" : " hidden")
            .append('\n');
        if (c instanceof Container) {
            for (Component child : ((Container)c).getComponents()) append(text, child, focused, depth + 1);
        }
    }
}
