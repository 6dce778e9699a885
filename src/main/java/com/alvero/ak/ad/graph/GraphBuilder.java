/*
 * Assembles a configured Chart from a record source. Callers set options through chainable
 * setters, then call build. Build creates a controller if none was given, obtains or constructs
 * the chart, then applies header layout, window length, label renderers, painters, toolbar
 * actions, drag scrolling, focus-on-press, radio option, scale filter, title, scroll bar, header
 * and footer, in that order. The two factory methods preload default painter lists, label renderer
 * factories and header, toolbar and footer factories. The header factory reads tableModel, which
 * build sets before calling it.
 */
package com.alvero.ak.ad.graph;

import com.alvero.actions.ExportViewAction;
import com.alvero.component.SessionComponent;
import com.alvero.snapshot2.RecordSource;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.MoveAdapter;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ui.actions.Visibility;
import com.alvero.export.ReportName;
import com.alvero.ak.telemetry.ChoiceMenuItem;
import com.alvero.ak.telemetry.ClearSelectionAction;
import com.alvero.ak.telemetry.TimeRuler;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.ad.cache.RadioOptionItem;
import com.alvero.ui.telemetry.graph.actions.ChartContextAction;
import com.alvero.ui.telemetry.graph.actions.ConfigureGraphsAction;
import com.alvero.ui.telemetry.graph.actions.SelectInEventsAction;
import com.alvero.ak.ad.b.labels.BasicLabelRenderer;
import com.alvero.ak.ad.b.labels.LabelRenderer;
import com.alvero.ak.ad.b.labels.TimeLabelRenderer;
import com.alvero.ak.ad.b.overlay.TimelineScrollHandler;
import com.alvero.ak.ad.b.painters.EventPainter;
import com.alvero.ak.ad.b.painters.GraphLinePainter;
import com.alvero.ak.ad.b.painters.GridPainter;
import com.alvero.ak.ad.b.painters.OpaqueBackgroundPainter;
import com.alvero.ak.ad.b.painters.RowsPainter;
import com.alvero.ak.ad.b.painters.SelectionMarkerPainter;
import com.alvero.ak.ad.b.painters.SelectionPainter;
import com.alvero.ak.ad.b.painters.SelectionRectPainter;
import com.alvero.ak.ad.b.painters.TriggerPainter;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.ad.model.TimeUnit2;
import com.alvero.util.Assertions;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GraphBuilder<RecordType> {
    /**
     * Painter instances are static, so create and forEvents put the same objects into the painter
     * list of every builder and chart.
     */
    @NotNull
    private static final OpaqueBackgroundPainter backgroundPainter = new OpaqueBackgroundPainter<>();
    @NotNull
    private static final SelectionMarkerPainter axisPainter = new SelectionMarkerPainter<>();
    /**
     * setGraphPainter looks this instance up in the painter list with indexOf and remove to
     * replace or drop it.
     */
    @NotNull
    public static final GridPainter graphPainter = new GridPainter<>();
    @NotNull
    private static final GraphLinePainter legendPainter = new GraphLinePainter<>();
    @NotNull
    private static final EventPainter markerPainter = new EventPainter<>();
    @NotNull
    private static final SelectionRectPainter labelPainter = new SelectionRectPainter<>();
    @NotNull
    private static final SelectionPainter tickPainter = new SelectionPainter<>();
    @NotNull
    private static final RowsPainter highlightPainter = new RowsPainter<>();
    @NotNull
    final RecordSource<RecordType> source;
    /**
     * Kept in insertion order and handed to the chart by build; setPainters swaps the contents,
     * not the list object.
     */
    @NotNull
    private final ArrayList<Painter<TimelineView<RecordType>>> painters;
    @NotNull
    private ChartScale layoutMode;
    private boolean headerVisible;
    @Nullable
    private GraphHeader header;
    /**
     * -1 means unset; build applies only values above 0.
     */
    private long windowLength;
    @Nullable
    private String title;
    @Nullable
    private ReportName scaleFilter;
    @Nullable
    private Factory2<JComponent, RecordType> headerFactory;
    /**
     * If setTableModel supplied no controller, build creates a TimelineController over the source
     * and stores it here. createGraphComponent and the forEvents toolbar read it.
     */
    @Nullable
    private TimelineController<RecordType> tableModel;
    @Nullable
    private RadioOption timeMode;
    @Nullable
    private List<? extends Factory2<LabelRenderer<RecordType>, RecordType>> extraFactories;
    /**
     * When set, build takes the chart from this supplier instead of constructing one from
     * tableModel and layoutMode.
     */
    @Nullable
    private Supplier<Chart<RecordType>> panelSupplier;
    @Nullable
    private Factory2<ActionGroup, RecordType> toolbarFactory;
    /**
     * This and the next two flags default to true. Build installs drag scrolling, focus-on-press
     * and a horizontal scroll bar only for the flags still true.
     */
    private boolean syncEnabled;
    private boolean clickToSelect;
    private boolean scrollBarVisible;
    private Factory2<JComponent, RecordType> footerFactory;

    @NotNull
    public static <T> GraphBuilder<T> create(@NotNull RecordSource<T> source) {
        // Defaults are eight shared painters, one basic label renderer factory, and toolbar,
        // header and footer factories bound to this builder's own methods. Those methods therefore
        // run against this builder's state when build calls them.
        GraphBuilder<T> graphBuilder = new GraphBuilder<>(source);

        ArrayList<Painter<TimelineView<T>>> defaultPainters = new ArrayList<>();
        defaultPainters.add(backgroundPainter);
        defaultPainters.add(axisPainter);
        defaultPainters.add(graphPainter);
        defaultPainters.add(legendPainter);
        defaultPainters.add(markerPainter);
        defaultPainters.add(labelPainter);
        defaultPainters.add(tickPainter);
        defaultPainters.add(highlightPainter);
        graphBuilder.setPainters(defaultPainters);

        List<Factory2<LabelRenderer<T>, T>> extraFactories = new ArrayList<>(1);
        extraFactories.add(seriesTimelineView -> new BasicLabelRenderer<>());
        graphBuilder.setExtraFactories(extraFactories);

        graphBuilder.setToolbarFactory(graphBuilder::buildMenu);
        graphBuilder.setHeaderFactory(graphBuilder::createGraphComponent);
        graphBuilder.setFooterFactory(graphBuilder::createDetailComponent);
        return graphBuilder;
    }

    @NotNull
    public static GraphBuilder<ThreadSnapshot> forEvents(@NotNull SessionComponent session, @NotNull SnapshotDatabase db) {
        // Snapshot-database variant of create. It inserts a TriggerPainter right after the legend
        // painter and adds a TimeLabelRenderer factory. It uses the database's
        // telemetry-unavailable reason as title and extends the toolbar.
        GraphBuilder<ThreadSnapshot> graphBuilder = new GraphBuilder<>(db);

        ArrayList<Painter<TimelineView<ThreadSnapshot>>> defaultPainters = new ArrayList<>();
        defaultPainters.add(backgroundPainter);
        defaultPainters.add(axisPainter);
        defaultPainters.add(graphPainter);
        defaultPainters.add(legendPainter);
        defaultPainters.add(new TriggerPainter(db));
        defaultPainters.add(markerPainter);
        defaultPainters.add(labelPainter);
        defaultPainters.add(tickPainter);
        defaultPainters.add(highlightPainter);
        graphBuilder.setPainters(defaultPainters);

        List<Factory2<LabelRenderer<ThreadSnapshot>, ThreadSnapshot>> extraFactories = new ArrayList<>(2);
        extraFactories.add(seriesTimelineView -> new BasicLabelRenderer<>());
        extraFactories.add(seriesTimelineView -> new TimeLabelRenderer(db));
        graphBuilder.setExtraFactories(extraFactories);

        graphBuilder.setTitle(db.getTelemetryUnavailableReason());
        // When build calls this, tableModel is already set, so the clear-selection action is added
        // after the buildMenu group.
        graphBuilder.setToolbarFactory(view -> {
            ActionGroup menu = graphBuilder.buildMenu(view);
            ActionGroup toolbar = new ActionGroup(menu);
            TimelineController<ThreadSnapshot> chartModel = graphBuilder.getTableModel();
            if (chartModel != null) {
                SelectionModel selectionModel = chartModel.getSelection();
                ClearSelectionAction clearSelection = new ClearSelectionAction(selectionModel);
                clearSelection.setIcon(null);
                toolbar.add(clearSelection);

            }
            toolbar.add(new ExportViewAction(session.getIcons(), session.getSettingsRegistry(), session.getSettingsController(), session.getNotifier()));

            toolbar.addSeparator("Select in Events");
            toolbar.add(new SelectInEventsAction(session, db, view));

            toolbar.addSeparator("Scale Graphs to");
            // Adds one scale item per RadioOption.ALL entry, each bound to the database.
            for (RadioOption age : RadioOption.ALL) {
                toolbar.add(new RadioOptionItem(db, age));
            }
            toolbar.addSeparator("Show Time as");
            toolbar.add(new ChoiceMenuItem(db, TimeUnit2.UPTIME, "Uptime"));
            toolbar.add(new ChoiceMenuItem(db, TimeUnit2.CLOCK_TIME, "Clock"));
            return toolbar;
        });

        graphBuilder.setHeaderFactory(graphBuilder::createGraphComponent);
        graphBuilder.setFooterFactory(graphBuilder::createDetailComponent);
        return graphBuilder;
    }

    /**
     * Starts with the header shown, sync, click-to-select and scroll bar on, window length unset
     * (-1), ABSOLUTE layout and an empty painter list. Painters and factories come from create,
     * forEvents or the setters.
     */
    public GraphBuilder(@NotNull RecordSource<RecordType> source) {
        this.headerVisible = true;
        this.windowLength = -1;
        this.painters = new ArrayList<>();
        this.syncEnabled = true;
        this.clickToSelect = true;
        this.scrollBarVisible = true;
        this.layoutMode = ChartScale.ABSOLUTE;
        this.source = source;
    }

    @NotNull
    private ActionGroup buildMenu(@NotNull Chart<RecordType> chart) {
        // A popup "Configure Graphs" group holding the configure action, then a separator and the
        // chart context action.
        ActionGroup propGroup = new ActionGroup(new ConfigureGraphsAction(chart));
        propGroup.setText2("Configure Graphs");
        propGroup.setVisibility(Visibility.POPUP);
        return new ActionGroup(propGroup, ActionGroup.SEPARATOR, new ChartContextAction(chart));
    }

    @NotNull
    private JComponent createGraphComponent(@NotNull Chart<RecordType> chart) {
        // Needs the controller, since its highlight feeds the ruler's secondary data.
        if (tableModel == null) {
            Assertions.fail();
        }
        // This ruler rebuilds its label formatter whenever the source resets, so the formatter set
        // here is only the first one.
        TimeRuler timeRuler = new RefreshingTimeRuler(this, chart.getAxis());

        timeRuler.setLabelFormatter(TimelineUtil.createLabelFormatter(source, timeRuler));
        timeRuler.setPrimaryData(chart.getSelectionModel());
        timeRuler.setSecondaryData(tableModel.getHighlight());
        return timeRuler;
    }

    /**
     * Replaces the default grid painter with the given one, or removes it when {@code painter} is null.
     */
    @NotNull
    public final GraphBuilder<RecordType> setGraphPainter(@Nullable Painter<TimelineView<RecordType>> painter) {
        // Null drops the grid painter if present. Otherwise the new painter takes the grid
        // painter's slot, index 2 in the default lists, keeping its place in the order. If the
        // grid painter is absent, for example after a custom setPainters list or an earlier
        // replacement, the new painter is appended.
        if (painter == null) {
            painters.remove(graphPainter);
        } else {
            int index = painters.indexOf(graphPainter);
            if (index != -1) {
                painters.set(index, painter);
            } else {
                painters.add(painter);
            }
        }
        return this;
    }

    @NotNull
    private JComponent createDetailComponent(@NotNull Chart<RecordType> chart) {
        // The footer is a DetailPanel over the chart's viewport.
        return new DetailPanel(chart.getViewport(), chart);
    }

    public boolean isHeaderVisible() {
        return headerVisible;
    }

    public final GraphBuilder<RecordType> setHeaderVisible(boolean headerVisible) {
        this.headerVisible = headerVisible;
        return this;
    }

    /**
     * Null until build runs with the header shown; each such build replaces it with the new
     * chart's header.
     */
    @Nullable
    public final GraphHeader getHeader() {
        return header;
    }

    public final GraphBuilder<RecordType> setWindowLength(long windowLength) {
        this.windowLength = windowLength;
        return this;
    }

    public final GraphBuilder<RecordType> setTitle(@Nullable String title) {
        this.title = title;
        return this;
    }

    @NotNull
    public final GraphBuilder<RecordType> setScaleFilter(@Nullable ReportName pattern) {
        this.scaleFilter = pattern;
        return this;
    }

    /**
     * Null text clears the scale filter; any other text becomes a chart ReportName.
     */
    public final GraphBuilder<RecordType> setFilterText(@Nullable String text) {
        return setScaleFilter(text != null ? ReportName.forChart(text) : null);
    }

    public final GraphBuilder<RecordType> setHeaderFactory(@Nullable Factory2<JComponent, RecordType> headerFactory) {
        this.headerFactory = headerFactory;
        return this;
    }

    @Nullable
    public final TimelineController<RecordType> getTableModel() {
        return tableModel;
    }

    public final GraphBuilder<RecordType> setTableModel(@Nullable TimelineController<RecordType> tableModel) {
        this.tableModel = tableModel;
        return this;
    }

    public final GraphBuilder<RecordType> setExtraFactories(@Nullable List<? extends Factory2<LabelRenderer<RecordType>, RecordType>> extraFactories) {
        this.extraFactories = extraFactories;
        return this;
    }

    /**
     * Copies the entries into the builder's own list, so later changes to the argument do not
     * reach the builder.
     */
    public final GraphBuilder<RecordType> setPainters(@NotNull List<? extends Painter<TimelineView<RecordType>>> painters) {
        this.painters.clear();
        this.painters.addAll(painters);
        return this;
    }

    public final GraphBuilder<RecordType> setPanelSupplier(@NotNull Supplier<Chart<RecordType>> panelSupplier) {
        this.panelSupplier = panelSupplier;
        return this;
    }

    public final GraphBuilder<RecordType> setToolbarFactory(@Nullable Factory2<ActionGroup, RecordType> toolbarFactory) {
        this.toolbarFactory = toolbarFactory;
        return this;
    }

    public final GraphBuilder<RecordType> setSyncEnabled(boolean syncEnabled) {
        this.syncEnabled = syncEnabled;
        return this;
    }

    public final GraphBuilder<RecordType> setClickToSelect(boolean clickToSelect) {
        this.clickToSelect = clickToSelect;
        return this;
    }

    @NotNull
    public final GraphBuilder<RecordType> setScrollBarVisible(boolean scrollBarVisible) {
        this.scrollBarVisible = scrollBarVisible;
        return this;
    }

    public final GraphBuilder<RecordType> setTimeMode(@Nullable RadioOption mode) {
        this.timeMode = mode;
        return this;
    }

    public final GraphBuilder<RecordType> setLayoutMode(@NotNull ChartScale layoutMode) {
        this.layoutMode = layoutMode;
        return this;
    }

    public final GraphBuilder<RecordType> setFooterFactory(@Nullable Factory2<JComponent, RecordType> footerFactory) {
        this.footerFactory = footerFactory;
        return this;
    }

    @NotNull
    public final Chart<RecordType> build() {
        // A controller from setTableModel is kept. Otherwise the new one stays on the builder, and
        // a second build reuses it.
        if (tableModel == null) {
            tableModel = new TimelineController<>(source);
        }

        Chart<RecordType> ret = panelSupplier != null
                ? panelSupplier.get()
                : new Chart<>(tableModel, layoutMode);

        // The header gets a GraphLayout built around it, which replaces the chart's layout.
        if (isHeaderVisible()) {
            this.header = new GraphHeader(ret);
            GraphLayout layout = new GraphLayout(ret, header);
            ret.setLayout(layout);
            ret.add(header, ret.getComponentCount(), 0);
        }
        if (windowLength > 0) {
            ret.setWindowLength(windowLength);
        }

        // Each factory is called with the built chart and gives one renderer, in list order. A
        // null list leaves the chart's renderers untouched; an empty list sets none.
        if (extraFactories != null) {
            List<LabelRenderer<RecordType>> labelRenderers = new ArrayList<>(extraFactories.size());
            extraFactories.forEach(f -> labelRenderers.add(f.create(ret)));
            ret.setLabelRenderers(labelRenderers);
        }

        ret.setPainters(painters);

        // Factories receive the built chart, so toolbar, header and footer content can refer to
        // it.
        if (toolbarFactory != null) {
            ret.setActions(toolbarFactory.create(ret));
        }

        // Drags on the chart's drag area go through a MoveAdapter to the scroll handler's
        // handleMouse.
        if (syncEnabled) {
            TimelineScrollHandler scrollHandler = new TimelineScrollHandler<>(ret);
            MoveAdapter moveAdapter = new MoveAdapter();
            moveAdapter.setHandler(scrollHandler::handleMouse);
            moveAdapter.install(ret.getDragArea());
        }

        if (clickToSelect) {
            TimelineView<?> view = ret.getView();
            // Pressing a mouse button on the view requests focus for it; the view is read once and
            // captured by the listener.
            MouseAdapter adapter = new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    SwingUtils.requestFocus(view);
                }
            };
            ret.getView().addMouseListener(adapter);
        }
        // The radio option and the title are passed through even when null, while the scale filter
        // is set only when non-null.
        ret.setRadioOption(timeMode);
        if (scaleFilter != null) {
            ret.setReportName(scaleFilter);
        }
        ret.setTitle(title);

        if (scrollBarVisible) {
            // A horizontal bar that scrolls 10 units per step.
            JScrollBar scroll = new JScrollBar(JScrollBar.HORIZONTAL);
            scroll.setUnitIncrement(10);
            ret.setScrollBar(scroll);
        }
        // Header and footer are built last, after the controller, painters and actions are in
        // place.
        if (headerFactory != null) {
            ret.setHeader(headerFactory.create(ret));
        }

        if (footerFactory != null) {
            ret.setFooter(footerFactory.create(ret));
        }
        return ret;
    }

    /**
     * Builds a part for a given chart. It is used for toolbar actions, header, footer and label
     * renderers.
     */
    @FunctionalInterface
    public interface Factory2<ReturnType, RecordType> {
        ReturnType create(Chart<RecordType> chartPanel);
    }
}
