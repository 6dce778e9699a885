/*
 * Builds the performance charts view around one TimelineController and its SelectionModel. The
 * model is shared by the chart list and the details views, so a selection made in one shows in the
 * others. The view is split three ways: the chart list, a scrollable panel of stacked chart
 * sections, and the selection details below those charts. Two notice panes sit above the split
 * view, and the delay notice starts hidden. rebuildCharts fills the charts panel from the chart
 * list and expects that panel to be empty when it runs. scrollToChart scrolls the filled panel so
 * a chosen chart, with its neighbours where they fit, comes into view.
 */
package com.alvero.charts;

import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.statistics.UsageStatistics;
import com.alvero.ui.Anchor;
import com.alvero.ui.ContentScrollPane;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.HelpTopic;
import com.alvero.ui.HelpTopics;
import com.alvero.ui.HtmlPaneBuilder;
import com.alvero.ui.HyperlinkHandler;
import com.alvero.ui.Spacing;
import com.alvero.ui.TabbedPane2;
import com.alvero.ui.TopicEntry;
import com.alvero.ak.context.ContextUtil;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.scroll.LabeledScrollPane;
import com.alvero.ak.telemetry.ClearSelectionAction;
import com.alvero.ak.telemetry.CpuEstimationPanel;
import com.alvero.ak.telemetry.SelectedStackTracesPanel;
import com.alvero.ak.ad.cache.SelectionDetailsPanel;
import com.alvero.ak.ad.graph.Chart;
import com.alvero.ak.ad.graph.TimelineController;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.util.Assertions;

