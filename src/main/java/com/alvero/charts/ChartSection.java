/*
 * Builds one telemetry chart row: a summary column (spacer, toolbar button, title label, per-row
 * values) beside a chart of thread snapshots, plus a separator strip. The constructor derives a
 * sort rank from the probe's class, builds the chart through GraphBuilder, and wires chart and
 * selection changes to Summary.refresh. Summary.refresh works out the sample index range the
 * current selection covers, or the whole column, and hands it to each registered Row, whose
 * compute turns it into one number. Rows are created after the section is built and are refreshed
 * only once passed to Summary.add.
 */
package com.alvero.charts;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.ActionButton;
import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.LabelComponent;
import com.alvero.ui.Spacing;
import com.alvero.ak.actions.ToolbarButton;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.ChartSeries;
import com.alvero.ak.ad.graph.GraphBuilder;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.util.Assertions;
import com.alvero.util.Pair;
import com.alvero.util.ProfilerException;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements ChartGroup itself, so a single section and a TelemetryGroup can be ranked and checked
 * for emptiness through the same interface.
 */
class ChartSection extends JPanel implements ChartGroup {
    public static final ChartSection[] EMPTY2 = new ChartSection[0];
    /**
     * Candidate chart heights in pixels for setChartHeight; a new section starts at MEDIUM_HEIGHT.
     */
    static final int SMALL_HEIGHT = 90;
    static final int MEDIUM_HEIGHT = 120;
    static final int LARGE_HEIGHT = 300;
    @NotNull
    private final TimelineController<ThreadSnapshot> samples;
    private int chartHeight = MEDIUM_HEIGHT;
    @NotNull
    final Chart<ThreadSnapshot> chart;
    /**
     * Sort rank returned by getSortRank: a base chosen from the probe's class plus the
     * constructor's extra argument.
     */
    private final int priority;
    @NotNull
    private final String title;
    @NotNull
    private final Probe config;
    /**
     * Source for isEmpty; it starts as the probe itself and can be replaced through setEmptiness.
     */
    @NotNull
    private Emptyable emptiness;
    @NotNull
    final Summary summary;
    @NotNull
    final Separator separator;
    @NotNull
    private final SnapshotDatabase myDb;
    @NotNull
    private final ChartScale valueFormat;

