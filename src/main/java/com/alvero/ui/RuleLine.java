/*
 * Paints a single horizontal line in a settable color, positioned by its border insets. Its
 * preferred and minimum size are exactly the insets plus one pixel each way.
 */
package com.alvero.ui;

import com.alvero.ui.laf.theme.Theme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public class RuleLine extends JComponent {

    private @NotNull Color color = Theme.separatorColor;

    public RuleLine() {
    }

    /**
     * The empty border's values become the insets that position the line and pad its size.
     */
    public RuleLine(final int top, final int left, final int bottom, final int right) {
        setBorder(BorderFactory.createEmptyBorder(top, left, bottom, right));
    }

    /**
     * The new color is used on the next paint.
     */
    public void setColor(@NotNull final Color color) {
        this.color = color;
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        // The caller's color is restored in finally, so the shared Graphics is left unchanged even
        // if drawing throws.
        final Color oldColor = g.getColor();
        try {
            final Insets insets = getInsets();
            g.setColor(color);
            // The line runs from the left inset to the width minus the right inset, along the top
            // inset.
            g.drawLine(insets.left, insets.top, getWidth() - insets.right, insets.top);
        } finally {
            g.setColor(oldColor);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        final Insets insets = getInsets();
        // For RuleLine(4, 0, 4, 0) this gives a width of 1 and a height of 9.
        return new Dimension(insets.left + 1 + insets.right, insets.top + 1 + insets.bottom);
    }

    @Override
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
}
