package com.alvero.ak.ad.graph;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.ad.b.labels.LabelRenderer;
import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.ChartScale;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.ad.model.RecordColumn;
import com.alvero.ak.ad.model.SampledRecordList;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.ad.model.TimeConverter;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.export.ReportName;
import com.alvero.snapshot2.RecordSource;
import com.alvero.ui.PopupMenus;
import com.alvero.ui.Spacing;
import com.alvero.ui.telemetry.model.ScaleMode;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.Painter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A telemetry graph: series drawn over the sampled records of the controller's source, on a time
 * axis shared in scale and scroll position with the other charts of the controller. The graph
 * scrolls in a viewport under an optional header (the time ruler) and above an optional footer.
 * Selection and hover are the controller's models; the chart registers with its controller when
 * created.
 */
public class Chart<RecordType> extends JPanel implements SelectionModel.SelectionListener {
  @NotNull
  private final TimelineController<RecordType> controller;
  @NotNull
  private final ChartScale scale;
  @NotNull
  private final SampledRecordList<RecordType> column;
  @NotNull
  private final Axis axis = new Axis();
  @NotNull
  private final TrackLines trackLines;
  @NotNull
  private final RegionTracker regionTracker = new RegionTracker();
  @NotNull
  private final ArrayList<ChartSeries<RecordType>> series = new ArrayList<>();
  @NotNull
  private final ArrayList<GraphShape> shapes = new ArrayList<>();
  @NotNull
  private final ArrayList<Painter<TimelineView<RecordType>>> painters = new ArrayList<>();
  @NotNull
  private List<? extends LabelRenderer<RecordType>> labelRenderers = Collections.emptyList();
  @NotNull
  private final ArrayList<Listener<RecordType>> listeners = new ArrayList<>();
  @NotNull
  private final TimelineView<RecordType> view;
  @NotNull
  private final JScrollPane scrollPane;
  @NotNull
  private final RecordSource.Visitor<RecordType> resetListener = new RecordSource.Visitor<RecordType>() {
    @Override
    public void onReset(@NotNull RecordSource<RecordType> source) {
      prepare();
      if (seriesSupplier != null) {
        setSeries(seriesSupplier.get());
      } else {
        refresh();
      }
    }
  };
  @Nullable
  private Supplier<? extends List<? extends ChartSeries<RecordType>>> seriesSupplier;
  @Nullable
  private JComponent footer;
  @Nullable
  private ActionGroup actions;
  @Nullable
  private RadioOption radioOption;
  @NotNull
  private ReportName reportName = ReportName.EMPTY;
  @Nullable
  private String title;
  private long maxValue;
  /**
   * Time the visible width shows, in milliseconds; 0 follows the time scale.
   */
  private long windowLength;
  /**
   * Set while the chart moves its own viewport, so the move is not taken for the user's scroll.
   */
  private boolean positioning;

