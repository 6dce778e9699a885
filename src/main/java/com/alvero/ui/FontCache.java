/*
 * Caches one derived font and its metrics per style for a component, keyed by a style index. The
 * index is built from Font.BOLD, Font.ITALIC and a local flag 8 that selects a monospaced face.
 * setFont resets both caches and must run before any getter. styledFont fills both arrays together
 * on a miss. styledMetrics relies on that to fill its own entry.
 */
package com.alvero.ui;

import com.alvero.util.Checks;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.Arrays;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides cached access to derived fonts and font metrics by style.
 */
public final class FontCache {

    private final @NotNull JComponent component;
    private @Nullable Font font;

    /**
     * Size is (1 | 2 | 8) + 1 = 12, enough for every combination of the three allowed flags. Both
     * arrays share the same index.
     */
    private final @NotNull Font[] fontsByStyle = new Font[(Font.BOLD | Font.ITALIC | 8) + 1];
    private final @NotNull FontMetrics[] metricsByStyle = new FontMetrics[(Font.BOLD | Font.ITALIC | 8) + 1];

    public FontCache(@NotNull final JComponent component) {
        this.component = component;
    }

    public @NotNull Font getFont() {
        if (font == null) {
            Checks.fail();
        }
        return font;
    }

    public void setFont(@NotNull final Font font) {
        this.font = font;
        Arrays.fill(fontsByStyle, null);
        Arrays.fill(metricsByStyle, null);
        // The base font is cached under its own style index, so asking for that style returns this
        // exact instance.
        final int style = font.getStyle();
        fontsByStyle[style] = font;
        metricsByStyle[style] = component.getFontMetrics(font);
    }

    public @NotNull Font styledFont(final int style) {
        if (this.font == null) {
            Checks.fail();
        }

        // For example, style 5 (bold plus flag 4) becomes 1 and is served from the plain bold
        // entry.
        final int s = style & ~4; // flag 4 is ignored
        // Any bit outside bold, italic and 8 is rejected. Style 16, for example, throws here
        // instead of indexing past the array.
        if ((~(Font.BOLD | Font.ITALIC | 8) & s) != 0) {
            throw new UnexpectedTypeException(s);
        }
        @Nullable Font font = this.fontsByStyle[s];
        if (font == null) {
            // flag 8 selects a monospaced font
            if ((s & 8) != 0) {
                // Style 9 gives a bold monospaced font at the base font's size. The 8 is stripped
                // because it is not a real AWT style bit.
                font = new Font(Font.MONOSPACED, s & ~8, this.font.getSize());
            } else {
                font = this.font.deriveFont(s);
            }
            this.fontsByStyle[s] = font;

            final FontMetrics metrics = this.component.getFontMetrics(font);
            this.metricsByStyle[s] = metrics;
        }
        return font;
    }

    public @NotNull FontMetrics styledMetrics(final int style) {
        if (this.font == null) {
            Checks.fail();
        }

        final int s = style & ~4; // flag 4 is ignored
        if ((~(Font.BOLD | Font.ITALIC | 8) & s) != 0) {
            throw new UnexpectedTypeException(s);
        }
        @Nullable FontMetrics metrics = this.metricsByStyle[s];
        if (metrics == null) {
            // Passes the original style; styledFont strips flag 4 again and writes the metrics
            // under the same index s.
            styledFont(style);
            metrics = this.metricsByStyle[s];
            if (metrics == null) {
                Checks.fail();
            }
        }
        return metrics;
    }
}
