/*
 * Holds named gap sizes in pixels. Some are fixed values; others are derived from the measured
 * width or height of a character in the app's font. Every instance must have a positive size. The
 * static helpers turn a factor into pixels, either from character width or from the height of
 * uppercase text rendered in a given font.
 */
package com.alvero.ui;

import com.alvero.util.Checks;
import com.alvero.util.UnexpectedTypeException;
import com.alvero.util.MathUtil;

import java.awt.Font;
import java.awt.font.TextLayout;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public final class Spacing {

    public static final Spacing GAP_TINY = new Spacing(2);
    public static final Spacing GAP_SMALL = new Spacing(5);
    public static final Spacing GAP_MEDIUM = new Spacing(10);
    public static final Spacing GAP_LARGE = new Spacing(20);
    public static final Spacing GAP_XLARGE = new Spacing(40);

    /**
     * These are computed during class initialization. If the scaled width rounds to 0 or below,
     * the constructor throws and the class fails to load.
     */
    public static final @NotNull Spacing GAP_QUARTER = new Spacing(scale(0.25));
    public static final @NotNull Spacing GAP_HALF = new Spacing(scale(0.5));
    public static final @NotNull Spacing GAP_FULL = new Spacing(scale(1.0));
    public static final @NotNull Spacing GAP_BASE = new Spacing(Fonts.getCharSize().width);
    public static final @NotNull Spacing GAP_DOUBLE = new Spacing(GAP_BASE.size * 2);

    public static final Spacing GAP_UNIT_Y = new Spacing(Fonts.getCharSize().height);

    public final int size;

    private Spacing(final int size) {
        if (size <= 0) {
            throw new UnexpectedTypeException(size);
        }
        this.size = size;
    }

    /**
     * Multiplies the character width by the factor and rounds with MathUtil.round. With a width of
     * 8, 0.25 gives 2 and 2.0 gives 16.
     */
    public static int scale(final double scale) {
        return MathUtil.round(Fonts.getCharSize().width * scale);
    }

    public static int lineHeightOf(final double scale, @NotNull final JComponent component) {
        if (component.getFont() == null) {
            Checks.fail();
        }
        return lineHeightOf(scale, component.getFont());
    }

    public static int lineHeightOf(final double scale, @NotNull final Font font) {
        // The cast truncates the bounds height before scaling. A height of 9.6 becomes 9, so a
        // scale of 2.0 yields 18.
        final double height = (int) new TextLayout("ABCDEFGHJKLMNOPQRSTUVWXYZ", font, Fonts.fontRenderContext)
                .getBounds().getHeight();
        return MathUtil.round(height * scale);
    }
}