  public Chart(@NotNull TimelineController<RecordType> controller, @NotNull ChartScale scale) {
    this.controller = controller;
    this.scale = scale;
    column = new SampledRecordList<>(controller.getRecords());
    trackLines = new TrackLines(scale);
    view = new TimelineView<>(this);
    view.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        trackLines.update(maxValue, view.getHeight());
        view.repaint();
      }
    });
    scrollPane = new JScrollPane(view, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.getViewport().addChangeListener(e -> onViewportMoved());
    setLayout(new GraphLayout(this, null));
    add(scrollPane);
    // Live sources grow while the chart shows; the update loop refreshes it then.
    new RecordUpdater<RecordType>(controller.getRecords(), this) {
      @Override
      protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
        Chart.this.refresh();
      }
    };
    controller.addItem(this);
  }

  @NotNull
  public final TimelineController<RecordType> getController() {
    return controller;
  }

  @NotNull
  public final RecordSource<RecordType> getRecordSource() {
    return controller.getRecords();
  }

  @NotNull
  public final RecordColumn<RecordType> getColumn() {
    return column;
  }

  @NotNull
  public final Axis getAxis() {
    return axis;
  }

  @NotNull
  public final TrackLines getTrackLines() {
    return trackLines;
  }

  @NotNull
  public final TimelineView<RecordType> getView() {
    return view;
  }

  @NotNull
  public final JViewport getViewport() {
    return scrollPane.getViewport();
  }

  /**
   * The component mouse drags act on: the graph.
   */
  @NotNull
  public final JComponent getDragArea() {
    return view;
  }

  /**
   * Charts here have no name column left of the graph; the footer names the series.
   */
  @Nullable
  public final JComponent getNameBox() {
    return null;
  }

  @Nullable
  public final JComponent getSouthComponent() {
    return footer;
  }

  @Nullable
  public final RegionTracker getRegionTracker() {
    return regionTracker;
  }

  @NotNull
  public final SelectionModel getSelection() {
    return controller.getSelection();
  }

  @NotNull
  public final SelectionModel getSelectionModel() {
    return controller.getSelection();
  }

  @NotNull
  public final SelectionModel getHighlightModel() {
    return controller.getHighlight();
  }

  /**
   * The unit of a series' values; all series of a chart share the chart's unit.
   */
  @NotNull
  public final ChartScale getScale(@NotNull ChartSeries<?> series) {
    return scale;
  }

  @NotNull
  public final List<ChartSeries<RecordType>> getSeries() {
    return series;
  }

  /**
   * One path per series, in series order, reused by the line painter.
   */
  @NotNull
  public final List<GraphShape> getShapes() {
    return shapes;
  }

  public final void setSeries(@NotNull List<? extends ChartSeries<RecordType>> newSeries) {
    series.clear();
    shapes.clear();
    addSeries(newSeries);
  }

  public final void addSeries(@NotNull List<? extends ChartSeries<RecordType>> newSeries) {
    for (ChartSeries<RecordType> s : newSeries) {
      s.attach(column);
      series.add(s);
      shapes.add(new GraphShape(view));
    }
    refresh();
  }

  /**
   * The supplier makes the series again each time the source resets.
   */
  public final void setSeriesSupplier(@NotNull Supplier<? extends List<? extends ChartSeries<RecordType>>> supplier) {
    seriesSupplier = supplier;
    setSeries(supplier.get());
  }

  @NotNull
  public final List<Painter<TimelineView<RecordType>>> getPainters() {
    return painters;
  }

  public final void setPainters(@NotNull List<? extends Painter<TimelineView<RecordType>>> newPainters) {
    painters.clear();
    painters.addAll(newPainters);
    view.repaint();
  }

  @NotNull
  public final List<? extends LabelRenderer<RecordType>> getLabelRenderers() {
    return labelRenderers;
  }

  public final void setLabelRenderers(@NotNull List<? extends LabelRenderer<RecordType>> renderers) {
    labelRenderers = renderers;
  }

  /**
   * Actions of the graph's context menu.
   */
  public final void setActions(@Nullable ActionGroup group) {
    actions = group;
    if (group != null) {
      PopupMenus.setActionGroup(view, group);
    }
  }

  @Nullable
  public final ActionGroup getActionGroup() {
    return actions;
  }

  /**
   * A time scale of this chart's own; null follows the source's "Scale Graphs to" choice.
   */
  public final void setRadioOption(@Nullable RadioOption option) {
    radioOption = option;
    prepare();
  }

  /**
   * Makes the visible width show this many milliseconds, whatever the time scale.
   */
  public final void setWindowLength(long windowLength) {
    this.windowLength = windowLength;
    prepare();
  }

  @NotNull
  public final ReportName getReportName() {
    return reportName;
  }

  public final void setReportName(@NotNull ReportName reportName) {
    this.reportName = reportName;
  }

  @Nullable
  public final String getTitle() {
    return title;
  }

  public final void setTitle(@Nullable String title) {
    String old = this.title;
    this.title = title;
    firePropertyChange("title", old, title);
  }

  /**
   * The time ruler above the graph, which scrolls with it.
   */
  public final void setHeader(@Nullable JComponent header) {
    scrollPane.setColumnHeaderView(header);
    fireLayoutChanged();
  }

  public final void setFooter(@Nullable JComponent footer) {
    if (this.footer != null) {
      remove(this.footer);
    }
    this.footer = footer;
    if (footer != null) {
      add(footer);
    }
    fireLayoutChanged();
  }

  public final void setScrollBar(@Nullable JScrollBar scrollBar) {
    if (scrollBar != null) {
      scrollPane.setHorizontalScrollBar(scrollBar);
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    } else {
      scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }
  }

  /**
   * The position nearest to the time, or -1 without records.
   */
  public final int indexOfTime(long time) {
    return TimelineUtil.findNearestIndex(column, time);
  }

  public final boolean isEmpty() {
    return column.size() == 0 || series.isEmpty();
  }

  /**
   * Whether the charts keep the newest records in view.
   */
  public final boolean isFollowingEnd() {
    return controller.getScroller().getThreshold() == Long.MAX_VALUE;
  }

  public final void addListener(@NotNull Listener<RecordType> listener) {
    listeners.add(listener);
  }

  public final void removeListener(@NotNull Listener<RecordType> listener) {
    listeners.remove(listener);
  }

  /**
   * Applies the time scale: a fixed time per pixel, or the whole time fitted into the visible
   * width.
   */
  public final void prepare() {
    RadioOption option = radioOption != null ? radioOption : getRecordSource().getOptions();
    long minInterval = option.getInterval() / 10;
    if (column.getMinInterval() != minInterval) {
      column.setMinInterval(minInterval);
    }
    if (windowLength > 0) {
      axis.setSize(-1);
      axis.setConverter(TimeConverter.fit(windowLength, Math.max(1, getViewport().getExtentSize().width)));
    } else if (option.getMode() == ScaleMode.STATIC) {
      axis.setSize(-1);
      axis.setConverter(option.getConverter());
    } else {
      axis.setSize(Math.max(1, getViewport().getExtentSize().width));
    }
  }

  /**
   * Reads new records, rescales the graph to the largest value shown and scrolls to the
   * controller's position.
   */
  public void refresh() {
    column.refresh();
    int size = column.size();
    axis.setBounds(size > 0 ? new HoverResult(column.getTimestamp(0), column.getTimestamp(size - 1)) : new HoverResult(0));
    long max = 0;
    for (int s = 0; s < series.size(); s++) {
      for (int i = 0; i < size; i++) {
        max = Math.max(max, view.aggregate(s, i));
      }
    }
    maxValue = max;
    trackLines.update(maxValue, view.getHeight());
    updateHover();
    scrollToThreshold();
    repaint();
    for (Listener<RecordType> listener : new ArrayList<>(listeners)) {
      listener.onChanged(this);
    }
  }

  /**
   * Refits a fitted scale after the chart was resized, shown or hidden.
   */
  public final void updateVisibility() {
    if (isShowing()) {
      RadioOption option = radioOption != null ? radioOption : getRecordSource().getOptions();
      if (option.getMode() == ScaleMode.DYNAMIC) {
        axis.setViewWidth(Math.max(1, getViewport().getExtentSize().width));
      }
      scrollToThreshold();
    }
  }

  private void scrollToThreshold() {
    JViewport viewport = getViewport();
    // The view growing in validate() moves nothing the user chose, so it is no scroll either.
    positioning = true;
    try {
      view.invalidate();
      scrollPane.validate();
      int extent = viewport.getExtentSize().width;
      int width = Math.max(axis.getSize(), extent);
      long threshold = controller.getScroller().getThreshold();
      int x = threshold == Long.MAX_VALUE ? width - extent : axis.toX(threshold);
      x = Math.max(0, Math.min(x, width - extent));
      viewport.setViewPosition(new Point(x, 0));
    } finally {
      positioning = false;
    }
  }

  /**
   * A scroll by the user moves all charts of the controller; scrolling to the end follows new
   * records.
   */
  private void onViewportMoved() {
    if (positioning || controller.isSuspended() || !isShowing()) {
      return;
    }
    JViewport viewport = getViewport();
    int x = viewport.getViewPosition().x;
    boolean atEnd = x + viewport.getExtentSize().width >= view.getWidth();
    controller.scrollTo(atEnd ? Long.MAX_VALUE : Math.max(0, axis.xToTime(x)));
  }

  /**
   * Marks the record under the hovered time in this chart: its points and the interval leading to
   * it.
   */
  private void updateHover() {
    HoverResult hover = getHighlightModel().getSelection();
    int index = hover != null && hover.isSinglePoint() && axis.contains(hover.start) ? indexOfTime(hover.start) : -1;
    regionTracker.selectedIndex = index;
    if (index < 0) {
      regionTracker.hitArea = null;
      return;
    }
    int x = view.getPixelOffset(index);
    int x0 = index > 0 ? view.getPixelOffset(index - 1) : x;
    regionTracker.hitArea = new Rectangle(x0, 0, x - x0 + 1, view.getHeight());
    regionTracker.extendBounds(regionTracker.hitArea);
  }

  /**
   * Repaints on a change of the controller's selection or hover.
   */
  @Override
  public void selectionChanged(@NotNull SelectionModel.SelectionEvent event) {
    if (event.getSelectionModel() == getHighlightModel()) {
      updateHover();
    }
    repaint();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    getRecordSource().acceptStart(resetListener);
  }

  @Override
  public void removeNotify() {
    getRecordSource().acceptEnd(resetListener);
    super.removeNotify();
  }

  @Override
  public Dimension getPreferredSize() {
    if (isPreferredSizeSet()) {
      return super.getPreferredSize();
    }
    Dimension size = super.getPreferredSize();
    size.height += Spacing.scale(10.0);
    return size;
  }

  private void fireLayoutChanged() {
    revalidate();
    for (Listener<RecordType> listener : new ArrayList<>(listeners)) {
      listener.onLayoutChanged();
    }
  }

  public interface Listener<RecordType> {
    /**
     * Records or series changed and the chart was refreshed.
     */
    default void onChanged(@NotNull Chart<RecordType> chart) {
    }

    /**
     * The name box was replaced.
     */
    default void onComponentChanged(@Nullable JComponent oldComponent, @Nullable JComponent newComponent) {
    }

    /**
     * The header or footer changed, so the chart's size may have.
     */
    default void onLayoutChanged() {
    }
  }
}
