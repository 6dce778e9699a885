/*
 * Holds the layout settings of one column in a ThreadSummaryPanel row: width, alignment,
 * visibility, margin and spacing. Each subclass chooses which of the panel's components fills the
 * column.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.Spacing;
import com.alvero.ak.table.CellEditorFactory;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

abstract class Column {
    /**
     * This field is public and not final, and the constructor copies its value, so changing it
     * affects only columns built afterwards.
     */
    public static int DEFAULT_SIZE = Spacing.scale(1.0);

    private int width;

    @NotNull
    private CellEditorFactory.Alignment alignment;
    private boolean visible;
    private int margin;
    private int spacing;

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Each call returns whatever component the panel hands back for this column.
     */
    public abstract JComponent createComponent(@NotNull ThreadSummaryPanel panel);

    @NotNull
    public final CellEditorFactory.Alignment getAlignment() {
        return alignment;
    }

    public void setAlignment(@NotNull CellEditorFactory.Alignment alignment) {
        this.alignment = alignment;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final int getMargin() {
        return margin;
    }

    public final void setMargin(int margin) {
        this.margin = margin;
    }

    public final int getSpacing() {
        return spacing;
    }

    public final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    /**
     * New columns are left aligned and visible, with margin and spacing both at DEFAULT_SIZE.
     * Width stays 0 until setWidth is called.
     */
    public Column() {
        this.alignment = CellEditorFactory.Alignment.LEFT;
        this.visible = true;
        this.margin = DEFAULT_SIZE;
        this.spacing = DEFAULT_SIZE;
    }
}
