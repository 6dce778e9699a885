/*
 * Shows a vertical stack of per-thread rows above a shared time ruler, with horizontal and
 * vertical scroll bars that this panel lays out itself. The horizontal position is stored as a
 * time threshold in session.linkIndex. Moving the scroll bar turns the pixel offset into a time
 * and writes it there, and threshold changes come back through updateScrollBars, which recomputes
 * both bar models and shifts the rows and the ruler. Rows are rebuilt from the session's filtered
 * items on each session update, up to a configured limit, with a message shown below them when
 * matches exceed it. A JLayer over the content sends mouse events to a range dragger, updates row
 * selection, paints range overlays and opens a context menu, while updatingDepth stops the bars
 * and the threshold from feeding each other during updates.
 */
package com.alvero.ak.ad.cache;

import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.ContextPopupMenu;
import com.alvero.ak.telemetry.RangePainter;
import com.alvero.ak.telemetry.TimeRuler;
import com.alvero.ak.telemetry.TimelineUtil;
import com.alvero.ak.ad.model.Axis;
import com.alvero.ak.ad.model.HoverResult;
import com.alvero.ak.ad.model.RadioOption;
import com.alvero.ak.ad.model.RangeModel;
import com.alvero.ui.telemetry.model.ScaleMode;
import com.alvero.ak.ad.model.SelectionModel;
import com.alvero.ak.ad.model.TimeConverter;
import com.alvero.ak.ad.model.TimeUnit2;
import com.alvero.ak.telemetry.ChoiceMenuItem;
import com.alvero.ak.telemetry.ClearSelectionAction;
import com.alvero.ak.telemetry.ComponentRepaintHandler;
import com.alvero.dbrefresh.RecordUpdater;
import com.alvero.dbrefresh.UpdateReason;
import com.alvero.ui.VisibilityWatcher;
import com.alvero.ui.GridBagPanelBuilder;
import com.alvero.ui.Spacing;
import com.alvero.ui.StyledScrollBar;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.util.Assertions;
import com.alvero.util.Assertions;
import com.alvero.util.Settings;
import com.alvero.snapshot2.RecordSource;
import com.alvero.snapshot2.SnapshotDatabase;
import com.alvero.snapshot2.ThreadSnapshot;
import com.alvero.ui.scroll.ComponentScroller;
import com.alvero.ui.scroll.LabeledScrollPane.ContentViewport;
import com.alvero.ui.laf.theme.ScrollBarStyler;
import com.alvero.ui.laf.theme.Theme;

