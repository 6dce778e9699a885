/*
 * Draws a small clickable arrow made of three lines, built on ToolbarButton with a hand cursor,
 * for collapsing and expanding sections. Two icon shapes, one per state, share a square size taken
 * from the default font's ascent. updateUI computes that size, builds both icons and registers
 * them with the inherited painter as Animated objects. setCollapsed changes the flag inside
 * painter.changeState, and paintComponent draws the icon the flag selects inside a 2-pixel
 * padding.
 */
package com.alvero.ak.ui;

import com.alvero.ui.Fonts;
import com.alvero.ak.actions.ToolbarButton;
import com.alvero.ui.ui2.paint.Animated;
import com.alvero.ui.ui2.paint.AnimatedLine;
import com.alvero.ui.ui2.paint.AnimatedPoint;
import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.ui.laf.theme.Theme;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ArrowToggle extends ToolbarButton implements Collapsible {

    @NotNull
    private static final Insets padding = new Insets(2, 2, 2, 2);

    private int mySize;
    private ExpandedArrowIcon expandedIcon;
    private CollapsedArrowIcon collapsedIcon;
    /**
     * Selects expandedIcon in paintComponent when true; setCollapsed stores its argument here as
     * it stands.
     */
    private boolean expanded;

    public ArrowToggle() {
        setHoverCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    @Override
    public final void setCollapsed(final boolean collapsed) {
        // The flag change runs as the action handed to painter.changeState.
        painter.changeState(false, () -> {
            expanded = collapsed;

            // getMousePosition is non-null only while the pointer is over the button, so the hover
            // look is restored if the pointer stayed on it.
            if (getMousePosition() != null)
                painter.setHovered(true);
        });
    }

    @Override
    public void updateUI() {
        super.updateUI();

        // Size follows the default font: an ascent of 12 gives 13, and an ascent of 13 stays 13.
        int h = getFontMetrics(Fonts.getDefaultFont()).getAscent();

        // an odd size keeps the middle line centred on a pixel row
        mySize = (h % 2 == 0 ? h + 1 : h);

        // The icons read mySize in computeLines while being constructed, so they must be built
        // after it is set; rebuilding them on each UI update keeps them in step with the font.
        collapsedIcon = new CollapsedArrowIcon();
        expandedIcon = new ExpandedArrowIcon();

        painter.addAnimated(collapsedIcon).addAnimated(expandedIcon);
    }

    @Override
    public Dimension getPreferredSize() {
        // With a 13-pixel icon the button prefers 17 by 17 (2 + 13 + 2); expandedIcon is read
        // here, so updateUI must have run first.
        return new Dimension(
            padding.left + expandedIcon.getIconWidth() + padding.right,
            padding.top + expandedIcon.getIconHeight() + padding.bottom);
    }

    @Override
    protected void paintComponent(@NotNull Graphics g) {
        super.paintComponent(g);

        ArrowIcon icon = expanded ? expandedIcon : collapsedIcon;
        icon.paintIcon(this, g, padding.left, padding.top);
    }

    private abstract class ArrowIcon implements Animated, Icon {
        protected AnimatedLine upperLine;
        protected AnimatedLine middleLine;
        protected AnimatedLine lowerLine;

        public ArrowIcon() {
            // Lines are built in the constructor, so a subclass's computeLines runs before that
            // subclass's fields are initialised; both subclasses here use only locals.
            computeLines();
        }

        protected abstract void computeLines();

        @Override
        public void setProgress(double scale) {
            // Passes the same progress to all three lines so they move together.
            upperLine.setProgress(scale);
            middleLine.setProgress(scale);
            lowerLine.setProgress(scale);
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y) {
            PainterGraphics painterGraphics = new PainterGraphics(g);

            // A 1.25-pixel round-capped stroke in the theme's arrow colour; apply and restore
            // bracket the drawing.
            painterGraphics.setStroke(new BasicStroke(1.25f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_MITER));
            painterGraphics.setColor(Theme.palette.arrowColor);
            painterGraphics.apply();

            // Line coordinates are relative to the icon's top-left, so the origin is moved here
            // and moved back after drawing.
            g.translate(x, y);

            g.drawLine(upperLine.start.getX(), upperLine.start.getY(), upperLine.end.getX(), upperLine.end.getY());
            g.drawLine(lowerLine.start.getX(), lowerLine.start.getY(), lowerLine.end.getX(), lowerLine.end.getY());
            g.drawLine(middleLine.start.getX(), middleLine.start.getY(), middleLine.end.getX(), middleLine.end.getY());

            g.translate(-x, -y);

            painterGraphics.restore();
        }

        @Override
        public int getIconWidth() {
            return mySize;
        }

        @Override
        public int getIconHeight() {
            return mySize;
        }
    }

    public final class ExpandedArrowIcon extends ArrowIcon {

        @Override
        protected void computeLines() {
            // With mySize 13: dx 1, middleLineStartX 1, fieldRightX 12, middleLineEndX 10,
            // leftCenterY 6, leftUpperY 2, splitUpperY 1, leftLowerY 10, splitLowerY 11.
            int height = getIconHeight();

            int dx = height / 8;

            int fieldLeftX = 0;
            int middleLineStartX = fieldLeftX + dx;
            int fieldRightX = getIconWidth() - 1;
            int middleLineEndX = (fieldRightX) - (dx + 1);

            int leftCenterY = height / 2;
            int leftUpperY = leftCenterY - 4;
            // The clamps keep the split rows between 1 and height - 2; at mySize 7, leftUpperY is
            // -1 and splitUpperY becomes 1, while splitLowerY becomes 5.
            int splitUpperY = Math.max(1, leftUpperY - 2);
            int leftLowerY = leftCenterY + 4;
            int splitLowerY = Math.min(height - 2, leftLowerY + 2);

            upperLine = new AnimatedLine(new AnimatedPoint(fieldRightX, leftUpperY, middleLineEndX, leftCenterY), new AnimatedPoint(fieldLeftX, leftUpperY, leftCenterY, splitUpperY));
            middleLine = new AnimatedLine(new AnimatedPoint(fieldLeftX, leftCenterY, middleLineStartX, leftCenterY), new AnimatedPoint(fieldRightX, leftCenterY, middleLineEndX, leftCenterY));
            lowerLine = new AnimatedLine(new AnimatedPoint(fieldLeftX, leftLowerY, leftCenterY, splitLowerY), new AnimatedPoint(fieldRightX, leftLowerY, middleLineEndX, leftCenterY));
        }
    }

    public final class CollapsedArrowIcon extends ArrowIcon {

        @Override
        protected void computeLines() {
            // Same grid as the expanded icon except the middle line's ends: with mySize 13,
            // middleLineStartX is 2 and middleLineEndX is 11, one pixel right of the expanded 1
            // and 10.
            int height = getIconHeight();

            int dx = height / 8;

            int fieldLeftX = 0;
            int middleLineStartX = fieldLeftX + dx + 1;
            int fieldRightX = getIconWidth() - 1;
            int middleLineEndX = (fieldRightX) - (dx);

            int leftCenterY = height / 2;
            int leftUpperY = leftCenterY - 4;
            int splitUpperY = Math.max(1, leftUpperY - 2);
            int leftLowerY = leftCenterY + 4;
            int splitLowerY = Math.min(height - 2, leftLowerY + 2);

            upperLine = new AnimatedLine(new AnimatedPoint(fieldLeftX, leftUpperY, middleLineStartX, leftCenterY), new AnimatedPoint(fieldRightX, leftUpperY, leftCenterY, splitUpperY));
            middleLine = new AnimatedLine(new AnimatedPoint(fieldLeftX, leftCenterY, middleLineStartX, leftCenterY), new AnimatedPoint(fieldRightX, leftCenterY, middleLineEndX, leftCenterY));
            lowerLine = new AnimatedLine(new AnimatedPoint(fieldLeftX, leftLowerY, middleLineStartX, leftCenterY), new AnimatedPoint(fieldRightX, leftLowerY, leftCenterY, splitLowerY));
        }
    }
}
