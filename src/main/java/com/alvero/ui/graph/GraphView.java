/*
 * Draws a flame graph of a GraphModel and lets the user hover, select, zoom and click links in its
 * cells. getCells lays the model out once per width into a cached list of Cells, each holding a
 * node's path and its horizontal span. Painting, hit testing, tooltips and the preferred size all
 * read that list, and getBounds turns a Cell into a row rectangle counted up from the bottom edge.
 * Structure changes drop the cache, selection and hover; node changes only repaint. One renderer
 * and one CellInfo are reused for every cell, so prepareRenderer must run right before each use of
 * the renderer.
 */
package com.alvero.ui.graph;

import com.alvero.ak.table.TreeModel2;
import com.alvero.export.ReportName;
import com.alvero.ui.ClickableRenderer;
import com.alvero.ui.laf.theme.Theme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.CellRendererPane;
import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A flame graph: the roots of the model side by side at the bottom, the children of each node
 * stacked over it, each node as wide as its share of the total weight. Clicking a node selects it;
 * the view is as wide as its viewport times the zoom factor.
 */
public final class GraphView<T> extends JComponent implements Scrollable {
  /**
   * Cells whose computed width falls below this many pixels are dropped in layout, together with
   * all their descendants.
   */
  private static final int MIN_CELL_WIDTH = 2;

  @NotNull
  private final GraphModel<T> model;
  @NotNull
  private final CellRendererPane rendererPane = new CellRendererPane();
  @NotNull
  private final CellInfo<T> cellInfo = new CellInfo<>();
  @Nullable
  private GraphCellRenderer renderer;
  @Nullable
  private TooltipFactory<T> tooltipFactory;
  @NotNull
  private ReportName reportName = ReportName.EMPTY;
  /**
   * Layout cache built by getCells for layoutWidth; null forces a rebuild. Cells are in
   * depth-first order, each parent before its children.
   */
  @Nullable
  private ArrayList<Cell<T>> cells;
  /**
   * -1 never equals a real width, so the first getCells call always lays out.
   */
  private int layoutWidth = -1;
  /**
   * Deepest level that kept at least one cell in the last layout; getPreferredSize turns it into
   * the view's height.
   */
  private int depth;
  @Nullable
  private GraphPath<T> selection;
  /**
   * Cell under the pointer, compared by identity, so it stops matching any cell once the cache is
   * rebuilt.
   */
  @Nullable
  private Cell<T> hovered;
  /**
   * Width multiplier over the viewport width, kept at 1 or more by zoom.
   */
  private double zoom = 1;

  /**
   * One laid-out node: its path from a root, and its left edge and width in pixels as doubles,
   * rounded only in getBounds.
   */
  private static final class Cell<T> {
    @NotNull
    final GraphPath<T> path;
    final double x;
    final double width;

    Cell(@NotNull GraphPath<T> path, double x, double width) {
      this.path = path;
      this.x = x;
      this.width = width;
    }
  }

  public GraphView(@NotNull GraphModel<T> model) {
    this.model = model;
    setOpaque(true);
    setFocusable(true);
    setFont(Theme.palette.baseFont);
    // The CellRendererPane has to be a child of this component to paint the renderer into it.
    add(rendererPane);
    // A non-null tooltip text registers the component with the tooltip manager, so
    // getToolTipText(MouseEvent) is asked at each position.
    setToolTipText("");
    model.addListener(new TreeModel2.Listener<T>() {
      @Override
      public void nodeChanged(@NotNull TreeModel2<T> sender, @NotNull T node) {
        repaint();
      }

      @Override
      public void structureChanged(@NotNull TreeModel2<T> sender, @NotNull TreeModel2.Change change) {
        modelChanged();
      }
    });
    // Any button selects the cell under the pointer, or clears the selection on empty space; only
    // the left button also follows a link inside the label.
    MouseAdapter mouse = new MouseAdapter() {
      @Override
      public void mousePressed(MouseEvent e) {
        requestFocusInWindow();
        Cell<T> cell = cellAt(e.getPoint());
        if (cell == null) {
          setSelection(null);
          return;
        }
        setSelection(cell.path);
        if (e.getButton() == MouseEvent.BUTTON1) clickLink(cell, e.getPoint());
      }

      @Override
      public void mouseMoved(MouseEvent e) {
        setHovered(cellAt(e.getPoint()));
      }

      @Override
      public void mouseExited(MouseEvent e) {
        setHovered(null);
      }
    };
    addMouseListener(mouse);
    addMouseMotionListener(mouse);
  }

