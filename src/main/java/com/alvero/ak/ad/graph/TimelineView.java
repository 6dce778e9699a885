/*
 * A Swing component that draws one chart and turns its record data into pixel positions. The
 * constructor caches the chart's column, axis and track lines. getPixelOffset maps a record to an
 * x pixel through its timestamp and the axis. computePositions maps each series' value at a
 * record, through aggregate and the track lines, to a pixel position that avoids overlapping the
 * series before it. Painting is delegated to the chart's painter list, and buildTooltip formats
 * one series' value at a record.
 */
package com.alvero.ak.ad.graph;

import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ui.KeyBindings;
import com.alvero.charts.LabelledSeries;
import com.alvero.ui.laf.paint.PainterGraphics;
import com.alvero.util.Assertions;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

public final class TimelineView<RecordType> extends JComponent {
    private final @NotNull Chart<RecordType> item;
    private final @NotNull RecordColumn<RecordType> scale;
    private final @NotNull Axis positions;
    private final @NotNull TrackLines layout;

    public TimelineView(final @NotNull Chart<RecordType> item) {
        this.item = item;
        scale = item.getColumn();
        layout = item.getTrackLines();
        positions = item.getAxis();

        // Opaque tells Swing this component fills its whole bounds, so components behind it are
        // not painted first.
        setOpaque(true);
        KeyBindings.install(this);

        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(final FocusEvent e) {
                // Only permanent focus changes repaint; temporary ones, such as focus briefly
                // moving to a popup or another window, are ignored.
                if (!e.isTemporary()) {
                    repaint();
                }
            }

            @Override
            public void focusLost(final FocusEvent e) {
                if (!e.isTemporary()) {
                    repaint();
                }
            }
        });
    }

    public final @NotNull Chart<RecordType> getItem() {
        return item;
    }

    public final int getPixelOffset(final int recordIndex) {
        final long time = scale.getTimestamp(recordIndex);
        return positions.toX(time);
    }

    public @NotNull String buildTooltip(final @NotNull ChartSeries<?> series, final int recordIndex) {
        final StringBuilder bldr = new StringBuilder();
        // With units, the text is the value formatted with those units, and the series' scale must
        // be ABSOLUTE or ABSOLUTE_SCALABLE. Without units, it is the name, a colon and the
        // formatted value. A LabelledSeries with a non-empty label at that record adds @ and the
        // quoted label.
        final UnitLabels units = series.units;
        if (units != null) {
            final ChartScale scale = item.getScale(series);
            if (!(scale == ChartScale.ABSOLUTE || scale == ChartScale.ABSOLUTE_SCALABLE)) {
                Assertions.fail();
            }
            bldr.append(ValueFormatter.formatValueWithUnits(series.valueAt(recordIndex), item.getScale(series), units));
        } else {
            bldr.append(series.name).append(": ").append(ValueFormatter.formatValue(series.valueAt(recordIndex), item.getScale(series)));
        }
        if (series instanceof LabelledSeries) {
            final String label = ((LabelledSeries) series).labelAt(recordIndex);
            if (!label.isEmpty()) {
                bldr.append(" @ \"").append(label).append("\"");
            }
        }
        return bldr.toString();
    }

    /**
     * Computes the pixel position of each series at the given record,
     * keeping adjacent series from overlapping.
     */
    public final void computePositions(final int recordIndex, final @NotNull int[] positions) {
        final List<? extends ChartSeries<?>> series = item.getSeries();
        // The output array must have one slot per series; slot i receives series i.
        if (positions.length != series.size()) {
            Assertions.fail();
        }

        final int viewHeight = getHeight();

        // lastPosEnd and lastNegMargin hold the previous series' edge and margin, which the next
        // series is kept clear of.
        double lastPosEnd = 0;
        double lastNegMargin = 0;

        for (int i = 0; i < positions.length; i++) {
            final ChartSeries<?> currentSeries = series.get(i);
            final double currentMargin = currentSeries.getStrokeWidth();
            final long value = aggregate(i, recordIndex);
            final double fullPosition = layout.toPixel(value);

            // A filled series is moved toward smaller pixel values by its full stroke width,
            // except at record index 0, where the offset is 0. If it lands between lastPosEnd
            // minus that offset and lastPosEnd plus the previous margin, it snaps just past the
            // previous edge. With stroke 2, lastPosEnd 50 and lastNegMargin 2, a raw position of
            // 51 gives 49, which is in that range, so it becomes 48.
            if (currentSeries.style.isFilled()) {
                final boolean lastRecord = recordIndex == 0;
                final double currentNegMargin = lastRecord ? 0 : currentMargin;

                double finalPos = fullPosition - currentNegMargin;
                if (i > 0) {
                    final double fixedEdge = lastPosEnd + lastNegMargin;
                    if (finalPos <= fixedEdge && finalPos + currentNegMargin >= lastPosEnd) {
                        finalPos = lastPosEnd - currentNegMargin;
                    }
                }

                // The first series is pushed 2 pixels back when its raw position lies within its
                // stroke width of the view height: height 100, stroke 2 and raw 99 give 97, then
                // 99.
                if (i == 0 && Math.abs(fullPosition - viewHeight) <= currentMargin) {
                    finalPos += 2;
                }

                // The int cast truncates toward zero.
                positions[i] = (int) finalPos;

                lastPosEnd = finalPos;
                lastNegMargin = currentNegMargin;
            } else {
                // A line series is centred on its value, so half its stroke is the margin. A
                // stroke of 4 at raw position 60 gives 58; with a previous edge of 59 and margin
                // 0, 56 ≤ 59 and 60 ≥ 59 both hold, so it snaps to 57.
                final double fixedMargin = currentMargin / 2.0;

                double finalPos = fullPosition - fixedMargin;
                if (i > 0) {
                    final double fixedEdge = lastPosEnd + lastNegMargin;
                    if (finalPos - fixedMargin <= fixedEdge && finalPos + fixedMargin >= lastPosEnd) {
                        finalPos = lastPosEnd - fixedMargin;
                    }
                }

                positions[i] = (int) finalPos;

                // The stored edge is the line's far side (57 − 2 = 55 in that example), and the
                // next series must keep the full stroke width away from it.
                lastPosEnd = finalPos - fixedMargin;
                lastNegMargin = currentMargin;
            }
        }
    }

    /**
     * Return representative value for the series, considering the series before it.
     */
    final long aggregate(final int seriesIndex, final int recordIndex) {
        final List<? extends ChartSeries<?>> series = item.getSeries();
        final ChartSeries<?> currentItem = series.get(seriesIndex);
        final GraphStyle.Baseline baseline = currentItem.style.getBaseline();
        // ADDITIVE adds its own value to every earlier ADDITIVE series; ABSOLUTE is its own value;
        // DOMINATING takes the larger of its own value and the sum of earlier ADDITIVE series.
        // Earlier series with other baselines are never added. With values 3 and 5 as ADDITIVE and
        // 6 as DOMINATING at indexes 0, 1 and 2, the results are 3, 8 and max(6, 8) = 8.
        switch (baseline) {
            case ADDITIVE: {
                long value = currentItem.valueAt(recordIndex);
                for (int i = seriesIndex - 1; i >= 0; i--) {
                    final ChartSeries<?> item = series.get(i);
                    if (item.style.getBaseline() == GraphStyle.Baseline.ADDITIVE) {
                        value += item.valueAt(recordIndex);
                    }
                }
                return value;
            }

            case ABSOLUTE: {
                return currentItem.valueAt(recordIndex);
            }

            case DOMINATING: {
                final long value = currentItem.valueAt(recordIndex);
                long sumAbove = 0;
                for (int i = seriesIndex - 1; i >= 0; i--) {
                    final ChartSeries<?> item = series.get(i);
                    if (item.style.getBaseline() == GraphStyle.Baseline.ADDITIVE) {
                        sumAbove += item.valueAt(recordIndex);
                    }
                }
                return Math.max(value, sumAbove);
            }
            default: {
                // Any other baseline is rejected with an UnexpectedTypeException carrying the
                // style.
                throw new UnexpectedTypeException(currentItem.style);
            }
        }
    }

    @Override
    protected void paintComponent(final Graphics g) {
        final PainterGraphics wg = new PainterGraphics(g);
        final int w = getWidth();
        final int h = getHeight();

        final List<? extends Painter> painters = item.getPainters();
        // Painters draw in list order over the full bounds, so later ones cover earlier ones; the
        // component's background is not filled here first.
        for (int i = 0, size = painters.size(); i < size; i++) {
            final Painter painter = painters.get(i);
            painter.paint(wg, this, w, h);
        }
    }

    @Override
    public final Dimension getPreferredSize() {
        // Preferred width follows the axis size; preferred height is 0.
        return new Dimension(positions.getSize(), 0);
    }
}
