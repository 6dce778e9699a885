/*
 * Draws the header of a TreeTable: each column title is drawn with a sort-direction icon, and a
 * plain left click on a sortable column changes the table's sort. One HeaderRenderer is installed
 * on every column as it is added. Before each use, getTableCellRendererComponent loads it with one
 * column's state, which then drives its painting and sizing. Floating overlays are placed relative
 * to header cells. The search overlay, created in setTable, sits in one column's cell, pushes that
 * column's title to the right and raises its minimum width. Mouse presses record the pressed
 * column, releases compare against it, and drag distances gathered from motion events stop a drag
 * from counting as a click.
 */
package com.alvero.ak.table;

import com.alvero.ui.Anchor;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.Fill;
import com.alvero.ui.FallbackIcon;
import com.alvero.ui.GridConstraints;
import com.alvero.ui.Spacing;
import com.alvero.ui.TextBuilder;
import com.alvero.ui.TextStyles;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.ak.actions.PopupAction;
import com.alvero.ak.actions.ToolbarAction;
import com.alvero.ak.actions.ToolbarLayout;
import com.alvero.ak.context.DataContext;
import com.alvero.ui.laf.theme.Borders;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.layout.LayoutHost;
import com.alvero.tooltip.TooltipAnchor;
import com.alvero.tooltip.TooltipManager;
import com.alvero.util.Assertions;
import com.alvero.util.MathUtil;
import com.alvero.collections.primitive.IntKeyedMap;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SortableTableHeader<T> extends JTableHeader {
/**
 * Drawn in place of the sort arrow on unsorted columns, so every title still follows an icon slot.
 */
@NotNull
private static final FallbackIcon NO_SORT_ICON = new FallbackIcon(9);
/**
 * Space around the search panel inside its cell, used when placing it, when setting the column
 * minimum width and when sizing the renderer.
 */
@NotNull
private static final Insets CELL_PADDING = new Insets(1, 2, 1, 2);
/**
 * Space around the renderer's icon and title; the right side is one pixel wider than the left.
 */
@NotNull
private static final Insets HEADER_PADDING = new Insets(2, Spacing.GAP_BASE.size, 2, Spacing.GAP_BASE.size + 1);

@NotNull
private final TreeTable<T> table;
/**
 * Last sort order per model column; entries are only overwritten, so a column keeps its direction
 * after another column becomes sorted, and the click handler reads it to pick the first direction.
 */
@NotNull
final IntKeyedMap<SortOrder> sortOrders = new IntKeyedMap<SortOrder>();
/**
 * Model index of the sorted column, or -1 when nothing is sorted.
 */
int sortedColumn = -1;
/**
 * Set on left-button press and compared on release, so a sort needs press and release on the same
 * column.
 */
private int pressedModelColumn;
private int pressedViewColumn;
private boolean pressedPopupTrigger;

/**
 * Largest absolute drag distance since the last press; reset to -1 on press, and any positive
 * value means the gesture was a drag.
 */
private int maxDragDistance;

/**
 * Keyed by model column; putOverlay allows one overlay per column.
 */
@NotNull private final IntKeyedMap<HeaderOverlay<JComponent>> overlays = new IntKeyedMap<HeaderOverlay<JComponent>>();

/**
 * Null until setTable runs; each setTable call replaces it.
 */
@Nullable
private SearchOverlay searchOverlay;

/**
 * A single renderer instance shared by all columns, so its state is only valid right after
 * getTableCellRendererComponent.
 */
@NotNull private final HeaderRenderer headerRenderer;
/**
 * Paints the renderer's TextBuilder; it is added as a child so the painted builder has a parent.
 */
@NotNull private final CellRendererPane rendererPane = new CellRendererPane();

SortableTableHeader(@NotNull TreeTable<T> table) {
  super(table.getColumnModel());
  this.table = table;
  headerRenderer = new HeaderRenderer();

  // Enabling these events lets processMouseEvent and processMouseMotionEvent receive them even
  // when no listeners are registered.
  enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);

  add(rendererPane);
  TooltipManager.getInstance().installComponentTooltip(this);
}

@Override
public void setTable(JTable table) {
  super.setTable(table);

  searchOverlay = new SearchOverlay();
}

/**
 * Fails through Assertions when setTable has not yet been called.
 */
public boolean isSearchShowing() {
  if (searchOverlay == null) Assertions.fail();
  return searchOverlay.component.isShowing();
}

