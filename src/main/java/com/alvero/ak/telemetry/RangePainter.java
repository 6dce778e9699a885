/*
 * Static painting and geometry helpers for time-based views. They fill the selected time range,
 * mark where an expandable selection starts, and paint the leaf selection with hatched edge
 * handles. They also compute the repaint bounds of selection and hover ranges and draw vertical
 * grid lines every 100 pixels. Range helpers take a SelectionModel and an Axis and map range ends
 * to x coordinates with Axis.toX. Colours and strokes come from Theme.palette.
 */
package com.alvero.ak.telemetry;

import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.paint.PainterGraphics;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.alvero.ui.KeyBindings.drawVerticalLine;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static javax.swing.SwingUtilities.convertPoint;

public final class RangePainter {
    
    @Nullable
    public static HoverResult unionRange(@Nullable HoverResult r1, @Nullable HoverResult r2) {
        // Null acts as "no range": one null argument returns the other unchanged, and two nulls
        // yield null.
        if (r1 == null) return r2;
        if (r2 == null) return r1;
        // The result spans both inputs, including any gap between them: [10,20] and [30,40] give
        // [10,40].
        return new HoverResult(Math.min(r1.start,r2.start), Math.max(r1.end,r2.end));
    }

    @Nullable
    public static Rectangle unionRectangle(@Nullable Rectangle r1, @Nullable Rectangle r2) {
        if (r1 == null) return r2;
        if (r2 == null) return r1;
        return r1.union(r2);
    }

    public static void fillRangeBackground(@NotNull Graphics graphics, @NotNull JComponent myPanel,
                                           @NotNull TimeRuler myTimeRuler, @NotNull SelectionModel selection, int top,
                                           int height) {
        HoverResult r = selection.getSelection();
        if (r == null) return;
        graphics.setColor(Theme.palette.selectionBackground);
        Axis scale = myTimeRuler.getTimeScale();
        // Both ends are converted from ruler coordinates into the panel's coordinates, so the fill
        // lines up with the ruler even when the panel is a different component.
        int l = convertPoint(myTimeRuler, scale.toX(r.start), 0, myPanel).x;
        int r2 = convertPoint(myTimeRuler, scale.toX(r.end), 0, myPanel).x;
        // The +1 makes the fill include both end columns: l=5 and r2=9 give a width of 5.
        graphics.fillRect(l, top, r2 - l + 1, height);
    }

    public static void drawRangeStart(@NotNull Graphics2D graphics, @NotNull JComponent myPanel,
                                      @NotNull TimeRuler myTimeRuler, @NotNull SelectionModel selection, int top,
                                      int height) {
        HoverResult r = selection.getExpandableSelection();
        if (r == null) return;

        PainterGraphics g = new PainterGraphics(graphics);
        // restore runs in finally, so the colour and stroke set below are undone on every exit,
        // including an exception.
        try {
            g.setColor(Theme.palette.rangeStartColor);
            g.setStroke(Theme.palette.rangeStartStroke);
            Axis scale = myTimeRuler.getTimeScale();
            int l = convertPoint(myTimeRuler, scale.toX(r.start), 0, myPanel).x;
            g.drawLine(l, top, l, top + height - 1);
        } finally {
            g.restore();
        }
    }

    @Nullable
    public static Rectangle rangeBounds(@NotNull JComponent component, @NotNull Axis scale, @Nullable HoverResult selectRange, @Nullable HoverResult hoverRange) {
        HoverResult r = unionRange(selectRange, hoverRange);
        if (r == null) return null;

        // Three pixels of slack on each side cover the handles drawn at the range ends. Start at
        // x=40 and end at x=60 give left 37, right 63 and width 27 over the full component height.
        int left = scale.toX(r.start) - 3;
        int right = scale.toX(r.end) + 3;
        return new Rectangle(left, 0, right - left + 1, component.getHeight());
    }

    private static void drawHandle(@NotNull Graphics g, int x, int bottom, int top) {
        // the handle is 3 pixels wide and centred on x
        int left = x - 3 / 2;
        int right = left + 3 - 1;
        Rectangle clip = g.getClipBounds();
        // Drawing is skipped when the handle's columns fall wholly outside the clip horizontally.
        if (!(right >= clip.x && left <= clip.x + clip.width)) return;
        g.setColor(Theme.palette.handleColor);
        // Every second row from bottom to top gets a short horizontal stroke, giving a hatched
        // look, and a solid vertical line is then drawn at x.
        for(int y = bottom; y <= top; y += 2)
            g.drawLine(left, y, right, y);
        g.drawLine(x, bottom, x, top);
    }

    public static void paintRange(@NotNull Graphics g, @NotNull SelectionModel selection,
            @NotNull Axis scale, int x, int y, int height) {
        HoverResult r = selection.getLeafSelection();
        if (r == null) return;
        g.setColor(Theme.palette.rangeBackground);
        // Axis.toX gives positions relative to the painted area, so the x offset moves them into
        // this graphics' space.
        int left = x + scale.toX(r.start);
        int right = x + scale.toX(r.end);
        g.fillRect(left, y, right - left + 1, height);
        int top = y + height - 1;
        drawHandle(g, left, y, top);
        drawHandle(g, right, y, top);
    }

    public static void paintGridLines(@NotNull Graphics g, @NotNull Component comp) {
        g.setColor(Theme.palette.gridColor);
        Rectangle cl = g.getClipBounds();
        int y0 = cl.y;
        // The bottom is clamped to the component's last pixel row, so a clip larger than the
        // component draws no further.
        int y1 = min(cl.y + cl.height - 1, comp.getHeight() - 1);
        int x0 = cl.x;
        int x1 = min(cl.x + cl.width, comp.getWidth() - 1);
        // Lines sit at multiples of 100, and starting at 1 never draws one at x=0. For a clip of x
        // 250 to 530, i runs 2 to 5: 200 fails the check below, and 300, 400 and 500 are drawn.
        int start = max(x0 / 100, 1);
        int end = x1 / 100;
        for(int i = start; i <= end; ++i) {
            int x = 100 * i;
            // start rounds down, so its first multiple can lie left of the clip and must be
            // tested.
            if (x >= x0 && x <= x1)
                drawVerticalLine(g, x, y0, y1);
        }
    }

    public static boolean isAboveThreshold(long part, long total) {
        // Float division checks for a share of at least 3 percent: 5 of 100 is true and 2 of 100
        // is false. With total 0, a positive part gives Infinity (true) and a zero part gives NaN
        // (false).
        return 0.03F <= 1f * part / total;
    }

}
