/*
 * Draws one thread's samples from a TelemetryModel as a horizontal bar on the session axis and
 * tracks the sample under the mouse. Moving the pointer builds a Selection from the pointer
 * position and the sample index found by pixel span. setSelection stores it, calls the registered
 * SelectionListeners and repaints; leaving the component or a model change clears it.
 * describeSample turns a selection into text and icons in a PanelBuilder. Painting first draws
 * every sample in the clip, then draws the selected real sample again, enlarged and outlined, on
 * top of its neighbours.
 */
package com.alvero.ak.ad.cache;

import com.alvero.snapshot2.CallSite;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.ui.ColorProvider;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fonts;
import com.alvero.ui.Icons;
import com.alvero.ui.KeyBindings;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.telemetry.RangePainter;
import com.alvero.ak.telemetry.ThreadState;
import com.alvero.ak.telemetry.TimeUnit2;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.ad.model.Axis;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ThreadStateView extends JComponent {
    @NotNull
    final TelemetryModel model;
    @NotNull
    private final Axis axis;
    @NotNull
    private final Icons icons;
    @NotNull
    private final ArrayList<SelectionListener> listeners = new ArrayList<>(2);
    @Nullable
    private Selection selection;

    /**
     * The model listener drops the selection, whose sample index refers to the old sample list,
     * and calls invalidate because getPreferredSize depends on the samples.
     */
    public ThreadStateView(@NotNull FilteredObjectSet session, @NotNull TelemetryModel model) {
        this.model = model;
        axis = session.budget;
        icons = session.session.getIcons();
        KeyBindings.install(this);
        model.addListener(new TelemetryModel.ChangeListener2() {
            @Override
            public void onChanged() {
                setSelection(null);
                invalidate();
            }
        });
        MouseHandler mouseHandler = new MouseHandler();
        this.addMouseListener(mouseHandler);
        this.addMouseMotionListener(mouseHandler);
    }

    public final void clearSelection() {
        setSelection(null);
    }

    final void addListener(@NotNull SelectionListener listener) {
        this.listeners.add(listener);
    }

    /**
     * The checks run in order: before the range start, after the range end, no sample, then by
     * sample state. A zero thread start or end time turns its check off.
     */
    final void describeSample(@NotNull Selection selection, @NotNull PanelBuilder builder) {
        builder.reset();
        // The selection's pixel is turned back into a time, and the thread's start and end times
        // are divided by 1,000,000 to compare with it. A start of 3,000,000,000 gives a cutoff of
        // 3000.
        long sampleWallMs = this.axis.xToTime(selection.pixelX);
        long startMs = this.model.range.getStartTime() / 1000000L;
        if(startMs > 0L && sampleWallMs < startMs) {
            builder.addText("Not started");
        } else {
            long endMs = this.model.range.getEndTime() / 1000000L;
            if(endMs > 0L && endMs < sampleWallMs) {
                builder.addText("Finished");
            } else {
                if(selection.sampleIndex < 0) {
                    builder.addText("Stack telemetry was not recorded at this point");
                } else {
                    // A new cursor is filled so that cpuTime and duration measure against the
                    // sample before this index.
                    TelemetryModel.SampleCursor cursor = this.model.newCursor();
                    this.model.fillCursor(selection.sampleIndex, cursor);
                    TelemetryModel.Sample sample = cursor.sample;
                    TelemetryModel.SampleState state = sample.getState();
                    if(state == TelemetryModel.SampleState.REAL) {
                        CallSite cpuInfo = sample.getCpuInfo();
                        if(cpuInfo == null) {
                            Assertions.fail();
                        }

                        ThreadState cpuThreadState = ThreadState.fromFlags(cpuInfo.state);
                        long cpuTimeMs = cursor.cpuTime();
                        long durationMs = cursor.duration();
                        Color stateColor = cpuThreadState.color;
                        builder.addText("State: ");
                        builder.addIcon(new ColorProvider(stateColor));
                        builder.addText(" ");
                        builder.addLine(cpuThreadState.myName);
                        builder.addText("CPU usage on sample: ");
                        // The CPU icon appears only when RangePainter judges the CPU time high for
                        // the sample's duration, the same test paintSample uses for the icon in
                        // the bar.
                        if(RangePainter.isAboveThreshold(cpuTimeMs, durationMs)) {
                            builder.addIcon(this.icons.cpuIcon).addText(" ");
                        }

                        builder.addLine(ValueFormatter.formatDurationFull(cpuTimeMs, TimeUnit2.MILLIS));
                        builder.addText("Sample duration: " + ValueFormatter.formatDurationFull(durationMs, TimeUnit2.MILLIS));
                    } else if(state == TelemetryModel.SampleState.UNKNOWN) {
                        builder.addText("Stack telemetry was not recorded at this point");
                    } else {
                        // Any state other than the three known ones throws.
                        if(state != TelemetryModel.SampleState.DISABLED) {
                            throw new UnexpectedTypeException(state);
                        }

                        builder.addText("Stack telemetry was stopped at this point");
                    }
                }

            }
        }
    }

    @Nullable
    final Selection getSelection() {
        return this.selection;
    }

    /**
     * Equality covers the pixel coordinates as well as the index, so moving one pixel inside the
     * same sample still notifies every listener and repaints. Setting null when the selection is
     * already null does nothing.
     */
    private void setSelection(@Nullable Selection selection) {
        if(!Objects.equals(this.selection, selection)) {
            this.selection = selection;
            Iterator<SelectionListener> iterator = this.listeners.iterator();

            while(iterator.hasNext()) {
                SelectionListener listener = iterator.next();
                listener.selectionChanged(selection);
            }

            this.repaint();
        }

    }

    /**
     * Works in pixels, unlike TelemetryModel.sampleIndexAt, which compares snapshot indices.
     * Because each span ends one pixel before the next begins, -1 comes only left of the first
     * span or right of the last; the scan stops at the first span whose end reaches x.
     */
    private int sampleIndexAt(int x) {
        int count = this.model.sampleCount();
        if(count == 0) {
            return -1;
        } else {
            TelemetryModel.SampleCursor cursor = this.model.newCursor();

            for(int i = 0; i < count; ++i) {
                this.model.fillCursor(i, cursor);
                if(x < cursor.startX) {
                    return -1;
                }

                if(x <= cursor.endX) {
                    return i;
                }
            }

            return -1;
        }
    }

    @Override
    public Dimension getMinimumSize() {
        return this.getPreferredSize();
    }

    /**
     * The height is the theme's bar height plus its padding and the component insets, and the
     * width is the axis size. Without any real sample the view asks for zero size, and
     * getMinimumSize returns the same value.
     */
    @Override
    public Dimension getPreferredSize() {
        if(this.model.hasRealSamples()) {
            Insets insets = this.getInsets();
            Theme.Metrics metrics = Theme.getMetrics();
            return new Dimension(this.axis.getSize(), insets.top + metrics.padding.top + metrics.barHeight + metrics.padding.bottom + insets.bottom);
        } else {
            return new Dimension(0, 0);
        }
    }

    private void paintPlaceholder(@NotNull Graphics2D g2d) {
        String hint = "Thread state telemetry is not recorded for this thread";
        Font font = Fonts.getSmallFont();
        FontMetrics fontMetrics = this.getFontMetrics(font);
        g2d.setColor(Theme.palette.getDimColor());
        g2d.setFont(font);
        // Centres the text vertically and rounds: a height of 20, font height 12 and ascent 9 give
        // (20 - 12) / 2 + 9 + 0.5, truncated to 13.
        int baseline = (int)((float)(this.getHeight() - fontMetrics.getHeight()) / 2.0F + (float)fontMetrics.getAscent() + 0.5F);
        int textWidth = fontMetrics.stringWidth(hint);
        // Copies start at a scaled 2-pixel margin and are spaced by the text width plus a scaled
        // 7-pixel gap until they pass the clip's right edge.
        int x = Spacing.scale(2.0D);
        Rectangle clipBounds = g2d.getClipBounds();

        // repeat the hint across the visible width
        for(int rightEdge = clipBounds.x + clipBounds.width; x < rightEdge; x += textWidth + Spacing.scale(7.0D)) {
            KeyBindings.drawString(this, g2d, hint, -1, x, baseline);
        }

    }

    /**
     * The loop stops at the first sample that starts right of the clip and skips samples that end
     * before the clip's left edge.
     */
    private void paintSamples(@NotNull Graphics2D g, int sampleCount) {
        Rectangle clipBounds = g.getClipBounds();
        int rightClip = clipBounds.x + clipBounds.width;
        Insets insets = this.getInsets();
        Theme.Metrics metrics = Theme.getMetrics();
        int pad = insets.top + metrics.padding.top;
        int innerHeight = this.getHeight() - insets.top - metrics.padding.top - metrics.padding.bottom - insets.bottom;
        // A selection with index -1 matches no sample, so selStartX stays -1 and nothing is
        // highlighted.
        int selectedIndex = this.selection != null ? this.selection.sampleIndex : -1;
        int selStartX = -1;
        int selEndX = -1;
        TelemetryModel.SampleCursor cursor = this.model.newCursor();

        int i;
        for(i = 0; i < sampleCount; ++i) {
            this.model.fillCursor(i, cursor);
            if(rightClip < cursor.startX) {
                break;
            }

            this.model.fillCursor(i, cursor);
            if(i == selectedIndex) {
                selStartX = cursor.startX;
                selEndX = cursor.endX;
            }

            if(cursor.endX >= clipBounds.x) {
                this.paintSample(g, cursor, pad, innerHeight, false);
            }
        }

        // the selected sample is painted last, enlarged and outlined
        if(selStartX >= 0) {
            if(selectedIndex < 0) {
                Assertions.fail();
            }

            if(selEndX < 0) {
                Assertions.fail();
            }

            TelemetryModel.SampleCursor selectedCursor = this.model.newCursor();
            this.model.fillCursor(selectedIndex, selectedCursor);
            if(selectedCursor.sample.getState() != TelemetryModel.SampleState.REAL) {
                MathUtil.reportUnexpected();
            } else {
                // The span and height grow by the theme's selection outset on each side: with pad
                // 4, innerHeight 12 and outsets of 2, selTop is 2, selBottom is 17 and selHeight
                // is 16.
                selectedCursor.startX = selStartX - metrics.selectionOutset.left;
                selectedCursor.endX = selEndX + metrics.selectionOutset.right;
                int selTop = pad - metrics.selectionOutset.top;
                int selBottom = pad + innerHeight + metrics.selectionOutset.bottom - 1;
                int selHeight = selBottom - selTop + 1;
                this.paintSample(g, selectedCursor, selTop, selHeight, true);
                // drawRect covers width + 1 by height + 1 pixels, so the background-coloured
                // outline runs one pixel outside the enlarged fill on every side. The antialiasing
                // hint is restored in finally even if drawing throws.
                Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

                try {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(SwingUtils.findOpaqueBackground(this));
                    g.drawRect(selectedCursor.startX - 1, selTop - 1, selectedCursor.endX - selectedCursor.startX + 1 + 1, selHeight + 1);
                } finally {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
                }
            }
        }

    }

    @Override
    protected void paintComponent(@NotNull Graphics graphics) {
        Graphics2D g2d = (Graphics2D)graphics;
        // With no samples at all, the repeated placeholder hint is painted instead of the bar.
        int sampleCount = this.model.sampleCount();
        if(sampleCount != 0) {
            this.paintSamples(g2d, sampleCount);
        } else {
            this.paintPlaceholder(g2d);
        }

    }

    /**
     * pad and innerHeight give the vertical band to fill. pixelX marks the sample's own snapshot
     * time, while startX..endX is the wider span the sample owns.
     */
    private void paintSample(@NotNull Graphics2D g, @NotNull TelemetryModel.SampleCursor cursor, int pad, int innerHeight, boolean selected) {
        Theme.Metrics metrics = Theme.getMetrics();
        Theme.Palette palette = Theme.palette;
        long cpuTime = cursor.cpuTime();
        boolean aboveThreshold = RangePainter.isAboveThreshold(cpuTime, cursor.duration());
        SnapshotDatabase db = this.model.session.myDb;
        TelemetryModel.Sample sample = cursor.sample;
        TelemetryModel.SampleState state = sample.getState();
        long sampleTimeMs = db.getRecordTime(sample.getStart());
        int pixelX = this.axis.toX(sampleTimeMs);
        int midY = pad + innerHeight / 2;
        if(state == TelemetryModel.SampleState.REAL) {
            // A sample that is not selected and either has no data or fails the pattern filter is
            // grayed: its state fill is skipped and its marks use dim colours.
            boolean visible = this.model.isVisible(cursor);
            boolean grayed = !selected && !visible;
            CallSite cpuInfo = sample.getCpuInfo();
            if(cpuInfo == null) {
                Assertions.fail();
            }

            ThreadState cpuThreadState = ThreadState.fromFlags(cpuInfo.state);
            Color stateColor = cpuThreadState.color;
            int sampleWidth = cursor.endX - cursor.startX + 1;
            if(!grayed) {
                g.setColor(stateColor);
                g.fillRect(cursor.startX, pad, sampleWidth, innerHeight);
            }

            // a narrow stripe marks CPU time spent in a non-running state
            if(cpuTime > 5L && cpuThreadState != ThreadState.RUNNABLE) {
                // The stripe needs more than 5 CPU milliseconds. A grayed stripe is drawn through
                // the theme's dim composite, and the previous composite is put back afterwards.
                Composite composite = grayed ? g.getComposite() : null;
                if(grayed) {
                    g.setComposite(metrics.dimComposite);
                }

                g.setColor(ThreadState.RUNNABLE.color);
                g.fillRect(cursor.startX, pad, 3, innerHeight);
                if(grayed) {
                    g.setComposite(composite);
                }
            }

            // Below the CPU threshold, a single pixel marks the snapshot point. Above it, the CPU
            // icon is centred in the span instead: startX 100, width 21 and a 16-pixel icon give x
            // = 100 + 2.5 + 0.5, truncated to 103.
            if(!aboveThreshold) {
                g.setColor(grayed ? palette.getDimColor() : palette.getMarkColor());
                g.drawLine(pixelX, midY, pixelX, midY);
            }

            if(aboveThreshold) {
                Icon icon = selected ? this.icons.cpuIcon : this.icons.cpuIconDimmed;
                icon.paintIcon(this, g, (int)((float)cursor.startX + ((float)sampleWidth - (float)icon.getIconWidth()) / 2.0F + 0.5F), (int)((float)midY - (float)icon.getIconHeight() / 2.0F + 0.5F));
            }

            // With a pattern filter set, matching samples get a 3 by 3 antialiased dot centred on
            // the snapshot point, and its middle pixel is then redrawn in the dim colour.
            if(this.model.session.getPatternFilter() != null && this.model.passesFilter(cursor.index)) {
                Object aa = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);

                try {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    g.setColor(palette.getMarkColor());
                    g.fillOval(pixelX - 1, midY - 1, 3, 3);
                } finally {
                    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, aa);
                }

                g.setColor(palette.getDimColor());
                g.drawLine(pixelX, midY, pixelX, midY);
            }
        } else if(state == TelemetryModel.SampleState.DISABLED) {
            g.setColor(palette.getDimColor());
            int snapshotIndex = sample.getStart();

            // a cross for every snapshot of the disabled range
            for(int last = sample.getEnd(); snapshotIndex <= last; ++snapshotIndex) {
                // Each cross reaches 2 pixels either side of the snapshot's axis position, giving
                // a 5 by 5 X.
                int crossX = this.axis.toX(db.getRecordTime(snapshotIndex));
                g.drawLine(crossX - 2, midY - 2, crossX + 2, midY + 2);
                g.drawLine(crossX - 2, midY + 2, crossX + 2, midY - 2);
            }
        } else {
            // UNKNOWN samples are reported as unexpected and draw nothing; any other state throws.
            if(state != TelemetryModel.SampleState.UNKNOWN) {
                throw new UnexpectedTypeException(state);
            }

            MathUtil.reportUnexpected();
        }

    }

    /**
     * Holds the pointer position together with the sample index under it, which is -1 when no span
     * contains the pointer.
     */
    static final class Selection {
        final int sampleIndex;
        final int pixelX;
        final int pixelY;

        public Selection(int pixelX, int pixelY, int sampleIndex) {
            this.sampleIndex = sampleIndex;
            this.pixelX = pixelX;
            this.pixelY = pixelY;
        }

        @Override
        public boolean equals(Object o) {
            if(this == o) {
                return true;
            } else if(o != null && this.getClass() == o.getClass()) {
                Selection selection = (Selection) o;
                return this.sampleIndex == selection.sampleIndex && this.pixelX == selection.pixelX && this.pixelY == selection.pixelY;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Hashing only the index stays consistent with equals, since equal selections always
            // share an index.
            return this.sampleIndex;
        }
    }

    interface SelectionListener {
        void selectionChanged(@Nullable Selection selection);
    }

    private final class MouseHandler extends MouseAdapter {
        private MouseHandler() {
        }

        /**
         * Each hover event creates a new Selection, even over the same sample; setSelection
         * decides whether anything changed.
         */
        private void selectAt(@NotNull MouseEvent event) {
            int pixelX = event.getX();
            int pixelY = event.getY();
            int sampleIndex = ThreadStateView.this.sampleIndexAt(pixelX);
            ThreadStateView.this.setSelection(new Selection(pixelX, pixelY, sampleIndex));
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // A press only moves keyboard focus here; selection follows hover, not clicks.
            SwingUtils.requestFocus(ThreadStateView.this);
        }

        @Override
        public void mouseEntered(@NotNull MouseEvent event) {
            this.selectAt(event);
        }

        @Override
        public void mouseExited(@NotNull MouseEvent event) {
            // Leaving the component clears the selection, and the listeners receive null.
            ThreadStateView.this.setSelection(null);
        }

        @Override
        public void mouseMoved(@NotNull MouseEvent event) {
            this.selectAt(event);
        }
    }
}