/**
 * Returns null when the panel is hidden; otherwise bounds relative to the panel's parent.
 */
@Nullable
final Rectangle getSearchBounds() {
  if (searchOverlay == null) Assertions.fail();
  JComponent component = searchOverlay.component;
  if (!component.isVisible()) return null;
  return component.getBounds();
}

/**
 * Runs the shared renderer for the column and returns its preferred width, which includes padding
 * and, for the search column, the search panel's width; this leaves the renderer loaded with that
 * column's state.
 */
final int getPreferredColumnWidth(int viewColumn) {
  int modelColumn = table.convertColumnIndexToModel(viewColumn);

  String myName =
    table.getTableModel().getColumn(modelColumn).myName;

  Component headerComponent =
    headerRenderer.getTableCellRendererComponent(table, myName, false, false, 0, viewColumn);
  return headerComponent.getPreferredSize().width;
}

/**
 * The column is a model index; adding a second overlay for the same column fails.
 */
public void putOverlay(@NotNull JComponent component, int column) {
  if (overlays.containsKey(column)) Assertions.fail();

  HeaderOverlay<JComponent> overlay = new HeaderOverlay<JComponent>(component, column);
  overlays.put(column, overlay);
}

private class HeaderOverlay<K extends JComponent> extends OverlayBase<K> {
  public HeaderOverlay(@NotNull K component, int column) {
    super(SortableTableHeader.this, component, column);
  }

  /**
   * False when the header is not showing, the table has no width, the column is -1 or hidden, or
   * its header rectangle is empty.
   */
  @Override
  protected final boolean isOverlayVisible() {
    if (!SortableTableHeader.this.isShowing()) return false;
    if (!(SortableTableHeader.this.table.getWidth() > 0
        && SortableTableHeader.this.table.getHeight() >= 0)) {
      return false;
    }

    int column = getColumn();
    if (column == -1) return false;
    if (!SortableTableHeader.this.table.isModelColumnVisible(column)) return false;

    Rectangle rect = SortableTableHeader.this.getHeaderBounds(column);
    return !(rect.width == 0 || rect.height == 0);
  }

  @Override
  @NotNull
  protected Rectangle computeBounds(@NotNull LayoutHost host) {
    Rectangle rect = getColumnBounds(host, getColumn());

    Dimension pref = component.getPreferredSize();

    // Centered above the column, kept inside the host
    int offsetMin = Spacing.scale(1.0);
    int offsetMax = Spacing.scale(0.5);
    // Example: a column at x 100 with width 80 and a 40-wide overlay gives x = 100 + 20 = 120,
    // then clamped between the left margin and the host width minus the overlay width and right
    // margin.
    int x = rect.x + (rect.width - pref.width) / 2;
    x = Math.max(x, offsetMin);
    x = Math.min(x, host.getWidth() - pref.width - offsetMax);

    // The overlay sits above the cell, with its bottom edge 8 pixels below the cell's top; a
    // 20-high overlay on a cell at y 0 lands at y -12.
    int y = rect.y - pref.height + 8;
    return new Rectangle(x, y, pref.width, pref.height);
  }

}

/**
 * Starts with column -1, then updateVisibility moves it to the first column in view order.
 */
private final class SearchOverlay extends HeaderOverlay<SearchPanel> {
  public SearchOverlay() {
    super(new SearchPanel(), -1);
    updateVisibility();
  }

  // Moves the overlay to the first visible column if its column is hidden
  public void updateVisibility() {
    int column = getColumn();
    if (!SortableTableHeader.this.table.isModelColumnVisible(column)) {
      SortableTableHeader header = SortableTableHeader.this;
      // View column 0 is converted to a model index; a table with no columns leaves -1, which
      // isOverlayVisible treats as hidden.
      setColumn(header.table.getColumnCount() > 0
          ? header.table.convertColumnIndexToModel(0) : -1);
    }
  }