import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PerformanceChartsPanel extends JPanel {
    public static final String PERFORMANCE_CHARTS_TITLE = "Performance Charts";

    /**
     * The three component fields are package-private, so other code in com.alvero.charts can reach
     * them, for example to toggle which notice is shown.
     */
    @NotNull
    final JComponent emptySnapshotNotice;

    @NotNull
    final JComponent delayNotice;

    @NotNull
    final JPanel chartsPanel;

    @NotNull
    private final CounterListPanel chartList;

    public PerformanceChartsPanel(@NotNull SessionComponent sessionComponent, @NotNull SnapshotDatabase database) {
        super(new GridBagLayout());
        UsageStatistics.registerComponent(this);

        // The outer split gives the chart list a 0.15 share. The other side is detailsTabs, which
        // splits the scrollable charts panel from the selection details at 0.64.
        TabbedPane2 chartsAndDetails = new TabbedPane2(TabbedPane2.TabPlacement.LEFT_AND_RIGHT);
        chartsAndDetails.setRatio(0.15);
        {
            TabbedPane2 detailsTabs = new TabbedPane2(TabbedPane2.TabPlacement.TOP_AND_BOTTOM);
            detailsTabs.setRatio(0.64);
            chartsAndDetails.setSecondComponent(detailsTabs);
            // left side: chart list
            TimelineController<ThreadSnapshot> timelineController = new TimelineController<>(database);
            // This single SelectionModel is passed to the Escape-key clear action, the details
            // panel, the stack-trace view and the CPU estimation view, so they all act on the
            // selection held by the timeline controller.
            final SelectionModel selectionModel = timelineController.getSelection();
            ClearSelectionAction.bindEscapeKey(detailsTabs, selectionModel);
            chartList = new CounterListPanel(sessionComponent, database, timelineController, this);
            chartsAndDetails.setFirstComponent(chartList);
            // right side
            chartsPanel = new JPanel(new GridBagLayout());
            detailsTabs.setFirstComponent(new LabeledScrollPane(chartsPanel));
            {
                HtmlPaneBuilder builder = new HtmlPaneBuilder();
                if (database.getSnapshotFile() != null)
                    builder.setText("This snapshot <b>does not contain</b> <a href='help://" + HelpTopics.PERF_CHARTS.getId() + "'>performance charts</a>. Only the basic telemetry is available.");
                else
                    builder.setText("This application has been <b>configured to have no</b> <a href='help://" + HelpTopics.PERF_CHARTS.getId() + "'>performance charts</a>. Only the basic telemetry is available.");
                JTextPane pane = builder.build();
                pane.addHyperlinkListener(new HyperlinkHandler());
                ContentScrollPane<JTextPane> scrollPane = new ContentScrollPane<>();
                scrollPane.setViewportView(pane);
                scrollPane.setBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 1, 0));
                emptySnapshotNotice = scrollPane;
                // The panel's own grid places four entries at second index 0 to 3: this notice,
                // the delay notice, the options panel and the split view. Only the split view has
                // weights (1, 1) and Fill.BOTH, so it takes the spare space.
                add(emptySnapshotNotice, new GridConstraints(0, 0, 1, 1, 0, 0, Anchor.WEST, Fill.HORIZONTAL));
            }
            {
                HelpTopic topic = HelpTopics.STARTUP_OPTIONS.withAnchor("delay");
                HtmlPaneBuilder builder = new HtmlPaneBuilder();
                builder.setText("The telemetry thread has not started yet due to the <a href='help://" + topic.getFullId() + "'>delay</a> startup option. No telemetry is available so far.");
                JTextPane pane = builder.build();
                pane.addHyperlinkListener(new HyperlinkHandler());
                ContentScrollPane<JTextPane> scrollPane = new ContentScrollPane<>();
                scrollPane.setViewportView(pane);
                scrollPane.setBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 1, 0));
                delayNotice = scrollPane;
                add(delayNotice, new GridConstraints(0, 1, 1, 1, 0, 0, Anchor.WEST, Fill.HORIZONTAL));
                // Starts hidden, while the empty-snapshot notice keeps the default visibility, so
                // by default only the first notice shows.
                delayNotice.setVisible(false);
            }

            add(chartList.optionsPanel, new GridConstraints(0, 2, 1, 1, 0, 0, Anchor.WEST, Fill.NONE, new Insets(5, 10, 5, 5)));
            add(chartsAndDetails, new GridConstraints(0, 3, 1, 1, 1, 1, Anchor.CENTER, Fill.BOTH));

            // The stack-trace and CPU estimation views are attached to the details panel before
            // its tabs are placed as the second component of detailsTabs.
            SelectionDetailsPanel details = new SelectionDetailsPanel(sessionComponent, selectionModel);
            details.setStackTraceView(new SelectedStackTracesPanel(sessionComponent, database, selectionModel));
            details.setCpuEstimationView(CpuEstimationPanel.createForPlotter(sessionComponent, database, selectionModel));
            detailsTabs.setSecondComponent(details.getTabs());
        }
        ContextUtil.attachBinding(this, new TopicEntry(HelpTopics.PERF_CHARTS, "Performance charts"));
    }

    /**
     * Returns the chart of the first visible section, or null when the chart list reports no
     * visible sections.
     */
    @Nullable
    public final Chart<ThreadSnapshot> getFirstChart() {
        List<? extends ChartSection> charts = chartList.getVisibleCharts();
        return charts.size() > 0 ? charts.get(0).chart : null;
    }

    /**
     * Adds every section from chartList.getCharts(), visible or not, in list order. A non-empty
     * panel means a second call, which is reported through Assertions.fail.
     */
    @SuppressWarnings({"SuspiciousMethodCalls"})
    public void rebuildCharts() {
        if (chartsPanel.getComponentCount() != 0) {
            // Fill panel should be no more than once
            Assertions.fail();
        }

        int chartIndex = 0;
        List<? extends ChartSection> charts = chartList.getCharts();
        for (int i = 0, chartsSize = charts.size(); i < chartsSize; i++) {
            ChartSection chart = charts.get(i);
            // Every chart after the first gets a top inset of Spacing.scale(1.0) as a separator;
            // the first gets 0.
            int gap = i > 0 ? Spacing.scale(1.0) : 0;
            chartsPanel.add(
                    chart,
                    new GridConstraints(0, chartIndex++, 1, 1, 1, 0, Anchor.CENTER, Fill.BOTH, new Insets(gap, 0, 0, 0)));
            // Hooks the chart list's shared mouse listener into each section through
            // listenRecursively, so input on a section reaches the list.
            chart.listenRecursively(chartList.mouseListener);
        }
        // A trailing empty panel follows the charts with the weight pair (0, 1) instead of the
        // charts' (1, 0), so it, not the charts, takes the extra space on that axis.
        chartsPanel.add(new JPanel(new GridBagLayout()), new GridConstraints(0, chartIndex++, 1, 1, 0, 1, Anchor.CENTER, Fill.BOTH));
    }

    /**
     * Scrolls chartsPanel so the target section is visible, preferring to show the charts just
     * before and after it too. Sections that are hidden are ignored.
     */
    public final void scrollToChart(@NotNull ChartSection chartSection) {
    if (!chartSection.isVisible()) {
        return;
    }

    List<? extends ChartSection> charts = chartList.getVisibleCharts();
    int chartsCount = charts.size();
    if (chartsCount <= 0) {
        // Can be invoked only if there is at least one chart
        Assertions.fail();
    }

    // let's find targetChart, prevChart and nextChart
    int prevChartIndex = 0;
    int nextChartIndex = 0;

    for (int i = 0; i < chartsCount; i++) {
        if (charts.get(i) == chartSection) {
            // The neighbours are clamped to the list ends. With 5 visible charts and the target at
            // i = 4, prev is 3 and next stays 4, so the target counts as its own next neighbour.
            prevChartIndex = Math.max(0, i - 1);
            nextChartIndex = Math.min(i + 1, chartsCount - 1);
            break;
        }
    }
    Rectangle visibleRect = chartsPanel.getVisibleRect();
    Rectangle prevChartBounds = charts.get(prevChartIndex).getBounds();
    Rectangle targetChartBounds = chartSection.getBounds();
    Rectangle nextChartBounds = charts.get(nextChartIndex).getBounds();

    // A target that already lies wholly inside the visible rectangle causes no scrolling at all.
    if(visibleRect.contains(targetChartBounds)) {
        return; // don't scroll if all targetChart is visible
    }

    // The requested area starts at the previous chart's top and spans three heights, keeping the
    // current x and width.
    Rectangle rectToVisible = new Rectangle(visibleRect.x, prevChartBounds.y, visibleRect.width, prevChartBounds.height + targetChartBounds.height + nextChartBounds.height);
    if(rectToVisible.height > visibleRect.height) {
        // When the three charts don't fit, the target is centred instead. Take a viewport 400 high
        // and a target 100 high at y = 250: delta = min(300 / 2, 250) = 150, so the area is y 100
        // to 500 with the target in its middle. A target taller than the viewport gives delta 0,
        // which aligns its top. Capping delta by the target's y keeps the area's y at 0 or above.
        int delta = Math.min(Math.max(0, visibleRect.height - targetChartBounds.height) / 2, targetChartBounds.y);
        rectToVisible.y = targetChartBounds.y - delta;
        rectToVisible.height = visibleRect.height;
    }

    chartsPanel.scrollRectToVisible(rectToVisible);
    }
}
