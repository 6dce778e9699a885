package com.alvero.actions;

import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.SwingUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.LinkedHashSet;
import java.util.function.Function;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A View menu check item that shows or hides one kind of part in the main window. It is enabled
 * while the window holds such a part and checked while any of them is shown.
 */
abstract class ViewToggleAction extends ToolbarAction {
    @NotNull
    private final Function<Component, Component> partOf;

    /**
     * @param partOf gives the part to show or hide for a component of the window, or null
     */
    ViewToggleAction(@NotNull String text, @NotNull String description, @NotNull Function<Component, Component> partOf) {
        super(ActionType.CHECK);
        this.partOf = partOf;
        setText2(text);
        setDescription(description);
    }

    static @NotNull Function<Component, Component> byClass(@NotNull Class<?> type) {
        return c -> type.isInstance(c) ? c : null;
    }

    static @NotNull Function<Component, Component> byClassName(@NotNull String className) {
        return c -> c.getClass().getName().equals(className) ? c : null;
    }

    /**
     * The parts in the window of the context.
     */
    @NotNull
    private LinkedHashSet<Component> findParts(@NotNull DataContext context) {
        LinkedHashSet<Component> parts = new LinkedHashSet<>();
        Window window = SwingUtilities.getWindowAncestor(context.getComponent());
        if (window == null) return parts;
        SwingUtils.forEachComponent(window, c -> {
            Component part = partOf.apply(c);
            if (part != null) parts.add(part);
        });
        return parts;
    }

    @Override
    public void prepare(@NotNull DataContext context) {
        LinkedHashSet<Component> parts = findParts(context);
        setEnabled(!parts.isEmpty());
        setChecked(parts.stream().anyMatch(Component::isVisible));
    }

    @Override
    public void perform(@NotNull DataContext context) {
        boolean show = !isChecked();
        for (Component part : findParts(context)) {
            part.setVisible(show);
            @Nullable Container parent = part.getParent();
            if (parent != null) {
                parent.revalidate();
                parent.repaint();
            }
        }
        setChecked(show);
    }
}