  @Override
  @NotNull
  protected Rectangle computeBounds(@NotNull LayoutHost host) {
    Rectangle rect = getColumnBounds(host, getColumn());
    Insets insets = headerRenderer.getRendererInsets();
    // Height is reduced to the inset area so the panel is centered inside the border, not across
    // it.
    rect.height -= insets.top + insets.bottom;

    Dimension pref = component.getPreferredSize();

    Point point = host.convertPoint(SortableTableHeader.this, 0, 0);
    int x = rect.x + insets.left + CELL_PADDING.left;
    x = Math.max(x, point.x);
    // Clamped to the header's horizontal extent in host coordinates, so a column scrolled partly
    // out of view still shows the whole panel.
    x = Math.min(x, point.x + SortableTableHeader.this.getWidth() - pref.width - CELL_PADDING.right);

    // Example: cell y 0, height 24 with insets 1 and 1 gives height 22; a panel 18 high lands at y
    // = 1 + 2 = 3.
    int y = rect.y + insets.top + (int) ((rect.height - pref.height) / 2.0);

    return new Rectangle(x, y, pref.width, pref.height);
  }

  @Override
  public void updateBounds() {
    super.updateBounds();

    int modelColumn = getColumn();
    int column = SortableTableHeader.this.table.convertColumnIndexToView(modelColumn);
    // A hidden column has no view index, so there is no width to adjust.
    if (column == -1) return;

    // The column must stay wide enough to hold the search panel
    int minWidth = 36 + 1;
    if (component.isShowing()) {
      Rectangle rect = component.getBounds();

      Rectangle columnRect = getColumnBounds(LayoutHost.of(component), modelColumn);
      // Example: a panel at x 110, width 40, right padding 2, in a column starting at x 100 gives
      // a minimum width of 52; below 37 the floor of 37 applies.
      minWidth = rect.x + rect.width + CELL_PADDING.right - columnRect.x;
      minWidth = Math.max(minWidth, 36 + 1);
    }
    SortableTableHeader.this.table.getColumnModel()
      .getColumn(column)
      .setMinWidth(minWidth);
  }
}

@Override
public final void columnAdded(TableColumnModelEvent e) {
  super.columnAdded(e);
  // getToIndex is the added column's view index; installing the shared renderer here gives every
  // column the same header drawing.
  columnModel.getColumn(e.getToIndex()).setHeaderRenderer(headerRenderer);

  // A newly added column may be the first visible one, so the search overlay re-checks its column.
  if (searchOverlay != null) searchOverlay.updateVisibility();
}

@Override
public final void columnRemoved(TableColumnModelEvent e) {
  super.columnRemoved(e);

  // If the search column was removed, the overlay moves to the first remaining column.
  if (searchOverlay != null) searchOverlay.updateVisibility();
}

@Override
public String getToolTipText(MouseEvent event) {
  // Null outside any column; otherwise the tooltip comes from the column definition of the hovered
  // column.
  int column = columnAtPoint(event.getPoint());
  if (column == -1) return null;

  int modelColumn = table.convertColumnIndexToModel(column);
  return table.getTableModel().getColumn(modelColumn).tooltip;
}

private class HeaderRenderer extends JComponent implements TableCellRenderer {

  @NotNull private final TextBuilder builder = new TextBuilder(TextBuilder.LabelKind.RENDERER);

  private int viewColumn = -1;
  private int modelColumn = -1;

  public HeaderRenderer() {
    updateUI();
  }

  @Override
  public void updateUI() {
    builder.updateUI();

    // Keeps the previous border when the look and feel defines none.
    Border border = UIManager.getBorder("TableHeader.cellBorder");
    if (border != null) setBorder(border);
  }

  private void updateRendererState(int viewColumn) {
    if (viewColumn < 0) Assertions.fail();
    this.viewColumn = viewColumn;
    int modelColumn = table.convertColumnIndexToModel(this.viewColumn);
    this.modelColumn = modelColumn;

    builder.reset();

    Icon icon;

    // The ascending icon shows only when the stored order is ASC; any other stored value draws the
    // descending icon.
    if (modelColumn == sortedColumn) {
      icon = sortOrders.get(modelColumn) == SortOrder.ASC
          ? Theme.icons.sortAscending
          : Theme.icons.sortDescending;
    } else {
      icon = NO_SORT_ICON;
    }
    builder.appendIcon(icon);

    builder.appendGap(Spacing.GAP_SMALL);

    ColumnModel model = table.getTableModel();
    TextStyles style = TextStyles.of(SortableTableHeader.this.getForeground(), 0);
    builder.append(model.getColumn(modelColumn).myName, style);

    // The column being dragged is highlighted and keeps its right separator; other columns show
    // the separator unless they are last in view order.
    boolean dragged = SortableTableHeader.this.draggedColumn != null
        && SortableTableHeader.this.draggedColumn.getModelIndex() == this.modelColumn;
    Borders.dragHighlight.apply(this, dragged);

    boolean showSeparator = viewColumn != table.getColumnCount() - 1
           || dragged;
    Borders.rightSeparator.apply(this, showSeparator);
  }

