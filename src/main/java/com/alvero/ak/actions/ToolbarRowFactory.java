/*
 * Builds a labeled row: the label on the left with a right inset of half a spacing unit, then a
 * toolbar built around the subclass's single action that takes all the extra width, placed inside
 * a ContentPanel.
 */
package com.alvero.ak.actions;

import com.alvero.ui.ContentPanel;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;

import javax.swing.JComponent;
import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;

public abstract class ToolbarRowFactory {
    public abstract @NotNull ToolbarAction getToolbarAction();

    public final @NotNull JComponent createRow(@NotNull String label) {
        GridBagPanelBuilder builder = new GridBagPanelBuilder(Integer.MAX_VALUE);
        builder
            .add(new JLabel(label))
            .setInsetRight(Spacing.scale(0.5));
        // Weight 1 lets the toolbar column take all the extra horizontal space.
        builder
            .add(new ToolbarLayout(new ActionGroup(getToolbarAction()), 0))
            .setWeightX(1);
        ContentPanel row = new ContentPanel<>();
        row.setContent(builder.createOpaquePanel());
        return row;
    }
}