  public void setRenderer(@NotNull GraphCellRenderer renderer) {
    this.renderer = renderer;
    renderer.setBorder(new EmptyBorder(0, 3, 0, 3));
    repaint();
  }

  public void setTooltipFactory(@Nullable TooltipFactory<T> tooltipFactory) {
    this.tooltipFactory = tooltipFactory;
  }

  public void setReportName(@NotNull ReportName reportName) {
    this.reportName = reportName;
  }

  @Nullable
  public GraphPath<T> getSelection() {
    return selection;
  }

  public void setSelection(@Nullable GraphPath<T> selection) {
    this.selection = selection;
    repaint();
  }

  public double getZoom() {
    return zoom;
  }

  /**
   * Multiplies the width by the factor (never below the viewport's), keeping the middle of the
   * visible part in place.
   */
  public void zoom(double factor) {
    // Zoom never goes below 1, so zooming out at 1 leaves it unchanged and returns early.
    double newZoom = Math.max(1, zoom * factor);
    if (newZoom == zoom) return;
    Rectangle visible = getVisibleRect();
    // Middle of the visible part as a fraction of the current width; Math.max avoids dividing by
    // zero before the first layout. Example: visible x 200, width 400, component width 800 gives
    // 0.5.
    double center = (visible.x + visible.width / 2.0) / Math.max(1, getWidth());
    zoom = newZoom;
    revalidate();
    // revalidate only schedules the new layout, so the scroll waits until the width has grown.
    // Continuing the example, zoom 2 gives width 1600 and r.x = 0.5 * 1600 - 200 = 600.
    javax.swing.SwingUtilities.invokeLater(() -> {
      Rectangle r = getVisibleRect();
      r.x = (int) Math.max(0, center * getWidth() - r.width / 2.0);
      scrollRectToVisible(r);
    });
  }

  /**
   * Paths held in selection and hovered may no longer exist after a structure change, so both are
   * dropped along with the layout cache.
   */
  private void modelChanged() {
    cells = null;
    selection = null;
    hovered = null;
    revalidate();
    repaint();
  }

  private int getRowHeight() {
    // Font height plus 4 pixels; the same value spaces rows in getBounds and sizes the view in
    // getPreferredSize.
    return getFontMetrics(getFont()).getHeight() + 4;
  }

  /**
   * Lays the nodes out for the width; nodes narrower than MIN_CELL_WIDTH are left out with their
   * children.
   */
  @NotNull
  private ArrayList<Cell<T>> getCells(int width) {
    ArrayList<Cell<T>> result = cells;
    // The cache is reused only for the same width, so a zoom or a viewport resize rebuilds it.
    if (result != null && layoutWidth == width) return result;
    result = new ArrayList<>();
    depth = 0;
    ArrayList<T> roots = model.getChildren(null);
    long total = 0;
    for (T root : roots) total += model.getWeight(root);
    // One scale for all levels: pixels per unit of weight across the roots' total. A zero total
    // leaves the list empty and depth 0. Example: width 600 and roots weighing 300 give 2 pixels
    // per unit.
    if (total > 0) layout(result, null, roots, 0, width / (double) total, 0);
    cells = result;
    layoutWidth = width;
    return result;
  }