  @Override
  protected void paintComponent(@NotNull Graphics g) {
    if (viewColumn < 0) Assertions.fail();
    if (modelColumn < 0) Assertions.fail();

    Dimension pref = builder.getPreferredSize();

    int componentWidth = getWidth();
    // Centers the content but keeps the right padding: in a 100-wide cell with 60-wide content, x
    // is the smaller of 20 and 40 minus the right padding; the left padding then wins when the
    // cell is too narrow.
    int x = Math.min(
        MathUtil.round((componentWidth - pref.width) / 2.0),
        componentWidth - pref.width - HEADER_PADDING.right
    );
    x = Math.max(HEADER_PADDING.left, x);

    // Keep the text to the right of the search panel
    if (searchOverlay != null
        && searchOverlay.getColumn() == modelColumn) {
      Rectangle rect = searchOverlay.component.getBounds();

      LayoutHost host = LayoutHost.of(this);
      Rectangle columnRect = searchOverlay.getColumnBounds(host, modelColumn);
      // Moves the title past the search panel's right edge plus padding, measured from the
      // column's left edge.
      x = Math.max(rect.x + rect.width - columnRect.x + CELL_PADDING.right, x);
    }

    Insets insets = getRendererInsets();
    int y = insets.top + MathUtil.round((getHeight() - pref.height - insets.top - insets.bottom) / 2.0);

    // Paints the builder onto the header at the computed spot through the renderer pane, which
    // avoids adding the builder to the component tree.
    rendererPane.paintComponent(g, builder, SortableTableHeader.this, x, y, pref.width, pref.height, true);
  }

  @Override
  public Dimension getPreferredSize() {
    if (viewColumn < 0) Assertions.fail();
    if (modelColumn < 0) Assertions.fail();

    Dimension size = builder.getPreferredSize();

    // Width is the padded content plus, for the search column, the padded panel width beside it.
    int width = HEADER_PADDING.left + size.width + HEADER_PADDING.right;
    int height = HEADER_PADDING.top + size.height + HEADER_PADDING.bottom;

    boolean hasOverlay = SortableTableHeader.this.searchOverlay != null
        && SortableTableHeader.this.searchOverlay.getColumn() == modelColumn;

    int overlayWidth = 0;
    int overlayHeight = 0;
    if (hasOverlay) {
      Dimension overlaySize = SortableTableHeader.this.searchOverlay.component.getPreferredSize();
      overlayWidth = CELL_PADDING.left + overlaySize.width + CELL_PADDING.right;
      overlayHeight = CELL_PADDING.top + overlaySize.height + CELL_PADDING.bottom;
    }

    // Same parity as the overlay height so it can be centered exactly
    int effectiveHeight = Math.max(height, overlayHeight);
    // Example: content height 24 and overlay height 21 differ in parity, so the height becomes 25,
    // which leaves an even amount of space to split above and below the overlay.
    if (hasOverlay && effectiveHeight % 2 != overlayHeight % 2) {
      effectiveHeight++;
    }

    Insets insets = getRendererInsets();
    return new Dimension(
      overlayWidth + width,
      insets.top + effectiveHeight + insets.bottom
    );
  }

  @Override
  public Component getTableCellRendererComponent(
      JTable table,
      Object value,
      boolean isSelected,
      boolean hasFocus,
      int row,
      int column) {

    // The value, row, selection and focus arguments are ignored; the title and state come from the
    // model through the view column.
    updateRendererState(column);
    return this;
  }

  public Insets getRendererInsets() {
    // Uses the header's insets, not this renderer's border, for both positioning and sizing.
    return SortableTableHeader.this.getInsets();
  }
}

@Override
protected void processMouseMotionEvent(@NotNull MouseEvent e) {
  // Records drag distance before default handling so a release can tell whether a column moved.
  if (e.getID() == MouseEvent.MOUSE_DRAGGED
      && draggedColumn != null) {
    updateMaxDragDistance();
  }
  super.processMouseMotionEvent(e);
}

