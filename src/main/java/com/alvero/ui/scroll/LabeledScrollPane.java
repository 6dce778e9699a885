/*
 * Provides a scroll pane that draws a text label centered over its content after the normal
 * painting, with a choice between two scroll bar layouts. Its viewport takes its background from
 * the view and hides itself when the view is hidden or absent. The label is a child component
 * sized to its preferred size but painted by hand in paint, so setLabelText only has to trigger a
 * repaint.
 */
package com.alvero.ui.scroll;

import com.alvero.ui.Fonts;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextLabel;
import com.alvero.ak.table.TreeTable;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneLayout;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scroll pane that can paint a centered text label over its content.
 */
public class LabeledScrollPane extends JScrollPane {
    @NotNull private LayoutMode mode = LayoutMode.CLASSIC;


    public static final class ContentViewport extends JViewport {
        /**
         * Set during the background lookup; a nested getBackground call made meanwhile returns the
         * viewport's own colour instead of starting the lookup again.
         */
        private boolean inBackgroundQuery;
        @Override public Color getBackground() {
            if (inBackgroundQuery) return super.getBackground();

            inBackgroundQuery = true;
            try {
                Component view = getView();
                return view != null ? SwingUtils.findOpaqueBackground(view) : super.getBackground();
            } finally {
                inBackgroundQuery = false;
            }
        }
        /**
         * Visible only when both the viewport and its view are visible; with no view it reports
         * hidden.
         */
        @Override public boolean isVisible() {
            boolean visible = super.isVisible();
            Component view = getView();
            boolean viewVisible = view != null && view.isVisible();
            return visible && viewVisible;
        }
    }

    @NotNull private final TextLabel label = new TextLabel();
    public boolean labelEnabled;

    public LabeledScrollPane() {
        this(null);
    }

    public LabeledScrollPane(@Nullable Component view) {
        super(view);
        // The scroll unit is the default font size in pixels, except for tree tables.
        if (!(view instanceof TreeTable)) getVerticalScrollBar().setUnitIncrement(Fonts.getDefaultFont().getSize());
        label.setOpaque(false);
        add(label);
    }


    @NotNull
    public final LayoutMode getLayoutMode() {
        return mode;
    }

    public final void setLayoutMode(@NotNull LayoutMode m) {
        // The same mode is a no-op, so the layout is only replaced on a real change.
        if (mode == m) return;

        mode = m;
        setLayout(createLayout(m));
    }

    @NotNull
    private static ScrollPaneLayout createLayout(@NotNull LayoutMode m) {
        if (m == LayoutMode.CLASSIC) return new ScrollPaneLayout.UIResource();
        if (m == LayoutMode.OVERLAY) return new OverlayScrollPaneLayout();
        throw new UnexpectedTypeException(m);
    }

    @NotNull
    public final TextLabel getLabel() {
        return label;
    }

    /**
     * Replaces the custom border of the vertical scroll bar with the theme's scroll bar border.
     */
    @Override public JScrollBar createVerticalScrollBar() {
        JScrollBar vBar = super.createVerticalScrollBar();
        if (vBar.getBorder() instanceof ThemeBorder) vBar.setBorder(Theme.palette.scrollBarBorder);
        return vBar;
    }

    @Override
    protected final JViewport createViewport() {
        return new ContentViewport();
    }

    protected boolean hasLabelText() {
        return !label.isEmpty();
    }

    public final void setLabelText(@Nullable String text) {
        boolean hadLabelText = hasLabelText();
        label.setText(text);
        // Repaints when text appears, changes or disappears; going from empty to empty skips it.
        if (hadLabelText || hasLabelText()) {
            repaint();
        }
    }

    /**
     * Subclasses can return a positive offset to push the label down from the vertical center.
     */
    protected int getLabelTopOffset() {
        return 0;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);

        JComponent label = this.label;
        if (!hasLabelText()) return;

        boolean doubleBuffered = label.isDoubleBuffered();
        // Double buffering is turned off while painting straight into the pane's graphics and
        // restored afterwards.
        if (doubleBuffered) label.setDoubleBuffered(false);

        Dimension size = label.getPreferredSize();
        // The label gets its preferred size at a spot outside the pane; only the size matters,
        // since the label is drawn by translating the graphics.
        label.setBounds(-size.width, -size.height, size.width, size.height);
        label.validate();

        // center the label horizontally in the pane and vertically in the viewport
        int x = (getWidth() - label.getWidth()) / 2;
        // Example: pane 400 wide and label 100 give x 150; viewport 300 high and label 20 give the
        // top offset plus 140, and a label taller than the viewport is clamped to the top.
        int y = getLabelTopOffset() + Math.max(0, (getViewport().getHeight() - label.getHeight()) / 2);
        g.translate(x, y);
        try {
            label.paint(g);
        } finally {
            // Undone in finally so the caller's graphics origin is restored even if label painting
            // throws.
            g.translate(-x, -y);
        }

        if (doubleBuffered) label.setDoubleBuffered(true);
    }
}
