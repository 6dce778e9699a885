/*
 * Paints a solid rectangle of one color at a fixed width and height, so the color can be used
 * wherever Swing takes an Icon.
 */
package com.alvero.ui;

import com.alvero.util.Checks;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ColorIcon implements Icon {
    private final int width;
    private final int height;
    private final Color color;

    /**
     * Negative sizes go to Checks.fail; zero is accepted and gives an icon that paints nothing.
     */
    public ColorIcon(@NotNull Color color, int width, int height) {
        if (width < 0) {
            Checks.fail();
        }

        if (height < 0) {
            Checks.fail();
        }

        this.color = color;
        this.width = width;
        this.height = height;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(this.color);
        // Fills from the given origin using the stored size; the component argument is not used.
        g.fillRect(x, y, this.getIconWidth(), this.getIconHeight());
    }

    @Override
    public int getIconWidth() {
        return this.width;
    }

    @Override
    public int getIconHeight() {
        return this.height;
    }
}