  private void layout(@NotNull ArrayList<Cell<T>> result, @Nullable GraphPath<T> parent, @NotNull ArrayList<T> nodes, double x,
                      double scale, int level) {
    for (T node : nodes) {
      // Children reuse the same scale and start at the parent's x, so they stack over it in
      // proportion to their own weight.
      double width = model.getWeight(node) * scale;
      // Continuing the example, a node of weight 1 gets exactly 2 pixels and is kept, while weight
      // 0 is dropped.
      if (width >= MIN_CELL_WIDTH) {
        GraphPath<T> path = new GraphPath<>(parent, node);
        result.add(new Cell<>(path, x, width));
        depth = Math.max(depth, level + 1);
        layout(result, path, model.getChildren(node), x, scale, level + 1);
      }
      // x advances even for dropped nodes, so their siblings keep the place they would have had.
      x += width;
    }
  }

  @NotNull
  private Rectangle getBounds(@NotNull Cell<T> cell) {
    int rowHeight = getRowHeight();
    // Rows count up from the bottom edge by path depth, so when the view is stretched to a taller
    // viewport the graph stays at the bottom.
    int y = getHeight() - (cell.path.getDepth() + 1) * rowHeight;
    // Width is the rounded right edge minus the rounded left edge, so neighbours share an edge
    // with no gap or overlap; at least 1 pixel.
    return new Rectangle((int) Math.round(cell.x), y, Math.max(1, (int) Math.round(cell.x + cell.width) - (int) Math.round(cell.x)), rowHeight);
  }

  @Nullable
  private Cell<T> cellAt(@NotNull Point point) {
    // Linear scan in layout order; the first cell whose rectangle holds the point wins.
    for (Cell<T> cell : getCells(getWidth())) {
      if (getBounds(cell).contains(point)) return cell;
    }
    return null;
  }

  private void setHovered(@Nullable Cell<T> cell) {
    if (cell != hovered) {
      hovered = cell;
      repaint();
    }
  }

  /**
   * Renders the cell's label into the renderer, sized to the cell.
   */
  @Nullable
  private GraphCellRenderer prepareRenderer(@NotNull Cell<T> cell, @NotNull Rectangle bounds) {
    GraphCellRenderer r = renderer;
    if (r == null) return null;
    // The shared cellInfo is overwritten on each call, so the renderer reflects only the cell
    // prepared last.
    cellInfo.value = cell.path.getValue();
    cellInfo.hovered = cell == hovered;
    cellInfo.showPackageNames = true;
    r.reset();
    r.setFont(getFont());
    r.render(cellInfo);
    // The renderer is sized like the cell but placed at the origin, so indexAt takes coordinates
    // relative to the cell.
    r.setBounds(0, 0, bounds.width, bounds.height);
    return r;
  }

  private void clickLink(@NotNull Cell<T> cell, @NotNull Point point) {
    Rectangle bounds = getBounds(cell);
    GraphCellRenderer r = prepareRenderer(cell, bounds);
    if (r == null) return;
    // Translates the click into cell coordinates to find which label fragment it hit; -1 means
    // none.
    int index = r.indexAt(point.x - bounds.x, point.y - bounds.y);
    if (index == -1 || !r.isLink(index)) return;
    // A node handler from the tooltip factory takes the click in place of the renderer's own
    // handling.
    ClickableRenderer<GraphView<?>, T> handler = tooltipFactory != null ? tooltipFactory.getNodeHandler() : null;
    if (handler != null) {
      handler.onClick(this, cell.path.getValue(), index);
    }
    else {
      r.onClick(this, cell.path.getValue(), index);
    }
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    try {
      g2.setColor(Theme.palette.background);
      Rectangle clip = g2.getClipBounds();
      if (clip == null) clip = new Rectangle(getSize());
      g2.fillRect(clip.x, clip.y, clip.width, clip.height);
      for (Cell<T> cell : getCells(getWidth())) {
        Rectangle bounds = getBounds(cell);
        // Cells outside the clip are not painted, but the whole layout is still walked.
        if (!bounds.intersects(clip)) continue;
        boolean selected = selection != null && selection.equals(cell.path);
        g2.setColor(getCellColor(cell.path.getValue()));
        // One pixel less in each direction leaves a background line between neighbouring cells and
        // rows.
        g2.fillRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        if (cell == hovered) {
          g2.setColor(Theme.palette.hoverColor);
          g2.fillRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
        }
        if (selected) {
          g2.setColor(Theme.palette.selectionColor);
          // drawRect covers one pixel past its size, so width - 2 keeps the outline inside the
          // filled area.
          g2.drawRect(bounds.x, bounds.y, bounds.width - 2, bounds.height - 2);
        }
        if (bounds.width > 10) {
          GraphCellRenderer r = prepareRenderer(cell, bounds);
          if (r != null) {
            r.setForeground(Color.BLACK);
            rendererPane.paintComponent(g2, r, this, bounds.x, bounds.y, bounds.width - 1, bounds.height - 1, true);
          }
        }
      }
    }
    finally {
      g2.dispose();
    }
  }

