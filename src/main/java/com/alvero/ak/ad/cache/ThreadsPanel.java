/*
 * Assembles one thread's row: the summary panel on the left and, in a viewport, a timeline panel
 * stacked above a thread-state view. All of it sits in a ThreadsContainer wrapped by a JLayer that
 * marks the selected row's edges. Hover selections from both views go to listeners that fill one
 * balloon tooltip and attach it, or detach it when the selection is null or the view is not
 * visible. scrollTo sets the viewport's horizontal position from outside, and the row background
 * follows selectedThread through the theme's row colors.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ui.Anchor;
import com.alvero.ui.Fill;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.PanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ak.alarms.ColorDotIcon;
import com.alvero.ak.alarms.ColorPolicy;
import com.alvero.ak.alarms.IconColors;
import com.alvero.ak.anchor.BalloonPanel;
import com.alvero.ak.anchor.ComponentAnchor;
import com.alvero.ui.layout.LayoutHost;
import com.alvero.ak.telemetry.ValueFormatter;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.laf.theme.ThemeBorder;
import com.alvero.component.SessionComponent;
import com.alvero.util.Assertions;
import com.alvero.util.Cache;
import com.alvero.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.plaf.LayerUI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class ThreadsPanel
{
    @NotNull private final FilteredObjectSet panelState;
    @NotNull private final ThreadRow viewModel;
    @NotNull final TimelineIndex model;
    @NotNull final TelemetryModel threadInfo;
    @NotNull private final ColorPolicy colorMapper;
    @NotNull final ThreadSummaryPanel summary;
    @NotNull private final JViewport viewport;
    @NotNull private final TimelinePanel2 timeline;
    @NotNull private final ThreadStateView eventsTimeline;
    @NotNull private final TooltipFactory tooltipSource = new TooltipFactory();
    /**
     * This value is passed to Theme.rowColors to pick the row background, and setSelectedThread
     * expects it to be non-negative.
     */
    private int selectedThread;
    @NotNull private final ThreadsContainer container;
    @NotNull private final JLayer<ThreadsContainer> layer;

    ThreadsPanel(@NotNull SessionComponent context,
                 @NotNull FilteredObjectSet panelState,
                 @NotNull ThreadRow viewModel)
    {
        this.panelState = panelState;
        this.viewModel = viewModel;
        final TimelineIndex threadState = viewModel.threadState;
        model = threadState;
        final TelemetryModel info = viewModel.info;
        threadInfo = info;
        this.colorMapper = panelState.visibility;
        // The filter state serves as the summary's column model.
        summary = new ThreadSummaryPanel(context, threadState, info, panelState.filterState);
        timeline = new TimelinePanel2(panelState, threadState);
        timeline.addListener(this::showTimelineTooltip);
        eventsTimeline = new ThreadStateView(panelState, info);
        eventsTimeline.addListener(this::showEventsTooltip);

        // The timeline sits on top and the thread-state view fills the rest. Both scroll together
        // through the transparent viewport.
        JPanel panel = new JPanel(new BorderLayout());
        panel.setOpaque(false);
        panel.add(timeline, BorderLayout.NORTH);
        panel.add(eventsTimeline, BorderLayout.CENTER);
        viewport = new JViewport();
        viewport.setOpaque(false);
        viewport.setView(panel);

        // The container must be created after summary and viewport, because its constructor adds
        // those fields. Created earlier, they would still be null.
        this.container = new ThreadsContainer();
        this.layer = new JLayer<ThreadsContainer>(container, new HighlightLayerUI());
        // Sets the initial background, which needs the container already built.
        setSelectedThread(0);
    }

    @NotNull
    public final ThreadRow getViewModel() {
        return viewModel;
    }

    @NotNull
    final JComponent getLayer() {
        return layer;
    }

    public final void clearSelection() {
        timeline.clearSelection();
        eventsTimeline.clearSelection();
    }

    public final void refresh() {
        summary.refresh();
    }

    void setSelectedThread(int selectedThread) {
        // A negative value is reported but still stored.
        if (selectedThread < 0) {
            Assertions.reportError();
        }
        this.selectedThread = selectedThread;
        container.updateBackground();
    }

    final void scrollTo(int offset) {
        if (offset < 0) {
            Assertions.reportError();
        }
        // Only the horizontal offset changes, and y stays 0.
        this.viewport.setViewPosition(new Point(offset, 0));
    }

    @NotNull
    private ComponentAnchor createTooltip(@NotNull JComponent component, int x, int y) {
        // The anchor is a point inside the component, placed centered with a one-unit gap and a
        // bold style, and starts hidden.
        ComponentAnchor tooltip = new ComponentAnchor(component, new Point(x, y));
        tooltip.setPlacement(new ComponentAnchor.CenterPlacement(Spacing.scale(1.0)));
        tooltip.setVisible(false);
        tooltip.setStyle(new ComponentAnchor.BoldStyle(Spacing.scale(1.0)));
        return tooltip;
    }

    private void showTimelineTooltip(@Nullable TimelinePanel2.Selection selection) {
        BalloonPanel balloon = (BalloonPanel) this.tooltipSource.get();
        // The balloon is shown only for a real selection on a timeline that is on screen with a
        // non-zero visible height. Otherwise it is detached.
        if ((selection != null) &&
            this.timeline.isShowing() &&
            (this.timeline.getVisibleRect().height != 0))
        {
            Slot slot = this.timeline.model.getEntry(selection.row);
            PanelBuilder content = (PanelBuilder) balloon.getContent();
            content.reset();
            // The color dot uses the colorMapper color for the slot's store.
            IconColors iconColor = colorMapper.getColor(slot.store);
            content.addIcon(new ColorDotIcon(iconColor));
            content.addText(" ");
            content.addLine(slot.store.getFullName());

            content.addText("Duration: ");
            content.addLine(ValueFormatter.formatNanosScaled(slot.getDurationNanos()));

            // Each collected name and value becomes its own line, with missing values passed
            // through orNa and truncated to 120 characters.
            Slot.Labels labels = new Slot.Labels();
            slot.collect(labels, false);
            for (int i = 0, length = labels.names.size(); i < length; i++) {
                content.addLine(labels.names.get(i) + ": " + StringUtils.truncate(ValueFormatter.orNa(labels.values.get(i)), 120));
            }

            // The balloon is laid out in the host found from the container and anchored at the
            // hover point in timeline coordinates.
            LayoutHost layoutHost = LayoutHost.of(this.container);
            ComponentAnchor anchor = createTooltip(this.timeline, selection.pointX, selection.pointY);
            balloon.attachTo(layoutHost, anchor);
        } else {
            balloon.detach();
        }
    }

    private void showEventsTooltip(@Nullable ThreadStateView.Selection selection) {
        BalloonPanel balloon = (BalloonPanel) this.tooltipSource.get();
        if ((selection != null) &&
            this.eventsTimeline.isShowing() &&
            (this.eventsTimeline.getVisibleRect().height != 0))
        {
            // Here the thread-state view fills the balloon content itself.
            this.eventsTimeline.describeSample(selection, (PanelBuilder) balloon.getContent());
            LayoutHost layoutHost = LayoutHost.of(this.container);
            ComponentAnchor anchor = createTooltip(this.eventsTimeline, selection.pixelX, selection.pixelY);
            balloon.attachTo(layoutHost, anchor);
        } else {
            balloon.detach();
        }
    }


    /**
     * After normal painting, fills strips of the selection border width along the full left and
     * right edges. This happens only when this row's thread id equals the panel state's selected
     * index.
     */
    private final class HighlightLayerUI extends LayerUI<ThreadsContainer>
    {
        @Override
        public void paint(@NotNull Graphics g, @NotNull JComponent c) {
            super.paint(g, c);
            boolean paint = (threadInfo.range.id == panelState.getSelectedIndex());
            if (paint) {
                Graphics2D g2d = (Graphics2D) g;
                g2d.setColor(Theme.palette.selectionColor);
                int width = Theme.getMetrics().selectionBorderWidth;
                int height = c.getHeight();
                g2d.fillRect(0, 0, width, height);
                g2d.fillRect(c.getWidth() - width, 0, width, height);
            }
        }
    }


    final class ThreadsContainer extends JPanel
    {
        public ThreadsContainer() {
            super(new GridBagLayout());
            // The summary goes in the first cell and the viewport in the second. Only the viewport
            // gets vertical weight and one spacing unit of horizontal inset.
            add(summary, new GridConstraints(
                    0, 0, 1, 1, 1.0, 0.0,
                    Anchor.CENTER,
                    Fill.BOTH));
            add(viewport, new GridConstraints(
                    0, 1, 1, 1, 1.0, 1.0,
                    Anchor.CENTER,
                    Fill.BOTH,
                    new Insets(0, Spacing.scale(1.0), 0, Spacing.scale(1.0))));
            setBorder(new ThemeBorder(Theme.BORDER_COLOR, 0, 0, 1, 0));
        }

        final ThreadsPanel getOwner() {
            return ThreadsPanel.this;
        }

        /**
         * updateUI also runs during JPanel construction, when selectedThread still holds its
         * default 0. Recomputing the background here keeps it correct after a look-and-feel
         * change.
         */
        @Override
        public void updateUI() {
            super.updateUI();
            updateBackground();
        }

        private void updateBackground() {
            setBackground(Theme.rowColors.getColor(selectedThread, false, false));
        }
    }


    /**
     * compute delegates to createTooltipPanel. The balloon has a small-font content builder, one
     * line height of padding on every side, no arrow, and clipping on both interior and exterior.
     */
    private static final class TooltipFactory extends Cache
    {
        @NotNull
        protected BalloonPanel<PanelBuilder> createTooltipPanel() {
            PanelBuilder tooltipContent = new PanelBuilder();
            tooltipContent.setFont(Theme.fonts.smallFont);
            BalloonPanel<PanelBuilder> result = new BalloonPanel<PanelBuilder>(tooltipContent);
            int padding = Spacing.lineHeightOf(1.0, tooltipContent);
            result.setContentPadding(new Insets(padding, padding, padding, padding));
            result.setArrowSide(BalloonPanel.Side.NONE);
            result.setClipMode(BalloonPanel.ClipMode.INTERIOR_AND_EXTERIOR);
            return result;
        }

        @NotNull
        @Override
        protected Object compute() {
            return createTooltipPanel();
        }
    }
}