import java.awt.AWTEvent;
import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoundedRangeModel;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JComponent;
import javax.swing.JLayer;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.plaf.LayerUI;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class TimelinePanel extends JPanel {
  /**
   * Upper bound on the rows rebuildThreadRows adds, read once from the "yk.visibleThreadLimit"
   * setting with 100 as the default; when more threads match, the limit message is shown instead
   * of the extra rows.
   */
  private static final int maxVisibleThreads = Settings.getInt("yk.visibleThreadLimit", 100);
  @NotNull
  private static final Insets layoutInsets = new Insets(-1, Spacing.scale(1.0), -1, Spacing.scale(1.0));
  @NotNull final FilteredObjectSet session;
  /**
   * Number of filtered items seen by the last rebuildThreadRows, which can be larger than the
   * number of rows actually added.
   */
  private int matchedThreadCount;
  @NotNull private final RowContainer rowContainer;
  @NotNull private final JViewport rowViewport;
  @NotNull private final TimeRuler graphCanvas;
  @NotNull private final JViewport timeViewport;
  @NotNull private final JPanel viewportPanel;
  @NotNull private final JLayer<JPanel> contentLayer;
  @NotNull private final JScrollBar horizontalScrollBar;
  @NotNull private final JScrollBar verticalScrollBar;
  /**
   * Re-entrancy counter: while it is positive, the threshold listener and onScrollChanged return
   * at once, so updateScrollBars can set both models without triggering itself again.
   */
  private int updatingDepth;
  @NotNull
  private final RecordSource.Visitor<ThreadSnapshot> dbListener = new DbListener();
  @NotNull
  private final SelectionHistory refresher;

  TimelinePanel(@NotNull FilteredObjectSet session) {
    // Null layout manager; the children are placed by doLayout below.
    super(null);
    this.session = session;
    rowContainer = new RowContainer();
    rowViewport = new ContentViewport();
    rowViewport.setView(rowContainer);
    refresher = new SelectionHistory(this);
    // Becoming visible and receiving database updates both lead to the same SelectionHistory
    // refresh.
    new VisibilityWatcher(this) {
      @Override
      protected void onShowStart() {
        refresher.refresh();
      }
    };
    new RecordUpdater<ThreadSnapshot>(session.myDb, this) {
      @Override
      protected void performUpdate(@NotNull Set<? extends UpdateReason> reasons) {
        refresher.refresh();
      }
    };
    session.linkIndex.addListener(new RangeModel.RangeListener() {
      @Override
      public void thresholdChanged(@NotNull RangeModel model, long newThreshold, long oldThreshold) {
        // Skips changes made by this panel's own updateScrollBars, which would otherwise call back
        // into itself.
        if (updatingDepth > 0) return;
        updateScrollBars();
      }
    });

    Axis axis = this.session.budget;
    graphCanvas = new TimeRuler(axis);
    // Must run after graphCanvas is assigned, because updateScale reads the canvas's time scale.
    updateScale();
    timeViewport = new JViewport();
    timeViewport.setView(graphCanvas);
    // Rows take the top area and the ruler keeps its preferred height at the bottom, narrowed by
    // the insets; for example, a 600x400 panel with a 30-pixel ruler gives rows 600x370 at y 0 and
    // the ruler at y 370.
    viewportPanel = new JPanel(null) {
      @Override
      public void doLayout() {
        Dimension rulerSize = timeViewport.getPreferredSize();
        int width = getWidth();
        int remainderHeight = getHeight() - rulerSize.height;
        rowViewport.setBounds(0, 0, width, remainderHeight);
        timeViewport.setBounds(layoutInsets.left, remainderHeight, width - layoutInsets.left - layoutInsets.right, rulerSize.height);
      }
    };
    viewportPanel.add(rowViewport);
    viewportPanel.add(timeViewport);
    // The layer receives mouse and motion events from every descendant, so clicks and drags on
    // rows reach LayerEventHandler without listeners on each row.
    contentLayer = new JLayer<JPanel>(viewportPanel, new LayerEventHandler());
    contentLayer.setLayerEventMask(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    add(contentLayer);

    horizontalScrollBar = new StyledScrollBar(Adjustable.HORIZONTAL);
    DefaultBoundedRangeModel boundedRangeModel = new DefaultBoundedRangeModel();
    horizontalScrollBar.setModel(boundedRangeModel);
    // Only the horizontal model writes back into the threshold; vertical changes just move the row
    // viewport.
    boundedRangeModel.addChangeListener(it -> onScrollChanged());
    add(horizontalScrollBar);

    verticalScrollBar = new StyledScrollBar(Adjustable.VERTICAL);
    // The vertical position lives only in this bar's model and the row viewport, not in the
    // session.
    verticalScrollBar.getModel().addChangeListener(e -> rowViewport.setViewPosition(new Point(0, verticalScrollBar.getValue())));
    add(verticalScrollBar);
    addMouseWheelListener(this::handleMouseWheel);
    // Changes in either reference model repaint both the graph canvas and this panel.
    ComponentRepaintHandler repaintHandler = new ComponentRepaintHandler(graphCanvas, this);
    this.session.staticRefs.addListener(repaintHandler);
    this.session.pendingRefs.addListener(repaintHandler);
    session.addListener(new FilteredObjectSet.ChangeListener2() {
      @Override
      public void onUpdate(@NotNull FilteredObjectSet.UpdateKind update) {
        // Rows are rebuilt first so updateScrollBars measures the new content height.
        rebuildThreadRows();
        updateScrollBars();
      }

      @Override
      public void onSelectionChanged(int now, int before) {
        // Only the previously and newly selected rows are repainted; repaintRow ignores -1.
        repaintRow(now);
        repaintRow(before);
      }
    });

  }


  private void updateScale() {
    // Dynamic mode uses a small scaled margin on the time scale; otherwise the margin is a fixed
    // 100.
    boolean dynamic = session.myDb.getOptions().getMode() == ScaleMode.DYNAMIC;
    graphCanvas.getTimeScale().setMargin(dynamic ? Spacing.scale(0.25) : 100);
  }


  private void rebuildGraphs() {
    // Positions labels for the ruler viewport's current width.
    TimelineUtil.positionLabel(session.staticRefs, session.linkIndex, session.budget, timeViewport.getWidth());
  }


  @Override
  public final void addNotify() {
    super.addNotify();
    // Records are only visited while the panel is attached; removeNotify unregisters before the
    // panel detaches.
    session.myDb.acceptStart(dbListener);
    graphCanvas.setLabelFormatter(TimelineUtil.createLabelFormatter(session.myDb, graphCanvas));
  }


  @Override
  public void removeNotify() {
    session.myDb.acceptEnd(dbListener);
    super.removeNotify();
  }


  @NotNull
  final TimeConverter getSelectedItem() {
    Axis axis = session.budget;
    // A zero width means the panel is not laid out yet; in that case the axis view width is left
    // unchanged instead of being set to 0.
    if (timeViewport.getWidth() == 0) {
      return axis.getConverter();
    } else {
      axis.setViewWidth(timeViewport.getWidth());
      return axis.getConverter();
    }
  }


  public final int getMatchedThreadCount() {
    return matchedThreadCount;
  }


  private void setRowsOffset(int offset) {
    // Callers must pass a non-negative offset; updateScrollBars clamps its offset to 0 or more
    // first.
    if (offset < 0) Assertions.fail();
    rowContainer.rows.forEach(it -> {
      it.scrollTo(offset);
      // Only summaries with a visible area are repainted.
      if (it.summary.getVisibleRect().height > 0) it.summary.repaint();
    });
  }


  private void rebuildThreadRows() {
    // Remembers the selected row's component so the viewport can return to it after the rows are
    // recreated.
    ComponentScroller scroller = new ComponentScroller(rowViewport);
    int selectedIndex = session.getSelectedIndex();
    if (selectedIndex >= 0) {
      scroller.setComponent(session.getItem(selectedIndex).getDetails().getLayer());
    }
    // Besides dropping the rows, clearRows clears the selection of any row that no longer matches
    // the filters.
    rowContainer.clearRows();
    ArrayList<ThreadRow> visibleThreads = session.getFilteredItems();
    int totalThreads = visibleThreads.size();
    // Counts all matches, including those past the limit, so updateLimitMessage can show both
    // numbers.
    matchedThreadCount = totalThreads;
    int threadIndex = 0;
    for (ThreadRow threadRow : visibleThreads) {
      if (rowContainer.getRowCount() >= maxVisibleThreads) {
        break;
      }
      ThreadsPanel panel = threadRow.getDetails();
      // Each added row receives its position in the shown list, starting from 0.
      panel.setSelectedThread(threadIndex++);
      panel.refresh();
      rowContainer.addRow(panel);
    }
    rowContainer.updateLimitMessage();
    scroller.scrollToComponent();
    // Brings the vertical bar in line with the position the scroller chose.
    verticalScrollBar.setValue(rowViewport.getViewPosition().y);
    revalidate();
    repaint();
  }


  private void updateScrollBars() {
    // The counter is restored in finally, so an exception cannot leave the listeners switched off.
    updatingDepth++;
    try {
      // Validates first so the viewport sizes read below are up to date.
      SwingUtils.validateWithRetry(this);
      Axis axis = session.budget;
      int viewWidth = timeViewport.getWidth();
      // Keeping the total width at least the view width means totalWidth - viewWidth is never
      // negative. For example, with an axis of 2000 and a view of 500 the largest offset is 1500,
      // so a threshold at x 1800 is clamped to 1500 and a negative x to 0.
      int totalWidth = Math.max(axis.getSize(), viewWidth);
      long threshold = session.linkIndex.getThreshold();
      // Long.MAX_VALUE stands for being scrolled to the very end
      int offset = threshold == Long.MAX_VALUE ? totalWidth - viewWidth : axis.toX(threshold);
      int horizontalOffset = Math.min(totalWidth - viewWidth, Math.max(0, offset));
      int viewHeight = rowViewport.getHeight();
      int contentHeight = rowContainer.getPreferredSize().height;

      // The same clamp applies vertically: content 300 high in a 400 viewport counts as 400,
      // leaving extra 0 and offset 0.
      contentHeight = Math.max(contentHeight, viewHeight);
      int extra = contentHeight - viewHeight;
      int verticalOffset = Math.min(extra, Math.max(0, verticalScrollBar.getValue()));
      ScrollBarStyler.apply(horizontalScrollBar);
      // The models are set while updatingDepth is positive, so onScrollChanged does not write
      // these values back as a threshold.
      horizontalScrollBar.getModel().setRangeProperties(horizontalOffset, viewWidth, 0, totalWidth, false);
      horizontalScrollBar.setBlockIncrement(viewWidth);
      verticalScrollBar.getModel().setRangeProperties(verticalOffset, viewHeight, 0, contentHeight, false);
      verticalScrollBar.setBlockIncrement(viewHeight);
      // Rows, row viewport and ruler viewport are moved together so the graphs stay aligned with
      // the ruler.
      setRowsOffset(horizontalOffset);
      rowViewport.setViewPosition(new Point(0, verticalOffset));
      timeViewport.setViewPosition(new Point(horizontalOffset, 0));
    } finally {
      updatingDepth--;
    }
  }


  private void onScrollChanged() {
    if (updatingDepth > 0) return;
    BoundedRangeModel horizontalModel = horizontalScrollBar.getModel();
    BoundedRangeModel verticalModel = verticalScrollBar.getModel();
    int totalHorizontal = horizontalModel.getMaximum();
    int visibleHorizontal = horizontalModel.getExtent();
    int totalVertical = verticalModel.getMaximum();
    int visibleVertical = verticalModel.getExtent();
    // Ignores changes while either model is empty or unset, such as before the first layout.
    if (totalHorizontal == 0) return;
    if (visibleHorizontal == 0 || totalVertical == 0 || visibleVertical == 0) return;
    int scrollPos = horizontalModel.getValue();
    long threshold;
    // Reaching the right end stores Long.MAX_VALUE, which updateScrollBars turns back into the
    // largest offset even after the width changes. For example, with a maximum of 2000 and an
    // extent of 500, any value of 1500 or more gives MAX_VALUE.
    if (scrollPos >= totalHorizontal - visibleHorizontal) {
      threshold = Long.MAX_VALUE;
    } else {
      // Negative times from xToTime are clamped to 0.
      threshold = Math.max(0L, session.budget.xToTime(scrollPos));
    }
    session.linkIndex.setThreshold(threshold);
  }


  @Override
  public Dimension getPreferredSize() {
    // Only the row viewport's preferred size counts; the bars and the ruler add nothing to it.
    return rowViewport.getPreferredSize();
  }


  @Override
  public void doLayout() {
    // In dynamic mode no height is reserved for the horizontal bar, and the bar stays hidden.
    boolean fitHorizontally = session.myDb.getOptions().getMode() == ScaleMode.DYNAMIC;
    int width = getWidth();
    int height = getHeight();
    final int oldWidth = contentLayer.getWidth();
    final int oldHeight = contentLayer.getHeight();
    Dimension canvasSize = graphCanvas.getPreferredSize();
    Dimension horizontalBarSize = fitHorizontally ? new Dimension() : horizontalScrollBar.getPreferredSize();
    Dimension verticalBarSize = verticalScrollBar.getPreferredSize();
    // The offered size excludes the side insets and the ruler height; the wanted size is the axis
    // width by the total row height.
    ScrollbarVisibility details = new ScrollbarVisibility(
        new Dimension(width - layoutInsets.left - layoutInsets.right, height - canvasSize.height),
        new Dimension(session.budget.getSize(), rowContainer.getPreferredSize().height),
        horizontalBarSize.height,
        verticalBarSize.width
    );
    boolean needsHorizontal = !fitHorizontally && details.needsHorizontalScroll;
    horizontalScrollBar.setVisible(needsHorizontal);
    verticalScrollBar.setVisible(details.needsVerticalScroll);
    int horizontalHeight = needsHorizontal ? horizontalBarSize.height : 0;
    int verticalWidth = details.needsVerticalScroll ? verticalBarSize.width : 0;
    int finalContentWidth = width - verticalWidth;
    int finalContentHeight = height - horizontalHeight;
    contentLayer.setBounds(0, 0, finalContentWidth, finalContentHeight);
    // The layer is validated here so its viewports have their final sizes before updateScrollBars
    // reads them.
    contentLayer.validate();
    if (needsHorizontal) {
      horizontalScrollBar.setBounds(0, height - horizontalHeight, finalContentWidth, horizontalHeight);
    }
    if (details.needsVerticalScroll) {
      // The vertical bar stops above the ruler and spans only the rows.
      verticalScrollBar.setBounds(finalContentWidth, 0, verticalWidth, finalContentHeight - graphCanvas.getHeight());
    }
    // Scroll models are recomputed only when the content area's size actually changed, so repeated
    // layouts keep the current positions.
    if (oldWidth != finalContentWidth || oldHeight != finalContentHeight) {
      updateScrollBars();
    }
    if (fitHorizontally) {
      // In dynamic mode every layout also refreshes.
      refresher.refresh();
    }
  }


  private void handleMouseWheel(@NotNull MouseWheelEvent e) {
    int modifiers = e.getModifiersEx();
    int modMask = MouseEvent.CTRL_DOWN_MASK | MouseEvent.SHIFT_DOWN_MASK;
    // scroll only without any modifier, or with Shift (and no Ctrl) for horizontal scrolling
    if (modifiers != 0 && (modifiers & modMask) != MouseEvent.SHIFT_DOWN_MASK) {
      return;
    }
    JScrollBar scrollBar = (e.getModifiersEx() & MouseEvent.SHIFT_DOWN_MASK) != 0 ? horizontalScrollBar : verticalScrollBar;
    BoundedRangeModel model = scrollBar.getModel();
    // Moves by the wheel units times the bar's unit increment, clamped below at 0 and above at the
    // maximum; the range model also keeps value plus extent within the maximum.
    int newValue = Math.max(0, model.getValue() + e.getUnitsToScroll() * scrollBar.getUnitIncrement());
    model.setValue(Math.min(model.getMaximum(), newValue));
    e.consume();
  }


  private void repaintRow(int index) {
    if (index == -1) return;
    ThreadsPanel panel = session.getItem(index).getDetails();
    JComponent row = panel.getLayer();
    if (!row.isShowing()) return;
    // Repaints only a handle-width stripe at the left and right edges of the row, not the whole
    // row.
    int stripeWidth = Theme.getMetrics().handleWidth;
    int height = row.getHeight();
    row.repaint(0, 0, stripeWidth, height);
    row.repaint(row.getWidth() - stripeWidth, 0, stripeWidth, height);
  }


  /**
   * Decides which scroll bars are needed; showing one bar shrinks the space left for the content,
   * so the check is repeated with the reduced size.
   */
  private static final class ScrollbarVisibility {
    boolean needsVerticalScroll;
    boolean needsHorizontalScroll;

    public ScrollbarVisibility(@NotNull Dimension viewSize, @NotNull Dimension desiredSize, int verticalBarWidth, int horizontalBarHeight) {
      computeScrollbars(viewSize, desiredSize, verticalBarWidth, horizontalBarHeight);
    }

    /**
     * Each flag triggers a recursive check only the first time it is set, with the other dimension
     * reduced by the matching bar argument, so the recursion stays shallow. For example, with a
     * 500x300 view, 800x250 wanted and a bar of 15, the width falls short, so the horizontal flag
     * is set and the check repeats at 500x285; since 285 >= 250, no vertical bar is needed. If the
     * wanted height were 290, that second check would set the vertical flag too.
     */
    private void computeScrollbars(Dimension viewSize, Dimension desiredSize, int verticalBarWidth, int horizontalBarHeight) {
      if (viewSize.width < desiredSize.width) {
        boolean heightEffective = needsHorizontalScroll;
        needsHorizontalScroll = true;
        if (!heightEffective) {
          int adjustedWidth = viewSize.width;
          int adjustedHeight = viewSize.height - verticalBarWidth;
          Dimension adjustedSize = new Dimension(adjustedWidth, adjustedHeight);
          computeScrollbars(adjustedSize, desiredSize, verticalBarWidth, horizontalBarHeight);
        }
      }
      if (viewSize.height < desiredSize.height) {
        boolean heightEffective = needsVerticalScroll;
        needsVerticalScroll = true;
        if (!heightEffective) {
          int adjustedWidth = viewSize.width - horizontalBarHeight;
          int adjustedHeight = viewSize.height;
          Dimension newSz = new Dimension(adjustedWidth, adjustedHeight);
          computeScrollbars(newSz, desiredSize, verticalBarWidth, horizontalBarHeight);
        }
      }
    }
  }

  private final class RowContainer extends JPanel {
    @NotNull
    private final ArrayList<ThreadsPanel> rows = new ArrayList<>();
    @NotNull private final TextBuilder limitText = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
    @NotNull private final JComponent limitMessagePanel;

    private RowContainer() {
      limitMessagePanel = createLimitMessage();
    }


    @NotNull
    private JComponent createLimitMessage() {
      GridBagPanelBuilder b = new GridBagPanelBuilder(1);
      b.add(limitText);
      final TextBuilder line2 = new TextBuilder(TextBuilder.LabelKind.COMPONENT);
      line2.append("Please use filter to narrow down the list.", TextStyles.PLAIN);
      b.add(line2).setInsetTop(Spacing.scale(0.25));
      b.setBorder(BorderFactory.createEmptyBorder(Spacing.scale(2.0), 0, Spacing.scale(2.0), 0));
      return b.createOpaquePanel();
    }


    @Override
    public Dimension getPreferredSize() {
      int totalHeight = 0;
      int rowCount = getRowCount();
      for (int i = 0; i < rowCount; i++) {
        totalHeight += getComponent(i).getPreferredSize().height;
      }
      if (limitMessagePanel.isVisible()) {
        totalHeight += limitMessagePanel.getPreferredSize().height;
      }
      return new Dimension(0, totalHeight);
    }

    public final int getRowCount() {
      return rows.size();
    }

    @Override
    public void doLayout() {
      // Column widths are set before the rows are placed, so every row is laid out with the same
      // widths.
      updateColumnWidths();
      int width = getWidth();
      int y = 0;
      int rowCount = getRowCount();
      for (int i = 0; i < rowCount; i++) {
        JComponent panel = rows.get(i).getLayer();
        int height = panel.getPreferredSize().height;
        panel.setBounds(0, y, width, height);
        y += height;
      }
      if (limitMessagePanel.isVisible()) {
        Dimension preferredSize = limitMessagePanel.getPreferredSize();
        // Centres the message horizontally below the last row.
        limitMessagePanel.setBounds((width - preferredSize.width) / 2, y, preferredSize.width, preferredSize.height);
      }
    }

    public final void addRow(@NotNull ThreadsPanel threadsPanel) {
      // Callers must stop at maxVisibleThreads; rebuildThreadRows checks the count before each
      // add.
      if (getRowCount() >= maxVisibleThreads) Assertions.fail();
      rows.add(threadsPanel);
      add(threadsPanel.getLayer());
    }

    public final void clearRows() {
      rows.forEach(it -> {
        // Rows that fail the current filters lose their selection before they are discarded.
        if (!it.getViewModel().matchesFilters()) it.clearSelection();
      });
      rows.clear();
      // removeAll also removes the limit message; updateLimitMessage adds it back when needed.
      removeAll();
    }

    public void updateLimitMessage() {
      // With a limit of 100 and 250 matches, the message reads "First 100 out of 250 matched
      // threads are shown."
      boolean showLimitMessage = getMatchedThreadCount() > maxVisibleThreads;
      limitMessagePanel.setVisible(showLimitMessage);
      if (showLimitMessage) {
        limitText.reset();
        limitText
                .append("First ", TextStyles.PLAIN)
                .append(Integer.toString(maxVisibleThreads), TextStyles.HIGHLIGHT)
                .append(" out of ", TextStyles.PLAIN)
                .append(Integer.toString(getMatchedThreadCount()), TextStyles.HIGHLIGHT)
                .append(" matched threads are shown.", TextStyles.PLAIN);
        add(limitMessagePanel);
      }
    }


    // Makes every column as wide as its widest cell among the shown rows
    private void updateColumnWidths() {
      // Widths start at 0 and take the largest preferred width of the component made for each row
      // summary and column; with no rows, every column is set to width 0.
      Column[] columns = session.filterState.getColumns();
      int[] widths = new int[columns.length];
      for (int i = rows.size() - 1; i >= 0; i--) {
        ThreadsPanel row = rows.get(i);
        for (int j = widths.length - 1; j >= 0; j--) {
          Column column = columns[j];
          Component component = column.createComponent(row.summary);
          int width = component.getPreferredSize().width;
          widths[j] = Math.max(widths[j], width);
        }
      }
      for (int j = widths.length - 1; j >= 0; j--) {
        columns[j].setWidth(widths[j]);
      }
    }
  }


  private final class LayerEventHandler extends LayerUI<JPanel> {
    @NotNull private final AbstractRangeDragger mouseHandler;

    public LayerEventHandler() {
      TimeRuler graph = graphCanvas;
      Axis axisRef = graph.getTimeScale();
      mouseHandler = new AbstractRangeDragger(viewportPanel, axisRef, session.staticRefs, session.pendingRefs) {

        // True when the pointer is over a clickable styled span in a TextBuilder, so presses there
        // do not create a hover result.
        private boolean isOverInteractive(@NotNull MouseEvent e) {
          Component component = e.getComponent();
          if (component instanceof TextBuilder) {
            TextBuilder text = (TextBuilder) component;
            int position = text.indexAt(e.getX(), e.getY());
            if (position != -1) {
              TextStyles style = text.styleAt(position);
              if (style != null && style.isClickable()) return true;
            }
          }
          return false;
        }


        @Override
        protected long xToTime(int x) {
          Component component = getComponent();
          int xGraphCanvas = SwingUtilities.convertPoint(component, x, 0, graph).x;
          return axisRef.xToTime(xGraphCanvas);
        }

        @Override
        protected boolean isBeforeStart(int x) {
          int xThreadRowViewport = SwingUtilities.convertPoint(getComponent(), x, 0, rowViewport).x;
          // isBeforeStart and isAfterEnd report a pointer within a 1.5-unit scaled band of the row
          // viewport's left or right edge.
          return xThreadRowViewport < Spacing.scale(1.5);
        }

        @Override
        protected boolean isAfterEnd(int x) {
          int xThreadRowViewport = SwingUtilities.convertPoint(getComponent(), x, 0, rowViewport).x;
          return xThreadRowViewport > rowViewport.getWidth() - Spacing.scale(1.5);
        }

        @Override
        protected boolean canPanForward() {
          // Checks whether the ruler viewport is scrolled right of its origin; canPanBackward
          // checks whether more ruler lies beyond its right edge.
          return timeViewport.getViewPosition().x > 0;
        }

        @Override
        protected boolean canPanBackward() {
          return timeViewport.getViewPosition().x + timeViewport.getWidth() < graph.getWidth();
        }

        @Override
        protected void shiftRange(long delta) {
          // The time at the ruler viewport's left edge plus delta, clamped, becomes the new
          // threshold; the threshold listener in the constructor then scrolls the panel.
          int xGraphCanvas = SwingUtilities.convertPoint(timeViewport, 0, 0, graph).x;
          long newTime = clampTime(axisRef.xToTime(xGraphCanvas) + delta);
          session.linkIndex.setThreshold(newTime);
        }

        @Nullable
        @Override
        public HoverResult createRangeOnDrag(@NotNull MouseEvent e, long time) {
          // Drags use the same hit test as presses.
          return createRangeOnPress(e, time);
        }

        @Nullable
        @Override
        public HoverResult createRangeOnPress(@NotNull MouseEvent e, long time) {
          if (isOverInteractive(e)) return null;
          SnapshotDatabase db = session.myDb;
          Component component = e.getComponent();
          // An explicit selection in a summary or a state graph takes priority over matching by
          // nearest time.
          if (component instanceof TimelinePanel2) {
            TimelinePanel2 summary = (TimelinePanel2) component;
            TimelinePanel2.Selection sel = summary.getSelection();
            if (sel != null) return EventPayload.create(db, summary.model.getEntry(sel.row));
          }
          if (component instanceof ThreadStateView) {
            ThreadStateView graph = (ThreadStateView) component;
            ThreadStateView.Selection selection = graph.getSelection();
            if (selection != null) {
              int index = selection.sampleIndex;
              // A negative sample index means no sample is selected, so the code falls through to
              // the nearest-time matching below.
              if (index >= 0) return IndexRef.create(db, graph.model.sampleAt(index).getStart());
            }
          }

          final Slot slot;
          if (component instanceof TimelinePanel2) {
            TimelinePanel2 summary = (TimelinePanel2) component;
            int row = summary.findClosestRow(e.getX());
            slot = row != -1 ? summary.model.getEntry(row) : null;
          } else {
            slot = null;
          }

          // pick whichever of the slot and the nearest record lies closer to the given time
          int index = TimelineUtil.findNearestIndex(db, time);
          final HoverResult hover;
          // For example, with time 1000, a slot starting at 990 and the nearest record at 1020,
          // the slot's delta of 10 beats 20, so the slot wins; on a tie the record wins.
          if (slot != null && index >= 0) {
            long slotTime = slot.getStartTimeMillis();
            long indexTime = db.getRecordTime(index);
            long indexDelta = Math.abs(time - indexTime);
            long slotDelta = Math.abs(time - slotTime);
            hover = slotDelta < indexDelta ? EventPayload.create(db, slot) : IndexRef.create(db, index);
          } else if (slot != null) {
            hover = EventPayload.create(db, slot);
          } else if (index >= 0) {
            hover = IndexRef.create(db, index);
          } else {
            hover = null;
          }
          return hover;
        }
      };
    }


    @Override
    public void paint(@NotNull Graphics g, @NotNull JComponent c) {
      // Overlays are drawn after the children so they lie over the rows and the ruler; the start
      // marker and the range use staticRefs, the background fill uses pendingRefs, and the range
      // is offset by the ruler's x within the layer.
      super.paint(g, c);
      Graphics2D g2 = (Graphics2D) g;
      int height = c.getHeight();
      SelectionModel selection = session.staticRefs;
      RangePainter.drawRangeStart(g2, c, graphCanvas, selection, 0, height);
      int drawX = SwingUtilities.convertPoint(graphCanvas, 0, 0, c).x;
      RangePainter.paintRange(g2, selection, session.budget, drawX, 0, height);
      RangePainter.fillRangeBackground(g2, c, graphCanvas, session.pendingRefs, 0, height);
    }

    @Override
    public void eventDispatched(@NotNull AWTEvent e, JLayer<? extends JPanel> l) {
      MouseEvent mouseEvent = (MouseEvent) e;
      // Every mouse event goes to the dragger first; a press inside a row's container then also
      // selects that row by its slot.
      mouseHandler.handleMouse(mouseEvent);
      if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
        ThreadsPanel.ThreadsContainer container = SwingUtils.findAncestorOrSelf(ThreadsPanel.ThreadsContainer.class, mouseEvent.getComponent());
        if (container != null) {
          int index = container.getOwner().model.slot;
          session.setSelectedIndex(index);
        }
      }
      // The menu is built fresh on each trigger and only when nothing consumed the event and the
      // layer is on screen.
      if (mouseEvent.isPopupTrigger() && !mouseEvent.isConsumed() && contentLayer.isShowing()) {
        ActionGroup group = new ActionGroup();
        FilteredObjectSet session1 = session;
        ClearSelectionAction clear = new ClearSelectionAction(session1.staticRefs);
        clear.setIcon(null);
        group.add(clear);
        group.addSeparator("Scale Graphs to");
        for (RadioOption option : RadioOption.ALL) {
          group.add(new RadioOptionItem(session1.myDb, option));
        }
        group.addSeparator("Show Time as");
        group.add(new ChoiceMenuItem(session1.myDb, TimeUnit2.UPTIME, "Uptime"));
        group.add(new ChoiceMenuItem(session1.myDb, TimeUnit2.CLOCK_TIME, "Clock"));
        new ContextPopupMenu(group, viewportPanel).show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY());
      }
    }
  }

  private final class DbListener implements RecordSource.Visitor<ThreadSnapshot> {
    @Override
    public void onResume(@NotNull RecordSource<ThreadSnapshot> source) {
      // Resume callbacks may also arrive while the panel is attached but hidden.
      updateScale();
      // Scale is recomputed first, so the refresh and the label positioning work with the current
      // mode.
      refresher.refresh();
      rebuildGraphs();
    }

    @Override
    public void onReset(@NotNull RecordSource<ThreadSnapshot> source) {
      // Rebuilds the label formatter from the source that was reset, in the same way addNotify
      // builds it from the database.
      graphCanvas.setLabelFormatter(TimelineUtil.createLabelFormatter(source, graphCanvas));
    }
  }
}