  /**
   * Warm colours, the same one for the same node value.
   */
  @NotNull
  private static Color getCellColor(@NotNull Object node) {
    // The colour depends only on toString, so equal labels always get the same colour.
    int hash = node.toString().hashCode();
    // Math.abs of a remainder keeps each channel in range: red 205 to 254, green 90 to 219, blue
    // 40 to 79.
    int red = 205 + Math.abs(hash % 50);
    int green = 90 + Math.abs((hash >> 8) % 130);
    int blue = 40 + Math.abs((hash >> 16) % 40);
    return new Color(red, green, blue);
  }

  @Override
  public String getToolTipText(MouseEvent event) {
    if (tooltipFactory == null) return null;
    Cell<T> cell = cellAt(event.getPoint());
    // The text is a non-null marker taken from the node value's identity hash; the visible content
    // is built in createToolTip.
    return cell == null ? null : Integer.toHexString(System.identityHashCode(cell.path.getValue()));
  }

  @Override
  public JToolTip createToolTip() {
    JToolTip tip = new JToolTip() {
      @Override
      public Dimension getPreferredSize() {
        // Once the factory's component is added, the size comes from its layout instead of the tip
        // text.
        return getComponentCount() > 0 ? getLayout().preferredLayoutSize(this) : super.getPreferredSize();
      }
    };
    tip.setComponent(this);
    Point mouse = getMousePosition();
    Cell<T> cell = mouse == null ? null : cellAt(mouse);
    if (tooltipFactory != null && cell != null) {
      // A fresh CellInfo keeps tooltip building from disturbing the one prepareRenderer reuses for
      // painting.
      CellInfo<T> info = new CellInfo<>();
      info.value = cell.path.getValue();
      info.showPackageNames = true;
      tip.setLayout(new java.awt.BorderLayout());
      tip.add(tooltipFactory.createComponent(info));
    }
    return tip;
  }

  @Override
  public Dimension getPreferredSize() {
    // Inside a viewport the width is the parent's width times zoom; elsewhere it is 600.
    int width = javax.swing.SwingUtilities.getAncestorOfClass(javax.swing.JViewport.class, this) instanceof javax.swing.JViewport
                ? (int) (getParent().getWidth() * zoom) : 600;
    // Laying out for that width sets depth, which gives the height.
    getCells(width);
    return new Dimension(width, depth * getRowHeight());
  }

  @Override
  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  @Override
  public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
    // Vertical steps are one row; horizontal steps are a twentieth of the visible width, at least
    // 1.
    return orientation == SwingConstants.VERTICAL ? getRowHeight() : Math.max(1, visibleRect.width / 20);
  }

  @Override
  public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
    return orientation == SwingConstants.VERTICAL ? visibleRect.height : visibleRect.width;
  }

  @Override
  public boolean getScrollableTracksViewportWidth() {
    // At zoom 1 the view is stretched to the viewport width; zoomed in, the preferred width wins
    // and the view scrolls horizontally.
    return zoom == 1;
  }

  @Override
  public boolean getScrollableTracksViewportHeight() {
    // A graph shorter than the viewport is stretched to its height, with rows still starting at
    // the bottom edge.
    return getParent() != null && getPreferredSize().height < getParent().getHeight();
  }
}