    ChartSection(@NotNull SessionComponent session, @NotNull TimelineController<ThreadSnapshot> samples,
                 @NotNull Probe config, final int extra, @NotNull String title, @NotNull final ChartScale valueFormat,
                 @NotNull List<? extends ChartSeries<ThreadSnapshot>> list) {
        super(new GridBagLayout());
        if (session == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (samples == null) {
            throw new IllegalArgumentException("Parameter 2 must not be null");
        }
        if (config == null) {
            throw new IllegalArgumentException("Parameter 3 must not be null");
        }
        if (title == null) {
            throw new IllegalArgumentException("Parameter 5 must not be null");
        }
        if (valueFormat == null) {
            throw new IllegalArgumentException("Parameter 6 must not be null");
        }
        if (list == null) {
            throw new IllegalArgumentException("Parameter 7 must not be null");
        }
        this.samples = samples;
        // The database comes from the probe, not the session, and is used both by the graph
        // builder and when MaxItem adds a thread bar.
        this.myDb = config.myDb;
        final int base;
        // Base rank by probe class, tested in this order; CallProbe, CallMksProbe and
        // AbsoluteValueCounter share 100. A ReadCounter with extra 5 gets 300 + 5 = 305. Any other
        // probe class throws UnexpectedTypeException, so a new probe type needs its own branch
        // here.
        if (config instanceof BasicTelemetryCounter) {
            base = 50;
        } else if (config instanceof CallProbe || config instanceof CallMksProbe || config instanceof AbsoluteValueCounter) {
            base = 100;
        } else if (config instanceof DisposableResourceCounter) {
            base = 200;
        } else if (config instanceof ReadCounter) {
            base = 300;
        } else if (config instanceof WriteCounter) {
            base = 400;
        } else {
            throw new UnexpectedTypeException(config);
        }
        this.priority = base + extra;
        // title and config must be set before Summary is created and before buildTitle runs below,
        // since both read them.
        this.title = title;
        this.config = config;
        this.emptiness = config;
        // summary must exist before the chart listeners below can fire, and every Row constructor
        // reaches it through this field.
        summary = new Summary();
        this.add(summary, new GridConstraints(1, 0, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.HORIZONTAL,
                new Insets(Spacing.scale(0.25), 0, Spacing.scale(0.25), Spacing.scale(1.0))));
        this.valueFormat = valueFormat;
        // The filter text is the same composed title that the summary label shows.
        final GraphBuilder builder = GraphBuilder.forEvents(session, this.myDb).setTableModel(samples)
                .setLayoutMode(this.valueFormat).setFilterText(this.buildTitle());
        // Makes the builder create a Chart bound to this section's controller and scale.
        builder.setPanelSupplier(new Supplier<Chart<ThreadSnapshot>>() {
            @Override
            public Chart<ThreadSnapshot> get() {
                return new Chart<ThreadSnapshot>(samples, valueFormat);
            }
        });
        this.chart = builder.build();
        // Preferred width 0 leaves the width to the grid layout; only the height is fixed here.
        this.chart.setPreferredSize(new Dimension(0, this.chartHeight));
        this.chart.setSeries(list);
        // Any change to the chart recomputes the summary values.
        this.chart.addListener(new Chart.Listener<ThreadSnapshot>() {
            @Override
            public void onChanged(@NotNull Chart<ThreadSnapshot> threadSnapshotChart) {
                if (threadSnapshotChart == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                ChartSection.this.summary.refresh();
            }
        });
        this.chart.getSelection().addListener(new SelectionModel.SelectionListener() {
            @Override
            public void selectionChanged(@NotNull final SelectionModel.SelectionEvent selectionEvent) {
                if (selectionEvent == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                // Skips the refresh when the event reports multi-select enabled or the chart is
                // not on screen, so hidden sections do no recomputation.
                if (!selectionEvent.isMultiSelectEnabled() && ChartSection.this.chart.isShowing()) {
                    ChartSection.this.summary.refresh();
                }
            }
        });
        this.add(this.chart, new GridConstraints(1, 1, 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH,
                new Insets(0, 0, 0, Spacing.scale(1.0))));
        // Thin strip, 5 by 1 at its preferred size, whose background marks the section as
        // selected.
        this.separator = new Separator();
        this.add(this.separator, new GridConstraints(0, 0, 1, 2, 0.0, 0.0, Anchor.WEST, Fill.BOTH));
    }

    final int getChartHeight() {
        return this.chartHeight;
    }

    /**
     * Sets the chart's preferred height; revalidates so the layout picks it up.
     */
    final void setChartHeight(final int chartHeight) {
        this.chartHeight = chartHeight;
        this.chart.setPreferredSize(new Dimension(0, chartHeight));
        this.revalidate();
    }

    /**
     * Replaces the probe as the source for isEmpty; later calls to isEmpty ask the new object.
     */
    public void setEmptiness(@NotNull final Emptyable emptyable) {
        if (emptyable == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        this.emptiness = emptyable;
    }

    @Override
    public boolean isEmpty() {
        return this.emptiness.isEmpty();
    }

    @Override
    @NotNull
    public String getTitle() {
        final String title = this.title;
        if (title == null) {
            throw new IllegalStateException("Method must not return null");
        }
        return title;
    }

    /**
     * Name of the probe this section was built from, not the section title.
     */
    public String getOwnerName() {
        return this.config.myName;
    }

    public void listenRecursively(@NotNull final MouseListener mouseListener) {
        if (mouseListener == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        // Only components already in the tree at the time of this call get the listener; anything
        // added later does not.
        SwingUtils.forEachComponent(this, component -> component.addMouseListener(mouseListener));
    }

    /**
     * Returns the priority computed in the constructor.
     */
    @Override
    public int getSortRank() {
        return this.priority;
    }

    /**
     * Composes the display title: a BasicTelemetryCounter shows its title alone, any other probe
     * puts its name in front. Example: name "pool" and title "active connections" give "pool —
     * Active connections".
     */
    protected String buildTitle() {
        if (this.config instanceof BasicTelemetryCounter) {
            return this.title;
        }
        return this.config.myName + " — " + this.capitalizeFirst(this.title);
    }

    public String capitalizeFirst(@NotNull final String s) {
        if (s == null) {
            throw new IllegalArgumentException("Parameter 1 must not be null");
        }
        if (s.isEmpty()) {
            return s;
        }
        // Uppercases only the first character, with Locale.ROOT so the result does not depend on
        // the default locale; "abc" becomes "Abc" and "" is returned unchanged above.
        return s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1);
    }

    @Nullable
    private Pair<Integer, Integer> selectionRange() {
        final SelectionModel selection = this.chart.getSelection();
        final RecordColumn column = this.chart.getColumn();
        final int size = column.size();
        if (size < 0) {
            Assertions.fail();
        }
        final HoverResult selectedRange = selection.getSelection();
        if (selectedRange == null) {
            // No selection: the range is the whole column, (0, 10) for ten samples and (0, 0) for
            // an empty column.
            return new Pair<Integer, Integer>(0, size);
        }
        final int indexCeil = TimelineUtil.findIndexCeil(column, selectedRange.start);
        final int indexFloor = TimelineUtil.findIndexFloor(column, selectedRange.end);
        // A null result is shown by updateValue as -1 and makes the MaxItem button throw.
        if (indexCeil > indexFloor || indexCeil < 0) {
            return null;
        }
        // The end index found is inclusive, so 1 is added for an exclusive end: indices 3 and 7
        // give (3, 8).
        return new Pair<Integer, Integer>(indexCeil, indexFloor + 1);
    }

    /**
     * Marker strip whose only state is whether its section is selected.
     */
    static final class Separator extends JPanel {
        private boolean selected;

        Separator() {
            this.setPreferredSize(new Dimension(5, 1));
        }

        /**
         * Stores the flag and reapplies the background at once.
         */
        void setSelected(final boolean selected) {
            this.selected = selected;
            this.refreshBackground();
        }

        /**
         * Runs on look-and-feel changes, which can reset the background, so the selection colour
         * is reapplied; it also runs from the JPanel constructor while selected is still false.
         */
        @Override
        public void updateUI() {
            super.updateUI();
            this.refreshBackground();
        }

        private void refreshBackground() {
            // A null background makes the strip take its parent's background when not selected.
            this.setBackground(this.selected ? Theme.palette.selectionBackground : null);
        }
    }

    /**
     * Left-hand column of the section; each Row adds a caption and a value label to
     * selectionPanel.
     */
    final class Summary extends JPanel {
        @NotNull
        final JLabel selectionLabel;
        @NotNull
        final JPanel selectionPanel;
        @NotNull
        final ArrayList<Row> rows;
        /**
         * Next free grid index in selectionPanel; selectionLabel takes 0 and each Row takes two
         * more, so the first Row uses 1 and 2.
         */
        int gridRow;
        @NotNull
        final ToolbarButton legendPanel;

        private Summary() {
            super(new GridBagLayout());
            this.selectionLabel = new JLabel();
            this.selectionPanel = new JPanel(new GridBagLayout());
            this.rows = new ArrayList<Row>();
            this.legendPanel = new ToolbarButton();
            // Invisible spacer one pixel high whose width comes from the controller's getMaxWidth;
            // minimum equals preferred, so the layout never shrinks the column below that width.
            this.add(new JLabel() {
                @Override
                public Dimension getPreferredSize() {
                    return new Dimension(ChartSection.this.samples.getMaxWidth(), 1);
                }

                @Override
                public Dimension getMinimumSize() {
                    return this.getPreferredSize();
                }
            }, new GridConstraints(0, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE));
            this.add(this.legendPanel, new GridConstraints(1, 0, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE,
                    new Insets(0, 0, 0, Spacing.scale(0.5))));
            // Shows the same composed title that the chart uses as filter text.
            final LabelComponent labelComponent = new LabelComponent(ChartSection.this.buildTitle());
            this.add(labelComponent, new GridConstraints(2, 0, 1, 1, 1.0, 0.0, Anchor.WEST, Fill.NONE));
            this.add(this.selectionPanel, new GridConstraints(3, 0, 1, 1, 1.0, 0.0, Anchor.EAST, Fill.NONE));
            // Stays hidden until the first row is registered through add.
            this.selectionPanel.setVisible(false);
            this.selectionPanel.add(this.selectionLabel,
                    new GridConstraints(this.gridRow++, 0, 1, 1, 0.0, 0.0, Anchor.BASELINE, Fill.NONE));
        }

        /**
         * A Row lays itself out in its constructor but gets values from refresh only once added
         * here; adding also makes selectionPanel visible.
         */
        public void add(@NotNull final Row row) {
            if (row == null) {
                throw new IllegalArgumentException("Parameter 1 must not be null");
            }
            this.selectionPanel.setVisible(true);
            this.rows.add(row);
        }

        public void refresh() {
            final Pair<Integer, Integer> selectionRange = ChartSection.this.selectionRange();
            // inSelection needs a non-empty column and a leaf selection; only then does the "(In
            // selection)" caption appear.
            final boolean inSelection = ChartSection.this.chart.getColumn().size() > 0 && ChartSection.this.chart.getSelection().hasLeafSelection();
            this.selectionLabel.setText(inSelection ? "(In selection)" : "");
            for (final Row row : this.rows) {
                // Each row gets wholeData as the negation of inSelection, together with the range,
                // which covers the whole column when nothing is selected.
                row.updateValue(!inSelection, selectionRange);
            }
        }

        /**
         * One caption and value pair in selectionPanel; subclasses supply compute and may supply a
         * different caption component.
         */
        abstract class Row {
            @NotNull
            private final JLabel valueLabel;

            Row(@NotNull final String caption) {
                if (caption == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                this.valueLabel = new JLabel();
                // createLabel is called from this constructor, before a subclass's own fields are
                // set, so overrides must not read them here; MaxItem reads its calculator only
                // when clicked.
                final JComponent label = this.createLabel(caption);
                // Reads the section's summary field, so rows can be built only after the section
                // constructor has assigned it; caption and value each take their own grid index.
                ChartSection.this.summary.selectionPanel.add(label,
                        new GridConstraints(Summary.this.gridRow++, 0, 1, 1, 0.0, 0.0, Anchor.BASELINE, Fill.NONE,
                                new Insets(0, 15, 0, 0)));
                ChartSection.this.summary.selectionPanel.add(this.valueLabel,
                        new GridConstraints(Summary.this.gridRow++, 0, 1, 1, 0.0, 0.0, Anchor.BASELINE, Fill.NONE));
            }

            JComponent createLabel(final String caption) {
                return new JLabel(caption + ": ");
            }

            private void updateValue(final boolean wholeData, @Nullable final Pair<Integer, Integer> pair) {
                final String text;
                // Shows -1 through formatNonNegative when the column is empty or the range is
                // null; otherwise compute's result is formatted with the section's ChartScale.
                if (ChartSection.this.chart.getColumn().size() == 0 || pair == null) {
                    text = ValueFormatter.formatNonNegative(-1L);
                } else {
                    final ChartScale scale = ChartSection.this.valueFormat;
                    final long value = this.compute(wholeData, pair.getFirst(), pair.getSecond());
                    text = ValueFormatter.formatValue(value, scale);
                }
                this.valueLabel.setText(text);
            }

            /**
             * wholeData is true when the whole-data value is wanted. from is the inclusive start index
             * and to the exclusive end index.
             */
            abstract long compute(final boolean wholeData, final int from, final int to);
        }

        /**
         * Row showing the highest raw value in the range; its caption is a button that jumps to
         * that sample.
         */
        final class MaxItem extends Row {
            @NotNull
            private final Probe.Counter calculator;

            MaxItem(@NotNull final String caption, @NotNull final Probe.Counter calculator) {
                super(caption);
                if (caption == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                if (calculator == null) {
                    throw new IllegalArgumentException("Parameter 2 must not be null");
                }
                this.calculator = calculator;
            }

            @Override
            JComponent createLabel(final String caption) {
                return new ActionButton(caption + ": ", "Navigate to maximum", new ActionListener() {
                    @Override
                    public void actionPerformed(final ActionEvent actionEvent) {
                        if (SwingUtils.findAncestor(PerformanceChartsPanel.class, Summary.this) == null) {
                            Assertions.fail();
                        }
                        // The range is recomputed on click, so the target follows the current
                        // selection; no range raises ProfilerException.
                        final Pair<Integer, Integer> selectionRange = ChartSection.this.selectionRange();
                        if (selectionRange == null) {
                            throw new ProfilerException("The selection is empty");
                        }
                        final int from = selectionRange.getFirst();
                        final int to = selectionRange.getSecond();
                        final RecordColumn column = ChartSection.this.chart.getColumn();
                        // Index of the maximum within [from, to).
                        final int indexOfMax = MaxItem.this.calculator.indexOfMax(column, from, to);
                        if (indexOfMax == -1) {
                            Assertions.fail();
                        }
                        // Adds a thread bar on this chart at that sample index.
                        TimelineUtil.addThreadBar(ChartSection.this.myDb, ChartSection.this.chart, indexOfMax);
                    }
                });
            }

            @Override
            long compute(final boolean wholeData, final int from, final int to) {
                final int indexOfMax = this.calculator.indexOfMax(ChartSection.this.chart.getColumn(), from, to);
                return this.calculator.rawValue(indexOfMax);
            }
        }

        /**
         * Row showing a total: the value at the last sample for whole data, or the change across
         * the selected range.
         */
        final class TotalItem extends Row {
            @NotNull
            private final Probe.Counter calculator;

            TotalItem(@NotNull final String caption, @NotNull final Probe.Counter calculator) {
                super(caption);
                if (caption == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                if (calculator == null) {
                    throw new IllegalArgumentException("Parameter 2 must not be null");
                }
                this.calculator = calculator;
            }

            @Override
            long compute(final boolean wholeData, final int from, final int to) {
                final RecordColumn column = ChartSection.this.chart.getColumn();
                if (wholeData) {
                    // Whole data reads totalAt at the last index, to - 1, which is index 9 for a
                    // column of ten samples.
                    return this.calculator.totalAt(column, to - 1);
                }
                // A selection uses rangeDelta over [from, to).
                return this.calculator.rangeDelta(column, from, to);
            }
        }

        /**
         * Row showing averageOver for the range; wholeData is ignored, so for whole data it
         * averages the full range from selectionRange.
         */
        final class StatRow extends Row {
            @NotNull
            private final Probe.CounterRatio stat;

            StatRow(@NotNull final String caption, @NotNull final Probe.CounterRatio stat) {
                super(caption);
                if (caption == null) {
                    throw new IllegalArgumentException("Parameter 1 must not be null");
                }
                if (stat == null) {
                    throw new IllegalArgumentException("Parameter 2 must not be null");
                }
                this.stat = stat;
            }

            @Override
            long compute(final boolean wholeData, final int from, final int to) {
                final RecordColumn column = ChartSection.this.chart.getColumn();
                return this.stat.averageOver(column, from, to);
            }
        }
    }
}