@Override
protected void processMouseEvent(@NotNull MouseEvent e) {
  // The finally block passes every event to the default handling, including early returns and
  // non-left buttons, so resizing and reordering keep working.
  try {
    if (e.getButton() != MouseEvent.BUTTON1) return;

    if (e.getID() == MouseEvent.MOUSE_PRESSED) {
      // Popup triggers may arrive on press or release depending on platform, so both are checked.
      pressedPopupTrigger = e.isPopupTrigger();

      maxDragDistance = -1;
      pressedViewColumn = columnAtPoint(e.getPoint());
      // With no column under the press, the release later fails the view-column comparison.
      if (pressedViewColumn == -1) return;
      pressedModelColumn = table.convertColumnIndexToModel(pressedViewColumn);
      return;
    }

    if (MouseEvent.MOUSE_RELEASED != e.getID()) {
      MathUtil.noOp();
      return;
    }

    if (pressedPopupTrigger || e.isPopupTrigger()) return;

    // This code runs before the default release handling in the finally block, so a dragged column
    // recorded at press time is still set here; with none, no sort happens.
    if (getDraggedColumn() == null) return;

    // A column that was actually dragged is not a click
    updateMaxDragDistance();
    if (maxDragDistance > 0) {
      return;
    }

    int column = columnAtPoint(e.getPoint());
    if (column == -1) return;

    int modelColumn = table.convertColumnIndexToModel(column);
    // Model and view index must both match, so a reorder between press and release is not a click.
    if (pressedModelColumn != modelColumn) return;

    if (pressedViewColumn != column) return;

    ColumnModel model = table.getTableModel();
    // Columns without a comparator cannot be sorted.
    if (model.getColumn(pressedModelColumn).getComparator() == null) return;

    SortOrder sortOrder;
    // A newly clicked column sorts ascending if nothing is sorted, or its remembered or default
    // order is ASC; example: column 5 with remembered and default DESC while column 2 is sorted
    // gets DESC. Clicking the sorted column flips its order.
    if (sortedColumn != pressedModelColumn) {
      sortOrder = (sortedColumn == -1
          || sortOrders.get(pressedModelColumn) == SortOrder.ASC
          || model.getColumn(pressedModelColumn).getSortOrder() == SortOrder.ASC)
          ? SortOrder.ASC
          : SortOrder.DESC;
    } else {
      SortOrder sortedOrder = sortOrders.get(sortedColumn);
      sortOrder = sortedOrder == SortOrder.ASC ? SortOrder.DESC : SortOrder.ASC;
    }
    table.setColumnSort(pressedModelColumn, sortOrder);
  } finally {
    super.processMouseEvent(e);
  }
}

private void updateMaxDragDistance() {
  // Kept as a maximum, so a drag that returns to its start still counts as a drag.
  maxDragDistance = Math.max(maxDragDistance, Math.abs(getDraggedDistance()));
}

@NotNull
public final Rectangle getHeaderBounds(int modelColumn) {
  int viewColumn = table.convertColumnIndexToView(modelColumn);
  if (viewColumn == -1) return new Rectangle(0, 0, 0, 0);

  Rectangle rect = getHeaderRect(viewColumn);
  TableColumn draggedColumn = getDraggedColumn();
  if (draggedColumn != null
      && draggedColumn.getModelIndex() == modelColumn) {
    rect.x += getDraggedDistance();
  }
  return rect;
}

public final Rectangle getSortedColumnBounds() {
  return getHeaderBounds(sortedColumn);
}

/**
 * Records the new sorted column and its order, keeps other columns' remembered orders and repaints
 * the icons.
 */
final void setSortOrder(int modelColumn, @NotNull SortOrder sortOrder) {
  this.sortedColumn = modelColumn;
  sortOrders.put(this.sortedColumn, sortOrder);
  repaint();
}

@Override
public void setDraggedDistance(int i) {
  super.setDraggedDistance(i);

  TableColumn draggedColumn = getDraggedColumn();
  if (draggedColumn != null) {
    int modelColumn = draggedColumn.getModelIndex();
    HeaderOverlay<JComponent> overlay = overlays.get(modelColumn);
    if (overlay != null) {
      overlay.updateBounds();
    }

    if (searchOverlay != null) {
      searchOverlay.updateBounds();
    }
  }
}

public void setRowHeight(int rowHeight) {
  // Keeps the current preferred width and fixes the height to the row height.
  Dimension pref = getPreferredSize();
  setPreferredSize(new Dimension(pref.width, rowHeight));
}

/**
 * True when any model column other than the tree column has its definition's visible flag set.
 */
