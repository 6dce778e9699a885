/*
 * Builds one row that summarizes a thread: a name label on the left, then a small CPU-usage chart
 * and labels for CPU time, start, finish and event count, placed in the cells of a shared column
 * model. The constructor creates the chart and labels and fills them once. refresh re-reads the
 * thread record and timeline index to rebuild the label text. doLayout places the component each
 * column creates for this panel and records each cell's rectangle, which paintComponent later uses
 * to draw vertical separators. Known start and finish times become clickable links that move the
 * session's link index threshold toward that moment.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fonts;
import com.alvero.ui.Icons;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.GraphBuilder;
import com.alvero.ak.ad.graph.TimelineView;
import com.alvero.ak.ad.b.painters.EventPainter;
import com.alvero.ak.ad.b.painters.GraphLinePainter;
import com.alvero.ak.ad.b.labels.LabelRenderer;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.telemetry.TimeUnit2;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.cpu.graph.CpuUsageLabelRenderer;
import com.alvero.cpu.graph.CpuUsageSeries;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.ProfiledThread;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.util.UnexpectedTypeException;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;

final class ThreadSummaryPanel extends JPanel
{
    /**
     * These are in Spacing units, not pixels. Spacing.scale turns them into the chart's preferred
     * width and the row's left and right padding.
     */
    private static final int TIMELINE_WIDTH = 7;
    private static final int LEFT_PAD  = 1;
    private static final int RIGHT_PAD = 1;

    /**
     * Shared by every instance and built once. The line painter is added before the event painter.
     */
    @NotNull private static final List<? extends Painter<TimelineView<ThreadSnapshot>>> CHART_PAINTERS;

    static {
        List<Painter<TimelineView<ThreadSnapshot>>> list1 = new ArrayList<>(2);
        list1.add(new GraphLinePainter());
        list1.add(new EventPainter());
        CHART_PAINTERS = list1;
    }

    @NotNull private final SessionComponent context;
    @NotNull private final TimelineIndex model;
    @NotNull private final TelemetryModel threadRecord;
    @NotNull private final Columns columnModel;
    /**
     * Holds one rectangle per column, at the same index as columnModel.getColumns(). doLayout
     * fills them and paintComponent reads them. Before the first layout they are all empty at x =
     * 0.
     */
    @NotNull private final Rectangle[] columnBounds;
    @NotNull private final JComponent chartComponent;
    @NotNull private final TextBuilder nameLabel = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    /**
     * Unlike the other labels, this one gets no font here and is not added as a child. Only
     * getStatusRenderer reaches it.
     */
    @NotNull private final TextBuilder statusRenderer = new TextBuilder(TextBuilder.LabelKind.RENDERER);
    @NotNull private final TextBuilder cpuTimeLabel = new TextBuilder(TextBuilder.LabelKind.RENDERER);
    @NotNull private final TextBuilder startedLabel = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    @NotNull private final TextBuilder finishedLabel = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    @NotNull private final TextBuilder eventsLabel = new TextBuilder(TextBuilder.LabelKind.RENDERER);

    ThreadSummaryPanel(@NotNull SessionComponent context,
                       @NotNull TimelineIndex model,
                       @NotNull TelemetryModel threadRecord,
                       @NotNull Columns columnModel)
    {
        // With a null layout manager, all placement comes from the doLayout override below.
        super(null);
        this.context = context;
        this.model = model;
        this.threadRecord = threadRecord;
        this.columnModel = columnModel;

        // The array length is fixed here from the column count at construction.
        int numColumns = columnModel.getColumns().length;
        columnBounds = new Rectangle[numColumns];
        // Filling every slot up front means doLayout and paintComponent never meet a null
        // rectangle.
        for (int i = columnBounds.length - 1; i >= 0; i--) {
            columnBounds[i] = new Rectangle();
        }

        chartComponent = createChart();

        // The panel is transparent, so the background of the enclosing container shows through the
        // row.
        setOpaque(false);

        Font font = Fonts.getSmallFont();
        nameLabel.setFont(font);
        cpuTimeLabel.setFont(font);
        startedLabel.setFont(font);
        finishedLabel.setFont(font);
        eventsLabel.setFont(font);

        add(nameLabel);
        add(chartComponent);
        add(cpuTimeLabel);
        add(startedLabel);
        add(finishedLabel);
        add(eventsLabel);

        SwingUtils.enableEvents(this, 16L);

        // Fills every label once so the row is complete before its first refresh.
        refreshLabels();
    }

    @NotNull
    final JComponent getStatusRenderer() {
        return statusRenderer;
    }

    @NotNull
    final JComponent getChartComponent() {
        return chartComponent;
    }

    @NotNull
    final JComponent getCpuTimeLabel() {
        return cpuTimeLabel;
    }

    @NotNull
    final JComponent getStartedLabel() {
        return startedLabel;
    }

    @NotNull
    final JComponent getFinishedLabel() {
        return finishedLabel;
    }

    @NotNull
    final JComponent getEventsLabel() {
        return eventsLabel;
    }

    @Override
    public Dimension getMinimumSize() {
        // Minimum size equals preferred size, so a layout cannot squeeze the row below the name
        // label's height.
        return getPreferredSize();
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension prefSize = nameLabel.getPreferredSize();
        // Height is the name label's height plus half a spacing unit above and below. For example,
        // a 16 px label with Spacing.scale(0.5) = 3 gives 22. Width 0 leaves the width to the
        // parent.
        return new Dimension(0, Spacing.scale(0.5) + prefSize.height + Spacing.scale(0.5));
    }

    /**
     * Adds margin, width and spacing for every column, visible or not. Two columns of (2+50+4) and
     * (2+80+4) give 142.
     */
    private int columnsWidth(@NotNull Column[] columns) {
        int width = 0;
        for (int i = columns.length - 1; i >= 0; i--) {
            Column column = columns[i];
            width += column.getMargin() + column.getWidth() + column.getSpacing();
        }
        return width;
    }

    // Paint the vertical lines that separates different columns
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        g.setColor(Theme.separatorColor);
        final int fromY = 0;
        final int toY = getHeight() - 1;
        // Draws a horizontal line along the bottom pixel row, separating this row from the next.
        g.drawLine(0, toY, getWidth() - 1, toY);

        // Separators must stay to the right of the name label plus one default gap.
        int minVisibleX = nameLabel.getX() + nameLabel.getWidth() + Column.DEFAULT_SIZE;
        final Column[] columns = columnModel.getColumns();
        // doLayout gives cells increasing x by index, so this loop walks right to left. It stops
        // at the first cell left of minVisibleX, because every earlier cell lies further left.
        // Hidden columns keep their cell but get no line.
        for (int i = columnBounds.length - 1; i >= 0; i--) {
            Rectangle bounds = columnBounds[i];
            // Do not draw a separator that touches the name label
            if (bounds.x < minVisibleX) {
                break;
            }
            if (columns[i].isVisible()) {
                g.drawLine(bounds.x, fromY, bounds.x, toY);
            }
        }
    }

    // Layout the labels
    @Override
    public void doLayout() {
        final Column[] columns = columnModel.getColumns();
        final int maxWidth = getWidth() - Spacing.scale(LEFT_PAD) - Spacing.scale(RIGHT_PAD);
        final int height = getHeight();
        final int cw = columnsWidth(columns);

        Dimension prefSize = this.nameLabel.getPreferredSize();
        // The name label takes what is left after the columns and one gap, never less than
        // Spacing.scale(10) and never more than maxWidth. With maxWidth 600, cw 400 and a gap of
        // 8, it gets 192. If cw is 700 the result goes negative and is raised to
        // Spacing.scale(10).
        final int nameLabelWidth = Math.min(
                Math.max(maxWidth - Column.DEFAULT_SIZE - cw, Spacing.scale(10)),
                maxWidth
            );
        final int x0 = Spacing.scale(LEFT_PAD);
        // Centers the label vertically in the row.
        this.nameLabel.setBounds(x0, (height - prefSize.height) / 2, nameLabelWidth, prefSize.height);

        int x = x0 + (nameLabelWidth + Column.DEFAULT_SIZE);

        // The first cell begins at x. Each column then gets a cell of margin + width + spacing,
        // and x moves past it whether or not the column is visible.
        for (int i = 0, length = columns.length; i < length; i++) {
            Column column = columns[i];
            JComponent comp = column.createComponent(this);
            int compWidth = comp.getPreferredSize().width;
            int width = column.getWidth();
            int cellWidth = column.getMargin() + width + column.getSpacing();
            int compX;
            // Take x 200, margin 2, width 50, spacing 4 (so cellWidth 56) and a 30 px component.
            // LEFT puts it at 202 and RIGHT at 200+56-30-4 = 222. Any other alignment throws.
            switch (column.getAlignment()) {
                case LEFT:
                    compX = x + column.getMargin();
                    break;
                case RIGHT:
                    compX = x + cellWidth - compWidth - column.getSpacing();
                    break;
                default:
                    throw new UnexpectedTypeException(column.getAlignment());
            }
            // The component spans the full row height.
            comp.setBounds(compX, 0, compWidth, height);

            // Records the cell's left edge and extent for paintComponent's separators.
            columnBounds[i].setBounds(x, 0, cellWidth, height);

            x += cellWidth;
        }
    }

    @NotNull
    private JComponent createChart() {
        SnapshotDatabase snapshot = model.myDb;
        List<GraphBuilder.Factory2<LabelRenderer<ThreadSnapshot>, ThreadSnapshot>> extraLabelRendererFactories = new ArrayList<>();
        // The factory ignores its key and always makes a CPU-usage label renderer over this
        // database.
        extraLabelRendererFactories.add(key -> new CpuUsageLabelRenderer(snapshot));
        // Strips header, footer, toolbar, title, scroll bar and click selection, and uses a
        // percent scale, so the chart is only a compact graph inside the row.
        Chart chart =
            GraphBuilder.forEvents(context, snapshot)
                .setLayoutMode(ChartScale.PERCENT)
                .setFooterFactory(null)
                .setHeaderFactory(null)
                .setScrollBarVisible(false)
                .setTimeMode(RadioOption.DEFAULT)
                .setTitle(null)
                .setPainters(CHART_PAINTERS)
                .setExtraFactories(extraLabelRendererFactories)
                .setHeaderVisible(false)
                .setToolbarFactory(null)
                .setClickToSelect(false)
                .build();
        // View and viewport are transparent so the row background shows behind the graph.
        chart.getView().setOpaque(false);
        chart.getViewport().setOpaque(false);
        chart.getAxis().setMargin(0);

        // The single series plots CPU usage for this index's slot.
        List seriesList = new ArrayList<>(1);
        seriesList.add(new CpuUsageSeries(snapshot, model.slot));
        chart.setSeries(seriesList);
        // Preferred height 0 leaves the height to the row. The bottom border keeps half a spacing
        // unit clear under the graph.
        chart.setPreferredSize(new Dimension(Spacing.scale(TIMELINE_WIDTH), 0));
        chart.setBorder(BorderFactory.createEmptyBorder(0, 0, Spacing.scale(0.5), 0));
        return chart;
    }

    public void scrollToStart(long timestamp) {
        final FilteredObjectSet session = model.owner;
        // Moves the threshold back by the duration of 100 pixels, clamped at 0, so the start lands
        // about 100 pixels in from the left edge. This method uses model.owner, while scrollToEnd
        // uses threadRecord.session.
        final long start = Math.max(0, timestamp - session.budget.getConverter().pixelsToDuration(100));
        session.linkIndex.setThreshold(start);
    }

    private void scrollToEnd(long timestamp) {
        final FilteredObjectSet session = threadRecord.session;
        // Adds the duration of (100 - this panel's width) pixels. With a 600 px panel that is -500
        // pixels, so the end lands about 100 pixels before the right edge. The result is clamped
        // at 0.
        final long start = Math.max(0, timestamp + session.budget.getConverter().pixelsToDuration(100 - getWidth()));
        session.linkIndex.setThreshold(start);
    }

    final void refresh() {
        refreshLabels();
    }

    private void refreshLabels() {
        SnapshotDatabase snapshot = model.myDb;
        ProfiledThread pt = threadRecord.range;

        // Refresh name label

        nameLabel.reset();
        // An id of 0 means no thread is available, so only a placeholder text is shown.
        if (pt.id != 0) {
            Icons icons = context.getIcons();
            // The sampled flag picks both the daemon icon and the tooltip text.
            nameLabel.appendIcon(pt.sampled ? icons.daemonThreadIcon : icons.threadIcon);
            String threadKind = pt.sampled ? "Daemon thread" : "Thread";
            nameLabel.setToolTipText(threadKind);
            nameLabel.appendGap(Spacing.GAP_UNIT_Y);
            nameLabel.appendText(pt.getName());
            FilteredObjectSet session = threadRecord.session;
            ThreadFilter filter = session.getColumnFilter();
            // The session's column filter name matcher goes to the label, or null when there is no
            // filter.
            Matcher matcher = filter != null ? filter.getNameMatcher() : null;
            nameLabel.append(matcher);
        } else {
            nameLabel.append("Thread is not available", TextStyles.SECONDARY);
        }
        nameLabel.commit();

        // Refresh CPU time

        cpuTimeLabel.reset();
        cpuTimeLabel.appendText("CPU time: ");
        // The CPU time shown comes from threadRecord.lastTimestamp(), formatted as scaled
        // nanoseconds.
        long cpuTime = threadRecord.lastTimestamp();
        cpuTimeLabel.appendText(ValueFormatter.formatNanosScaled(cpuTime));
        cpuTimeLabel.commit();

        // Refresh start/finish time

        long startTime = pt.getStartTime() == -1L ? -1L : pt.getStartTime() / 1000000L;
        startedLabel.reset();
        final String startedLabelText;
        if (startTime == 0) {
            startedLabelText = "unknown";
        } else if (startTime == -1L) {
            startedLabelText = "n/a";
        } else {
            startedLabelText = TimelineUtil.formatTime(snapshot, startTime, TimeUnit2.SECONDS);
        }
        // If there is no positive recorded time, the start falls back to the telemetry entry at
        // the first sample's start index. The text was already chosen, so a fallback time can turn
        // on the link while the text still reads "unknown" or "n/a".
        if (startTime > 0) {
            // the recorded start time is used as is
        } else if (threadRecord.sampleCount() > 0) {
            int firstRecordedSampleIndex = threadRecord.sampleAt(0).getStart();
            startTime = snapshot.telemetry.get(firstRecordedSampleIndex).percent();
        } else {
            startTime = 0L;
        }
        boolean startTimeKnown = startTime > 0;
        startedLabel.append("Started: ", startTimeKnown ? TextStyles.LINK : TextStyles.PLAIN);
        if (startTimeKnown) {
            startedLabel.setToolTipText("Scroll to thread start");
            // A final copy lets the anonymous Runnable capture the value.
            final long freezedStartTime = startTime;
            startedLabel.setAction(
                new Runnable() {
                    public void run() {
                        scrollToStart(freezedStartTime);
                    }
                });
        }
        startedLabel.appendText(startedLabelText);
        startedLabel.commit();

        // Refresh end time

        long finishTime = pt.getEndTime() == -1L ? -1L : pt.getEndTime() / 1000000L;
        finishedLabel.reset();
        final String finishedLabelText;
        if (finishTime == 0) {
            finishedLabelText = "not finished";
        } else if (finishTime == -1L) {
            finishedLabelText = "n/a";
        } else {
            finishedLabelText = TimelineUtil.formatTime(snapshot, finishTime, TimeUnit2.SECONDS);
        }
        // Without a positive recorded finish, the finish falls back to the telemetry entry at the
        // last sample's end index, or 0 when there are no samples. Only a positive result makes
        // the link.
        if (finishTime > 0) {
            // the recorded finish time is used as is
        } else {
            int sampleCount = threadRecord.sampleCount();
            if (sampleCount > 0) {
                int lastRecordedSampleIndex = threadRecord.sampleAt(sampleCount - 1).getEnd();
                finishTime = snapshot.telemetry.get(lastRecordedSampleIndex).percent();
            } else {
                finishTime = 0;
            }
        }
        boolean finishTimeKnown = finishTime > 0;
        finishedLabel.append("Finished: ", finishTimeKnown ? TextStyles.LINK : TextStyles.PLAIN);
        if (finishTimeKnown) {
            finishedLabel.setToolTipText("Scroll to thread end");
            final long freezedFinishTime = finishTime;
            finishedLabel.setAction(
                new Runnable() {
                    public void run() {
                        scrollToEnd(freezedFinishTime);
                    }
                });
        }
        finishedLabel.appendText(finishedLabelText);
        finishedLabel.commit();

        // Refresh events count

        eventsLabel.reset();
        eventsLabel.appendText("Events: ");
        // The event count comes from the timeline index's update count.
        int eventsCount = model.getUpdateCount();
        eventsLabel.appendText(ValueFormatter.formatNonNegative(eventsCount));
        eventsLabel.commit();
    }
}
