/*
 * Assembles a one-line panel: fixed components on the left and a row of labeled numeric stats
 * filling the rest. Each stat pairs a function from a record index to a long with a formatter;
 * refreshValues evaluates them all on the source's last index and first feeds that index to an
 * optional onUpdate callback. Components and stats must be added before build, which lays out the
 * grid, attaches a RefreshingView when there is a stat, and does a first refresh.
 */
package com.alvero.ak.telemetry;

import com.alvero.snapshot2.RecordSource;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.Fonts;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.util.Assertions;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.function.IntConsumer;
import java.util.function.IntToLongFunction;
import java.util.function.LongFunction;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StatsPanelBuilder<RecordType> {
    private final @NotNull RecordSource<RecordType> recordSource;
    private final @NotNull ArrayList<JComponent> components = new ArrayList<>(2);
    private final @NotNull StatsPanel statsContainer = new StatsPanel();
    /**
     * Called with the last record index on each refresh, before the rows are updated.
     */
    private @Nullable IntConsumer onUpdate;

    public StatsPanelBuilder(@NotNull RecordSource<RecordType> recordSource) {
        this.recordSource = recordSource;
    }

    public @NotNull StatsPanelBuilder<RecordType> setOnUpdate(@Nullable IntConsumer onUpdate) {
        this.onUpdate = onUpdate;
        return this;
    }

    public @NotNull StatsPanelBuilder<RecordType> addTitle(@NotNull String text) {
        addComponent(SwingUtils.createPlainLabel(text));
        return this;
    }

    public @NotNull StatsPanelBuilder<RecordType> addComponent(@NotNull JComponent component) {
        components.add(component);
        return this;
    }

    public final @NotNull JComponent build() {
        GridBagPanelBuilder grid = new GridBagPanelBuilder(components.size() + 1);

        final int count = components.size();
        for (int i = 0; i < count; i++) {
            JComponent component = components.get(i);
            GridBagPanelBuilder.Cell cell = grid.add(component).setAnchor(Anchor.BASELINE);
            // Only components after the first get a left gap, so the row starts flush.
            if (i > 0) cell.setInsetLeft(Spacing.scale(1));
        }

        // weightX 1 with horizontal fill gives the stats container all spare width, which its
        // doLayout then distributes.
        grid.add(statsContainer).setInsetLeft(Spacing.scale(2)).setWeightX(1).setFill(Fill.HORIZONTAL).setAnchor(Anchor.BASELINE);

        JPanel panel = grid.createPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, Spacing.scale(0.25), 0));

        // With no stat rows no RefreshingView is attached, so refreshValues and onUpdate then run
        // only from this build and explicit calls.
        if (statsContainer.rows.size() > 0) {
            new RefreshingView<RecordType>(recordSource, panel) {
                @Override protected void refresh(int oldCount) {
                    refreshValues();
                }
            };
        }

        refreshValues();
        return panel;
    }

    public final void refreshValues() {
        // Despite the name this holds the last index; a negative value means no records, and every
        // row then shows the orNa text.
        final int recordCount = recordSource.getLastIndex();
        if (onUpdate != null) onUpdate.accept(recordCount);
        statsContainer.rows.forEach(row -> {
            String value = recordCount >= 0
                    ? row.formatter.apply(row.valueFunction.applyAsLong(recordCount))
                    : ValueFormatter.orNa(null);
            row.valueLabel.setText(value);
        });
    }

    public final StatsPanelBuilder<RecordType> addStat(@NotNull String header, @NotNull IntToLongFunction valueFunction, @NotNull LongFunction<String> formatter) {
        statsContainer.addRow(new StatRow(header, valueFunction, formatter));
        return this;
    }

    /**
     * Adds the raw value and its growth over the last 5 and 1 minutes. Window rows subtract the
     * value at the record nearest to time minus 300000 or 60000 ms: for a record at 400000 with
     * value 900 and a nearest record to 100000 with value 200, the 5-minute row shows 700.
     */
    public final StatsPanelBuilder<RecordType> addTotalAndWindowStats(@NotNull IntToLongFunction valueFunction, @NotNull LongFunction<String> formatter) {
        final RecordSource<RecordType> recordSource = this.recordSource;
        addStat("Total:", valueFunction, formatter);
        addStat("In last 5 mins.:", (int recordIndex) -> {
            final int leftIndex = TimelineUtil.findNearestIndex(recordSource, recordSource.getRecordTime(recordIndex) - 300000L);
            // The earlier-time lookup must not land after recordIndex.
            if (leftIndex > recordIndex) Assertions.check();
            final long leftValue = valueFunction.applyAsLong(leftIndex);
            final long rightValue = valueFunction.applyAsLong(recordIndex);
            return rightValue - leftValue;
        }, formatter);
        addStat("In last min.:", (int recordIndex) -> {
            final int leftIndex = TimelineUtil.findNearestIndex(recordSource, recordSource.getRecordTime(recordIndex) - 60000L);
            if (leftIndex > recordIndex) Assertions.check();
            final long leftValue = valueFunction.applyAsLong(leftIndex);
            final long rightValue = valueFunction.applyAsLong(recordIndex);
            return rightValue - leftValue;
        }, formatter);
        return this;
    }

    /**
     * Uses no layout manager; doLayout below places rows by hand.
     */
    private static final class StatsPanel extends JPanel {
        private final @NotNull ArrayList<StatRow> rows = new ArrayList<>(2);

        public StatsPanel() {
            super(null);
        }

        public void addRow(@NotNull StatRow row) {
            rows.add(row);
            add(row);
        }

        /**
         * Width 0 so the grid sizes this panel only from spare space; height is the first row's.
         */
        @Override public Dimension getPreferredSize() {
            final Dimension size = new Dimension();
            if (rows.size() > 0) {
                size.height = rows.get(0).getPreferredSize().height;
            }
            return size;
        }

        /**
         * Places rows left to right while each is strictly narrower than the width left; the first
         * that is not hides itself and every later row, then leftover width shifts the placed rows
         * right. With width 300, hgap 10 and rows 100, 120, 90: the first two take x 0 and 110,
         * leaving 60, so the third hides; adding back the trailing gap gives 70, moving the rows
         * to x 70 and 180, ending at 300.
         */
        @Override public void doLayout() {
            int remainingWidth = getWidth();
            final int height = getHeight();
            final int hgap = Spacing.scale(1);
            int leftX = 0;
            boolean tooSmall = false;

            ArrayList<Rectangle> bounds = new ArrayList<>(rows.size());

            int count = rows.size();
            for (int i = 0; i < count; i++) {
                StatRow row = rows.get(i);
                final Dimension rowSize = row.getPreferredSize();

                if (tooSmall) {
                    row.setVisible(false);
                    continue;
                }
                if (rowSize.width < remainingWidth) {
                    row.setVisible(true);
                    bounds.add(new Rectangle(leftX, 0, rowSize.width, height));
                    remainingWidth -= rowSize.width + hgap;
                    leftX += rowSize.width + hgap;
                } else {
                    tooSmall = true;
                    row.setVisible(false);
                }
            }

            // Adds back the gap that followed the last placed row, so it ends flush with the right
            // edge.
            if (bounds.size() > 0) remainingWidth += hgap;

            // Stays non-negative: a placed row is narrower than the width left before it, and with
            // none placed it equals the panel width.
            if (remainingWidth < 0) Assertions.check();

            // shift the visible rows so that they are aligned to the right edge
            count = bounds.size();
            // Index i in bounds matches index i in rows because the placed rows are always a
            // prefix of rows.
            for (int i = 0; i < count; i++) {
                Rectangle rect = bounds.get(i);
                rect.x += remainingWidth;
                rows.get(i).setBounds(rect);
            }
        }

        /**
         * The first row's name label baseline at preferred size, matching BASELINE anchoring in
         * build; -1 when there are no rows.
         */
        @Override public int getBaseline(int width, int height) {
            if (rows.size() > 0) {
                JLabel label = rows.get(0).nameLabel;
                final Dimension size = label.getPreferredSize();
                return label.getBaseline(size.width, size.height);
            } else {
                return -1;
            }
        }

        @Override public BaselineResizeBehavior getBaselineResizeBehavior() {
            return BaselineResizeBehavior.CENTER_OFFSET;
        }
    }

    /**
     * A name and value label pair in the small font; the value text is set by refreshValues.
     */
    private static final class StatRow extends JPanel {
        public final @NotNull IntToLongFunction valueFunction;
        public final @NotNull LongFunction<String> formatter;

        private final @NotNull JLabel nameLabel;
        private final @NotNull JLabel valueLabel;

        public StatRow(@NotNull String header, @NotNull IntToLongFunction valueFunction, @NotNull LongFunction<String> formatter) {
            super(new GridBagLayout());
            this.valueFunction = valueFunction;
            this.formatter = formatter;

            final Font font = Fonts.getSmallFont();

            nameLabel = new JLabel(header);
            nameLabel.setFont(font);
            valueLabel = new JLabel();
            valueLabel.setFont(font);

            GridBagPanelBuilder panel = new GridBagPanelBuilder(2);
            panel.add(nameLabel).setAnchor(Anchor.BASELINE);
            panel.add(valueLabel).setAnchor(Anchor.BASELINE).setInsetLeft(Spacing.scale(0.25));
            panel.addTo(this);
        }
    }
}