private boolean hasOptionalColumns() {
  ColumnModel model = table.getTableModel();
  int n = model.getColumnCount();
  int treeColumn = table.getTreeColumnIndex();

  boolean hasOptionalColumns = false;
  for (int i = 0; i < n; i++) {
    if (model.getColumn(i).visible && i != treeColumn) {
      hasOptionalColumns = true;
      break;
    }
  }

  return hasOptionalColumns;
}

/**
 * A toolbar button whose popup lists a checkbox per optional column; it is disabled when there are
 * none.
 */
private class ColumnsMenuButton extends ToolbarAction
    implements PopupAction {

  public ColumnsMenuButton() {
    setIcon(UIManager.getIcon("TreeTableHeader.configureIcon"));
    setText2("Configure columns");
    putValue("ykTooltipPosition", TooltipAnchor.TOP);
    putValue("ykDoNotCancelPopupOnClick", Boolean.TRUE);
    putValue(
        "toolbarButton.rolloverColor",
        Theme.palette.buttonRollover
    );

    putValue("toolbarButton.earlyUpdate", Boolean.TRUE);
  }

  @Override
  @NotNull
  public Alignment getAlignment() {
    return Alignment.LEFT;
  }

  @Override
  @Nullable
  public JComponent createPopupContent() {
    if (!hasOptionalColumns()) return null;

    JPanel panel = new JPanel(new GridBagLayout());
    panel.setBackground(UIManager.getColor("MenuItem.background"));

    ColumnModel model = table.getTableModel();

    int n = model.getColumnCount();
    int treeColumn = table.getTreeColumnIndex();
    Insets menuInsets = Theme.palette.itemInsets;
    int gridY = 0;
    for (int i = 0; i < n; i++) {
      int bottomInset = i == n - 1 ? 5 : 3;

      ColumnDefinition column = model.getColumn(i);
      if (column.visible && i != treeColumn) {
        JCheckBox checkBox = SwingUtils.createCheckBox(column.myName);
        // Each checkbox shows current visibility and toggles the column through setColumnVisible,
        // using the final copy of the loop index.
        checkBox.setSelected(table.isModelColumnVisible(i));

        final int modelIndex = i;
        checkBox.addActionListener(e -> table.setColumnVisible(modelIndex, checkBox.isSelected()));

        // The first row gets a top inset of 5 and later rows get 2.
        panel.add(checkBox, new GridConstraints(
              0, gridY, 1, 1, 0.0, 0.0, Anchor.WEST, Fill.NONE,
              new Insets(gridY == 0 ? 5 : 2, menuInsets.left, bottomInset, menuInsets.right)
            )
        );

        gridY++;
      }
    }
    // Reached only after hasOptionalColumns returned true, so at least one checkbox row exists.
    if (gridY <= 0) Assertions.fail();

    return panel;
  }

  @Override
  public void prepare(@NotNull DataContext context) {
    setEnabled(hasOptionalColumns());
  }

  @Override
  public void perform(@NotNull DataContext context) {}

}

/**
 * Holds the columns-configuration button and a search button that focuses the table and starts a
 * search with empty text, laid out by one toolbar filling the panel.
 */
private final class SearchPanel extends JComponent {
  @NotNull public final ToolbarLayout toolbarButton;

  public SearchPanel() {
    setLayout(new GridBagLayout());
    enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
    {
      ActionGroup actionGroup = new ActionGroup(new ColumnsMenuButton(), new ToolbarAction() {
        {
          setIcon(UIManager.getIcon("TreeTableHeader.magnifierIcon"));
          setText2("Type to search");
          putValue("ykTooltipPosition", TooltipAnchor.BOTTOM);

          putValue(
              "toolbarButton.rolloverColor",
              Theme.palette.buttonRollover
          );
        }

        @Override
        public void perform(@NotNull DataContext context) {
          SwingUtils.requestFocus(SortableTableHeader.this.table);
          SortableTableHeader.this.table.getEventRouter().startSearch("");
        }
      });
      SortableTableHeader.this.table.onUpdate(actionGroup);

      this.toolbarButton = new ToolbarLayout(actionGroup, 0);
      this.toolbarButton.setMargins(new Insets(2, 2, 2, 2));
    }
    add(this.toolbarButton, new GridConstraints(0, 0 , 1, 1, 1.0, 1.0, Anchor.CENTER, Fill.BOTH));
  }

}

}
