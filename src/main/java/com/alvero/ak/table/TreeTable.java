/*
 * Shows a tree of elements as rows of a Swing table, with a hidden JTree (RowTree) holding
 * expansion state, selection paths and row layout. Table row indices and tree row indices are the
 * same, so row lookups, hit tests and expand-control checks go to the tree with the table's row
 * number. Column widths are worked out in doLayout from the header and from content widths that
 * the renderers grow while cells are prepared. Mouse input goes through a hover hit test, then
 * expand controls, clicks and editors; key input goes to the event router and then to the table's
 * or the tree's input map. Sorting, model swaps and bulk updates capture expanded paths and
 * selection first and restore them afterwards, and nested batch counters merge tree-expansion
 * events into one.
 */
package com.alvero.ak.table;

import com.alvero.actions.CopyTextAction;
import com.alvero.ak.actions.ActionGroup;
import com.alvero.export.ExportFormat;
import com.alvero.export.ExportUtils;
import com.alvero.export.ReportName;
import com.alvero.settings.SettingsRegistry;
import com.alvero.settings.StringArraySetting;
import com.alvero.tooltip.TooltipAnchor;
import com.alvero.tooltip.TooltipLocationProvider;
import com.alvero.tooltip.TooltipManager;
import com.alvero.tooltip.TooltipObjectProvider;
import com.alvero.ui.ClickableRenderer;
import com.alvero.ui.SwingUtils;
import com.alvero.ui.ComponentMap;
import com.alvero.ui.laf.styles.TreeStyles;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ThreadLocalBuffers;
import com.alvero.util.ArrayUtils;
import com.alvero.util.Assertions;
import com.alvero.util.EventThreadGuard;
import com.alvero.util.Logger2.Diagnostics;
import com.alvero.util.MathUtil;
import com.alvero.util.MethodInvoker;
import com.alvero.util.Pair;
import com.alvero.util.Settings;
import com.alvero.util.StringUtils;
import com.alvero.util.UnexpectedTypeException;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.text.Position;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * T is the element type held by the tree model. Every row maps to one T through getRowObject.
 */
@SuppressWarnings("SameParameterValue")
public class TreeTable<T> extends JTable {
  public static final String EMPTY_TEXT = "";
  /**
   * Lower bound that clampColumnWidth applies and that setModels sets as each column's minimum.
   * setColumnWidth asserts that no width below it ever reaches a column.
   */
  static final int MIN_COLUMN_WIDTH = 37;
  /**
   * Shared across all tables. getColumnSettings reads these names from the table's ancestors to
   * build its settings key.
   */
  private static final @NotNull ComponentMap<String> clientProperties = new ComponentMap<String>();
  private @Nullable String emptyText;
  private ReportName menuProvider;
  /**
   * One renderer per model column, indexed by model index. setModels fills it with nulls and then
   * configureColumn sets each slot, so no entry stays null once setModels returns.
   */
  final @NotNull ArrayList<BaseCellRenderer<T>> renderers = new ArrayList<BaseCellRenderer<T>>();
  /**
   * Never shown as a child. It supplies row bounds, expand controls and expansion state for the
   * table rows that share its row indices.
   */
  final @NotNull RowTree tree;
  /**
   * Model index of the column drawn by TreeColumnRenderer. As an int field it starts at 0.
   */
  private int treeColumnIndex;
  private TreeModel2<T> treeModel;
  private ColumnModel<T> tableModel;
  /**
   * Editor that received a forwarded mouse press. processMouseMotionEvent cancels it when a drag
   * moves the selected row, and both editingStopped and editingCanceled clear it.
   */
  private @Nullable TableCellEditor activeEditor;
  /**
   * Clickable item currently under the mouse, or null. It is replaced on every hover update.
   */
  private @Nullable HoverCell hoverState;
  /**
   * Nesting depth of paint and paintComponent. While it is above zero, isEditing reports false.
   */
  private int paintDepth;
  /**
   * Incremented by blockUpdates and decremented by unblockUpdates. canUpdate is false while it is
   * above zero.
   */
  private int blockDepth;
  /**
   * Nesting depth of beginBatch/endBatch pairs. RowTree changes how it reports expansion while
   * this is above zero.
   */
  private int batchDepth;
  /**
   * Number of expandPath calls made during the current batch. The outermost endBatch turns it into
   * one tree-expanded event on the root path.
   */
  private int pendingRefresh;
  private boolean zebraEnabled = true;
  /**
   * Row index under the mouse for row highlighting. -1 means no row.
   */
  private int hoverRow = -1;
  private @Nullable Pair<SettingsRegistry, String> columnSettingsKey;
  /**
   * When set and it returns true, a left double-click press is consumed before selection,
   * expansion or editing sees it.
   */
  private @Nullable Function<TreeTable<T>, Boolean> doubleClickFilter;
  /**
   * When set and it returns true, the tree's Enter action does nothing.
   */
  private @Nullable Function<TreeTable<T>, Boolean> actionFilter;
  private final @NotNull EventRouter<T> eventRouter;
  /**
   * Boxed so that it is null before the first setMultiSelection. The constructor's
   * setMultiSelection(false) then differs from the stored value and installs a selection model
   * instead of returning early.
   */
  private @Nullable Boolean multiSelection;
  public TreeTable(final @NotNull TreeModel2<T> treeModel, final @NotNull ColumnModel<T> tableModel, final @Nullable String emptyText,
      final @NotNull ReportName menuProvider) {
    {
      // With the debug setting on, the creation stack is stored here. addNotify removes the entry
      // and prints it as a warning when the table is first shown.
      if (Settings.getBoolean("debug.absent.menu", false)) {
        creationTraces.put(this, captureCreationStack());
      }

      setEmptyText(emptyText);
      setMenuProvider(menuProvider);

      // The superclass constructor has already run updateUI and setRowHeight, both of which
      // null-check tree. From here on, tree must exist before setModels, because setModels
      // installs the tree's model.
      tree = new RowTree();
      eventRouter = new EventRouter(this);
      // treeModel is still null here, so setModels builds no UpdateBatch and restores no previous
      // state.
      setModels(treeModel, tableModel);
      setShowGrid(false);
      setIntercellSpacing(new Dimension(0, 0));
      updateRowHeight();
      // Must follow setModels. It reads the tree's current selection paths and installs one
      // TreeSelection as the selection model of both the tree and the table.
      setMultiSelection(false);
      applyInitialSort();
      // Selects the first row when the tree has one. With no rows, selectRow finds no path and
      // leaves the selection empty.
      selectRow(0);
      setAutoscrolls(false);
      setTransferHandler(new CopyHandler());
      // Named table actions are handed to ActionBinder. The select group and the two scroll
      // actions below use separate binders.
      ActionBinder.bindSelect(this, "selectNext");
      ActionBinder.bindSelect(this, "selectNextExtendSelection");
      ActionBinder.bindSelect(this, "selectPreviousExtendSelection");
      ActionBinder.bindSelect(this, "selectPrevious");
      ActionBinder.bindSelect(this, "selectFirst");
      ActionBinder.bindSelect(this, "selectFirstChangeLead");
      ActionBinder.bindSelect(this, "selectLast");
      ActionBinder.bindSelect(this, "selectLastChangeLead");
      ActionBinder.bindSelect(this, "selectChild");
      ActionBinder.bindSelect(this, "selectParent");
      ActionBinder.bindScroll(this, "scrollDownChangeSelection");
      ActionBinder.bindScroll(this, "scrollUpChangeSelection");
      // F8 is removed from all three input-map kinds and from every parent map in each chain, so
      // none of these maps resolves F8 for this table.
      final KeyStroke f8 = KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0);
      for (final int mapKind : List.of(WHEN_FOCUSED, WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, WHEN_IN_FOCUSED_WINDOW)) {
        for (InputMap inputMap = getInputMap(mapKind); inputMap != null; inputMap = inputMap.getParent()) {
          inputMap.remove(f8);
        }
      }
      // Without these masks the processKeyEvent, processMouseEvent and processMouseMotionEvent
      // overrides would get events only once a listener of that kind was registered.
      enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
      getColumnModel().addColumnModelListener(new ColumnListener());
      // Must follow tree creation, because the Enter binding is added to the tree's input and
      // action maps.
      bindEnterKey();

      final TooltipManager tooltipManager = TooltipManager.getInstance();
      tooltipManager.resetTooltipListeners(this);
      // Tooltip content comes from the clickable item under the pointer, or else from the cell's
      // tooltip text (see getTooltipObject). Its position comes from getToolTipLocation, just
      // below the hovered cell.
      tooltipManager.setContentProvider(this, (TooltipObjectProvider) this::getTooltipObject);
      tooltipManager.setAnchor(this, TooltipAnchor.CUSTOM);
      tooltipManager.setLocationProvider(this, (TooltipLocationProvider) this::getToolTipLocation);
    }
  }

  public final @NotNull TreeModel2<T> getTreeModel() {
    final TreeModel2<T> treeModel = this.treeModel;
    if (treeModel == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return treeModel;
  }

  /**
   * If the tree's input map already binds Enter, that action key is reused so the existing binding
   * points at the new action. Otherwise a fresh Object key is created and bound. The action runs
   * when processKeyEvent forwards an Enter stroke to the tree.
   */
  private void bindEnterKey() {
    final InputMap inputMap = tree.getInputMap();
    if (inputMap == null) {
      Assertions.fail();
    }
    final KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
    final Object existingActionId = inputMap.get(enter);
    final Object enterActionId;
    if (existingActionId != null) {
      enterActionId = existingActionId;
    } else {
      final Object actionId = new Object();
      enterActionId = actionId;
      inputMap.put(enter, actionId);
    }
    final ActionMap actionMap = tree.getActionMap();
    if (actionMap == null) {
      Assertions.fail();
    }
    actionMap.put(enterActionId, new AbstractAction() {
      @Override
      public void actionPerformed(final @NotNull ActionEvent e) {
        if (e == null) {
          throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
        }
        if (isActionFiltered()) return;
        // getSelectedObject returns null unless exactly one row is selected, so Enter toggles
        // expansion only for a single selection.
        final T object = getSelectedObject();
        if (object == null) {
          return;
        }
        if (isObjectExpanded(object)) {
          collapseObject(object);
        } else {
          expandObject(object);
        }
      }
    });
  }

  public void addEventListener(final @NotNull FilterOptions listener) {
    if (listener == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    eventRouter.addEventListener(listener);
  }

  public final @Nullable Function<TreeTable<T>, Boolean> getDoubleClickFilter() {
    return doubleClickFilter;
  }

  public final void setDoubleClickFilter(final @Nullable Function<TreeTable<T>, Boolean> filter) {
    doubleClickFilter = filter;
  }

  private boolean isDoubleClickFiltered() {
    final Function<TreeTable<T>, Boolean> filter = getDoubleClickFilter();
    return filter != null && filter.apply(this);
  }

  public final @Nullable Function<TreeTable<T>, Boolean> getActionFilter() {
    return actionFilter;
  }

  public final void setActionFilter(final @Nullable Function<TreeTable<T>, Boolean> filter) {
    actionFilter = filter;
  }

  private boolean isActionFiltered() {
    final Function<TreeTable<T>, Boolean> filter = getActionFilter();
    return filter != null && filter.apply(this);
  }

  /**
   * Returns the clickable-item index only for the exact hovered cell. Example: hover at row 3,
   * column 1, index 2 gives getHoverIndex(3, 1) = 2, while getHoverIndex(3, 0) and any call with
   * no hover give -1.
   */
  public final int getHoverIndex(final int row, final int modelColumn) {
    final HoverCell hoverState = this.hoverState;
    return hoverState != null ? hoverState.row == row && hoverState.modelColumn == modelColumn ? hoverState.index : -1 : -1;
  }

  /**
   * The hit test rebuilds the cell's component with forTooltip set. Points outside the component's
   * laid-out size give no tooltip. A tooltip from the clickable renderer wins, and otherwise the
   * text is whatever the component build left in the context, which may be null.
   */
  private @Nullable Object getTooltipObject(final @NotNull MouseEvent event) {
    if (event == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    final CellContext<T> context = new CellContext<T>();
    context.forTooltip = true;
    final HitResult<T> hitResult = hitTest(event.getPoint(), context);
    if (hitResult == null) {
      return null;
    }
    final int x = hitResult.pointX;
    final int y = hitResult.pointY;
    // x and y are relative to the renderer's content area, so points in its left or top inset come
    // out negative and are rejected here.
    if (x < 0 || x >= hitResult.width || y < 0 || y >= hitResult.height) {
      return null;
    }
    //noinspection TypeMayBeWeakened
    final ClickableRenderer<?, ?> cellRenderer = hitResult.cellRenderer.getRenderer();
    if (cellRenderer != null) {
      final Object tooltip = cellRenderer.tooltipAt(x, y);
      if (tooltip != null) {
        return tooltip;
      }
    }
    return context.tooltipText;
  }

  /**
   * Keeps the mouse's x and moves y to the bottom edge of the cell under the pointer, so the
   * tooltip opens just below that row. Outside any row or column it returns null.
   */
  @Override
  public final Point getToolTipLocation(final @NotNull MouseEvent event) {
    if (event == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    final Point p = event.getPoint();
    final int row = rowAtPoint(p);
    if (row == -1) {
      return null;
    }
    final int column = columnAtPoint(p);
    if (column == -1) {
      return null;
    }
    final Rectangle rect = getCellRect(row, column, true);
    return new Point(event.getX(), rect.y + rect.height);
  }

  /**
   * Does nothing when the flag already matches. Otherwise it fires a full data change so every row
   * is rebuilt with or without root handles.
   */
  public final void setRootHandlesVisible(final boolean visible) {
    if (tree.getShowsRootHandles() == visible) {
      return;
    }
    tree.setShowsRootHandles(visible);
    ((ElementTableModel<T>) getModel()).fireTableDataChanged();
  }

  /**
   * Names are kept in the static ComponentMap rather than on the component. getColumnSettings
   * reads them to build per-location setting keys.
   */
  public static @Nullable String getComponentName(final @NotNull JComponent component) {
    if (component == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    return clientProperties.get(component);
  }

  public static void setComponentName(final @NotNull JComponent component, final @Nullable String name) {
    if (component == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    clientProperties.put(component, name);
  }

  /**
   * Asserts that setMultiSelection has run, which the constructor guarantees.
   */
  public final boolean isMultiSelection() {
    final Boolean sel = multiSelection;
    if (sel == null) {
      Assertions.fail();
    }
    return sel;
  }

  /**
   * The current paths are read before the old model is replaced, and are set again on the new
   * model at the end, so switching modes keeps the selection. The same TreeSelection instance
   * serves both tree and table, which keeps their selections identical.
   */
  public final void setMultiSelection(final boolean multiSelection) {
    if (Objects.equals(multiSelection, this.multiSelection)) {
      return;
    }
    this.multiSelection = multiSelection;
    final TreePath[] paths = tree.getSelectionPaths();
    final TreeSelection treeSelection = multiSelection ? new MultiSelection(tree) : new SingleSelection(tree);
    tree.setSelectionModel(treeSelection);
    setSelectionModel(treeSelection);
    treeSelection.addListSelectionListener(new ListSelectionListener() {
      @Override
      public void valueChanged(final ListSelectionEvent e) {
        if (!e.getValueIsAdjusting()) {
          // Commits or removes any open editor once each selection change has settled. Adjusting
          // events during a drag are skipped.
          editingStopped(null);
        }
      }
    });
    treeSelection.setSelectionPaths(paths);
  }

  /**
   * Replaces both models and rebuilds all columns, renderers and editors. The listener on the
   * outgoing ElementTableModel is detached first.
   */
  public final void setModels(final @NotNull TreeModel2<T> treeModel, final @NotNull ColumnModel<T> tableModel) {
    if (treeModel == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    if (tableModel == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 2));
    }
    final TableModel prevModel = getModel();
    if (prevModel instanceof ElementTableModel) {
      ((ElementTableModel<T>) prevModel).detachExpansionListener();
    }


    // Built only when a model is being replaced, and before the fields change, so it is created
    // against the outgoing state. It is applied after the columns are rebuilt.
    final UpdateBatch<T> update = this.treeModel != null ? new UpdateBatch<T>(this, true) : null;
    this.treeModel = treeModel;
    this.tableModel = tableModel;
    final ColumnDefinition<T> sortColumn = tableModel.getSortColumn();
    // With no sort column on the new column model, the tree model gets a null comparator.
    treeModel.setComparator(sortColumn != null ? createComparator(sortColumn, sortColumn.getSortOrder()) : null);
    this.tree.setModel(new TreeModelAdapter<T>(treeModel));
    {
      // The new ElementTableModel makes JTable rebuild its TableColumns, so every column below is
      // fresh. Their view order therefore matches model order at this point.
      super.setModel(new ElementTableModel<T>(this));
      final int columnCount = tableModel.getColumnCount();
      // Filled with nulls so configureColumn can set each slot by model index in the reverse loop
      // below.
      renderers.clear();
      for (int i = 0; i < columnCount; i++) {
        renderers.add(null);
      }
      for (int i = columnCount - 1; i >= 0; i--) {
        final ColumnDefinition<T> info = tableModel.getColumn(i);
        final TableColumn tableColumn = columnModel.getColumn(convertColumnIndexToView(i));
        tableColumn.setMinWidth(MIN_COLUMN_WIDTH);
        // Links the definition to its TableColumn. The stretch pass in autoResizeColumns and
        // setColumnVisible both reach the column through this link.
        info.tableColumn = tableColumn;
        configureColumn(i);
      }
      updateColumnResizable();
      if (update != null) {
        update.apply();
      }
    }
  }

  /**
   * The renderer's recorded content width. It only grows during prepareRendererComponent until
   * refreshRenderers resets it.
   */
  int getColumnContentWidth(final int index) {
    return renderers.get(index).getContentWidth();
  }

  private static final int MAX_COLUMN_WIDTH = 200;

  /**
   * Takes the largest of the header's preferred width, the content width and 37, never goes below
   * the current width for a non-resizable column, then caps at 200. Example: header 60 and content
   * 250 give 250, capped to 200. Header 20 and content 10 give 37.
   */
  private int measureColumnWidth(final TableColumn column) {
    final int modelIndex = column.getModelIndex();
    final ColumnDefinition<T> info = tableModel.getColumn(modelIndex);
    final int viewIndex = convertColumnIndexToView(modelIndex);
    int width = Math.max(Math.max(getTreeTableHeader().getPreferredColumnWidth(viewIndex), renderers.get(modelIndex).getContentWidth()), MIN_COLUMN_WIDTH);
    if (!info.resizable) {
      width = Math.max(width, column.getWidth());
    }
    return Math.min(width, MAX_COLUMN_WIDTH);
  }
  /**
   * Sets both width and preferred width, so later layout passes and syncPreferredWidths start from
   * the same value.
   */
  private static void setColumnWidth(final @NotNull TableColumn column, final int width) {
    if (column == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    if (width < MIN_COLUMN_WIDTH) {
      Assertions.fail();
    }
    column.setWidth(width);
    column.setPreferredWidth(width);
  }
  /**
   * Sums the widths of view columns from start inclusive to end exclusive. Equal indices give 0.
   */
  private int sumColumnWidths(final int start, final int end) {
    int width = 0;
    for (int i = start; i < end; i++) {
      width += columnModel.getColumn(i).getWidth();
    }
    return width;
  }
  private static int clampColumnWidth(final int width) {
    return Math.max(width, MIN_COLUMN_WIDTH);
  }
  /**
   * After each layout, every column's preferred width is set to its actual width, so JTable's own
   * sizing sees the widths computed here.
   */
  private void syncPreferredWidths() {
    for (int i = columnModel.getColumnCount() - 1; i >= 0; i--) {
      final TableColumn column = columnModel.getColumn(i);
      column.setPreferredWidth(column.getWidth());
    }
  }
  /**
   * Only two resize modes are supported. With resizing off, every column gets its stored preferred
   * width or its measured width, whatever the start index. In subsequent-columns mode, only
   * columns from startViewIndex on are set, and the stretchable ones then absorb the gap up to the
   * table width.
   */
  private void autoResizeColumns(final int startViewIndex) {
    final int resizeMode = getAutoResizeMode();
    final int columnCount = columnModel.getColumnCount();
    if (resizeMode == AUTO_RESIZE_OFF) {
      for (int i = 0; i < columnCount; i++) {
        final TableColumn column = columnModel.getColumn(i);
        final ColumnDefinition<T> info = tableModel.getColumn(column.getModelIndex());
        final int pw = info.preferredWidth;
        if (pw != -1) {
          setColumnWidth(column, clampColumnWidth(pw));
        } else {
          setColumnWidth(column, clampColumnWidth(measureColumnWidth(column)));
        }
      }
    } else if (resizeMode == AUTO_RESIZE_SUBSEQUENT_COLUMNS) {
      // Definitions that will share the leftover width. The name is spelled as it stands.
      final ArrayList<ColumnDefinition<T>> resizingColums = new ArrayList<ColumnDefinition<T>>();
      for (int i = startViewIndex; i < columnCount; i++) {
        final TableColumn column = columnModel.getColumn(i);
        final ColumnDefinition<T> info = tableModel.getColumn(column.getModelIndex());
        // Only flagged columns stretch; the others keep their measured width below.
        if (info.stretchFlag != 0) {
          resizingColums.add(info);
        }
      }
      // When no column from startViewIndex on has a stretch flag, all of them stretch.
      if (resizingColums.isEmpty()) {
        for (int i = startViewIndex; i < columnCount; i++) {
          final TableColumn tableColumn = columnModel.getColumn(i);
          final ColumnDefinition<T> column = tableModel.getColumn(tableColumn.getModelIndex());
          resizingColums.add(column);
        }
      }
      // Still empty only when startViewIndex is at or past the column count, which includes a
      // table with no columns. Callers in this mode must pass a start index inside the columns.
      if (resizingColums.isEmpty()) {
        Assertions.fail();
      }
      // Columns with a stored preferred width get it, clamped. Unflagged columns without one are
      // measured. Flagged columns without one keep their current width as the starting point for
      // stretching.
      for (int i = startViewIndex; i < columnCount; i++) {
        final TableColumn column = columnModel.getColumn(i);
        final ColumnDefinition<T> info = tableModel.getColumn(column.getModelIndex());
        final int pw = info.preferredWidth;
        if (pw != -1) {
          setColumnWidth(column, clampColumnWidth(pw));
        } else {
          if (info.stretchFlag == 0) {
            setColumnWidth(column, measureColumnWidth(column));
          }
        }
      }
      // rem is recomputed after each pass. Each pass splits it evenly over the remaining
      // stretch columns, starting from the rightmost, and removes each column once it has been
      // adjusted. Example: table 500 wide, columns summing to 440, three stretch columns: delta is
      // 20 and each grows by 20. A column whose width does not change, because it sits at the 37
      // minimum or delta rounds to 0, ends the pass early; the next pass spreads rem over fewer
      // columns.
      int rem = getWidth() - sumColumnWidths(0, columnCount);
      while (!resizingColums.isEmpty() && rem != 0) {
        final int delta = MathUtil.roundToInt(rem / (double) resizingColums.size());
        for (int i = resizingColums.size() - 1; i >= 0; i--) {
          final ColumnDefinition<T> info = resizingColums.get(i);
          final TableColumn column = info.tableColumn;
          if (column == null) {
            Assertions.fail();
          }
          final int width = column.getWidth();
          final int newWidth = clampColumnWidth(width + delta);
          column.setWidth(newWidth);
          resizingColums.remove(i);
          if (width == newWidth) {
            break;
          }
        }
        // The remainder is measured over all columns, including the fixed ones before
        // startViewIndex, so only the columns from startViewIndex on absorb the difference.
        rem = getWidth() - sumColumnWidths(0, columnCount);
      }
    } else {
      throw new IllegalArgumentException("Unknown autoResizeMode: " + resizeMode);
    }
  }

  /**
   * Runs from doLayout while the header reports a column being dragged. The dragged column's new
   * width is stored in its preferredWidth so later layout passes keep it.
   */
  private void onColumnResized(final @NotNull TableColumn resizingColumn) {
    if (resizingColumn == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    final int resizeMode = getAutoResizeMode();
    final int modelIndex = resizingColumn.getModelIndex();
    final int viewIndex = convertColumnIndexToView(modelIndex);
    // In this mode the autoResizeColumns pass resets every column, the dragged one included, from
    // preferredWidth, which is why the dragged width is stored first.
    if (resizeMode == AUTO_RESIZE_OFF) {
      final ColumnDefinition<T> info = tableModel.getColumn(modelIndex);
      final int width = clampColumnWidth(resizingColumn.getWidth());
      info.preferredWidth = width;
      setColumnWidth(resizingColumn, width);
      autoResizeColumns(viewIndex + 1);
    } else if (resizeMode == AUTO_RESIZE_SUBSEQUENT_COLUMNS) {
      final int columnCount = columnModel.getColumnCount();
      // The last column cannot be dragged in this mode; updateColumnResizable marks it
      // non-resizable. It simply fills what the earlier columns leave. Example: table 500 wide,
      // earlier columns summing to 420, so the last column becomes 80.
      if (viewIndex == columnCount - 1) {
        resizingColumn.setWidth(getWidth() - sumColumnWidths(0, viewIndex));
        return;
      }
      {
        final int width = clampColumnWidth(resizingColumn.getWidth());
        final ColumnDefinition<T> info = tableModel.getColumn(modelIndex);
        info.preferredWidth = width;
        setColumnWidth(resizingColumn, width);
      }
      // Lays out only the columns to the right of the dragged one.
      autoResizeColumns(viewIndex + 1);
      // Positive when the right-hand columns could not shrink enough to fit. Example: table 600,
      // columns summing to 640, delta 40, so the dragged column drops by 40, though never below
      // 37.
      final int delta = sumColumnWidths(0, columnCount) - getWidth();
      if (delta != 0) {
        final int width = clampColumnWidth(resizingColumn.getWidth() - delta);
        final ColumnDefinition<T> info = tableModel.getColumn(modelIndex);
        info.preferredWidth = width;
        setColumnWidth(resizingColumn, width);
      }
      // Records the widths now in place for the dragged column and everything right of it, so the
      // next doLayout reproduces this arrangement instead of re-measuring.
      for (int i = viewIndex; i < columnCount; i++) {
        final TableColumn column = columnModel.getColumn(i);
        final ColumnDefinition<T> info = tableModel.getColumn(column.getModelIndex());
        info.preferredWidth = column.getWidth();
      }
      // Only when the dragged column had to be corrected does the enclosing scroll pane get an
      // explicit layout pass. addNotify ensures that such a scroll pane exists once the table is
      // shown.
      if (delta != 0) {
        final TreeScrollPane scrollPane = getTreeScrollPane();
        if (scrollPane == null) {
          Assertions.fail();
        }
        scrollPane.doLayout();
      }
    } else throw new UnexpectedTypeException(resizeMode);
  }

  /**
   * A header drag in progress leads to the dragged-column rules, and otherwise all columns are
   * laid out from the first. Both paths end by copying widths into preferred widths.
   */
  @Override
  public final void doLayout() {
    final SortableTableHeader header = getTreeTableHeader();
    final TableColumn resizingColumn = header.getResizingColumn();
    if (resizingColumn != null) {
      onColumnResized(resizingColumn);
    } else {
      autoResizeColumns(0);
    }
    syncPreferredWidths();
  }
  /**
   * Resets every renderer's content width, then prepares every cell without the layout flag, so
   * widths are measured again over all rows. The cost is rows times columns. The renderer for each
   * column is taken from row 0, and with no rows the inner loop is skipped.
   */
  final void refreshRenderers() {
    for (int i = renderers.size() - 1; i >= 0; i--) {
      final BaseCellRenderer<T> renderer = renderers.get(i);
      renderer.resetContentWidth();
    }
    final TableModel model = getModel();
    for (int viewIndex = getColumnModel().getColumnCount() - 1; viewIndex >= 0; viewIndex--) {
      final TableCellRenderer tableCellRenderer = getCellRenderer(0, viewIndex);
      for (int rowIndex = model.getRowCount() - 1; rowIndex >= 0; rowIndex--) {
        prepareRendererComponent(tableCellRenderer, rowIndex, viewIndex, false);
      }
    }
  }
  @Override
  public Component prepareRenderer(final TableCellRenderer renderer, final int row, final int column) {
    return prepareRendererComponent(renderer, row, column, true);
  }
  /**
   * With prepareLayout set, a cell wider than any seen before in its column re-measures all cells
   * and lays the columns out again, so the column can widen to fit. refreshRenderers calls back
   * with the flag cleared, so this never recurses.
   */
  private @NotNull Component prepareRendererComponent(final @NotNull TableCellRenderer renderer, final int row, final int column,
      final boolean prepareLayout) {
    if (renderer == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    if (prepareLayout) {
      final int modelColumn = convertColumnIndexToModel(column);
      final int oldWidth = getColumnContentWidth(modelColumn);

      final Component component = super.prepareRenderer(renderer, row, column);
      if (oldWidth < getColumnContentWidth(modelColumn)) {
        refreshRenderers();
        doLayout();
        // The refresh left the renderer prepared for row 0: prepare it for this cell again.
        super.prepareRenderer(renderer, row, column);
      }

      //noinspection ConstantConditions
      if (component != null) return component;
    } else {
      final Component component = super.prepareRenderer(renderer, row, column);
      //noinspection ConstantConditions
      if (component != null) return component;
    }
    // Reached only when the superclass returned null for the component.
    throw new IllegalStateException(String.format("Method must not return null"));
  }

  /**
   * Rebuilds the hit cell's component off-screen to find what lies under a point. The renderer is
   * first set up for the row, then its layout factory creates a component from the filled context.
   * The component is sized to its preferred width and the cell's height, and the point is turned
   * into coordinates inside the renderer's content area. Outside any row or column it returns
   * null.
   */
  private @Nullable HitResult<T> hitTest(final @NotNull Point point, final @NotNull CellContext<T> context) {
    if (point == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    if (context == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 2));
    }
    final int rowIndex = rowAtPoint(point);
    if (rowIndex == -1) {
      return null;
    }
    final int viewColumn = columnAtPoint(point);
    if (viewColumn == -1) {
      return null;
    }
    if (rowIndex < 0) {
      Assertions.fail();
    }
    if (viewColumn < 0) {
      Assertions.fail();
    }
    final int modelColumn = convertColumnIndexToModel(viewColumn);
    if (modelColumn < 0) {
      Assertions.fail();
    }
    {
      // The context carries the current hover index for this cell, or -1 when this cell is not
      // hovered.
      context.index = getHoverIndex(rowIndex, viewColumn);
      final BaseCellRenderer<T> cellRenderer = renderers.get(modelColumn);
      final CellEditorFactory<T> c = cellRenderer.layout;
      final T object = getRowObject(rowIndex);
      if (object == null) {
        Assertions.fail();
      }
      cellRenderer.getTableCellRendererComponent(this, object, false, false, rowIndex, viewColumn);
      context.set(object, false, rowIndex, eventRouter.dispatcher);
      // Building the component may fill the context, for example its tooltip text or click task,
      // which getTooltipObject and updateHover read afterwards.
      final JComponent panel = c.createComponent(context);
      final Rectangle cellRect = getCellRect(rowIndex, viewColumn, false);
      panel.setBounds(0, 0, panel.getPreferredSize().width, cellRect.height);
      panel.validate();
      // Example: a point at x 130 in a cell starting at x 100, with a renderer left inset of 4,
      // gives x 26.
      final int x = point.x - cellRect.x - cellRenderer.computeLeft();
      final int y = point.y - cellRect.y - cellRenderer.computeTop();
      return new HitResult<T>(c, rowIndex, viewColumn, x, y, panel.getWidth(), panel.getHeight());
    }
  }

  /**
   * An editor rectangle plus how many pixels of the tree node were cut off on the left. That
   * amount is non-zero only for a tree-column node that starts left of its cell.
   */
  private static final class CellBounds {
    public final Rectangle bounds;
    @SuppressWarnings("WeakerAccess")
    public final int indent;
    @SuppressWarnings("SameParameterValue")
    public CellBounds(final @NotNull Rectangle bounds, final int indent) {
      if (bounds == null) {
        throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
      }
      this.bounds = bounds;
      this.indent = indent;
    }
  }

  /**
   * For the tree column the editor covers only the node's own area, and only when a mouse event
   * hit it. Other columns use the full cell. The result is then trimmed by one pixel at top and
   * bottom. Example: y 40 and height 20 become y 41 and height 18. A null result means no editor
   * opens.
   */
  private CellBounds computeEditorBounds(final int rowIndex, final int viewColumn, final EventObject e) {
    final CellBounds bounds;
    final int modelColumn = convertColumnIndexToModel(viewColumn);
    if (modelColumn == getTreeColumnIndex()) {
      bounds = computeTreeCellBounds(rowIndex, e);
      if (bounds == null) {
        return null;
      }
      // Moves the editor past the renderer's left padding so it lines up with the painted text.
      bounds.bounds.x += BaseCellRenderer.PADDING.left;
    } else {
      bounds = cellBoundsFor(rowIndex, viewColumn);
    }

    final Rectangle r = bounds.bounds;
    r.y++;
    r.height -= 2;
    return bounds;
  }
  @NotNull
  private CellBounds cellBoundsFor(final int rowIndex, final int viewColumn) {
    return new CellBounds(getCellRect(rowIndex, viewColumn, true), 0);
  }
  /**
   * Keyboard or programmatic starts give null, so tree-column cells open an editor only when the
   * mouse lands on the node. Example: cell x 100 and width 150, tree row x 20 and width 80, offset
   * 40. Then x = 80, which is left of the cell, so width becomes 60, indent 20 and x 100. The
   * bounds are (100, y, 60, h) and are returned only if the mouse lies in them.
   */
  @Nullable
  private CellBounds computeTreeCellBounds(final int rowIndex, final EventObject e) {
    if (!(e instanceof MouseEvent)) {
      return null;
    }
    final MouseEvent event = (MouseEvent) e;
    final int modelColumn = getTreeColumnIndex();
    final int viewColumn = convertColumnIndexToView(modelColumn);
    final int offset = renderers.get(modelColumn).getOffset();
    final Rectangle cellRect = getCellRect(rowIndex, viewColumn, true);
    final Rectangle treeRect = tree.getRowBounds(rowIndex);
    int x = cellRect.x + treeRect.x - offset;
    int width = treeRect.width;
    int indent = 0;
    if (x < cellRect.x) {
      width -= cellRect.x - x;
      indent = cellRect.x - x;
      x = cellRect.x;
    }
    if (width > 0 && x < cellRect.x + cellRect.width) {
      width = Math.min(width, cellRect.x + cellRect.width - x);
      final Rectangle bounds = new Rectangle(x, cellRect.y, width, cellRect.height);
      if (bounds.contains(event.getX(), event.getY())) {
        return new CellBounds(bounds, indent);
      }
      return null;
    }
    return null;
  }
  /**
   * Replaces JTable's version. A current edit that refuses to stop, an out-of-range cell, a
   * non-editable cell or an editor that declines the event all give false. Only an ElementEditor
   * is accepted. Whenever the editor component cannot be built or placed, it is removed again
   * before returning false.
   */
  @SuppressWarnings("MethodOverridesPrivateMethodOfSuperclass")
  @Override
  public boolean editCellAt(final int rowIndex, final int columnIndex, final EventObject e) {
    if (cellEditor != null && !cellEditor.stopCellEditing()) {
      return false;
    }
    if (rowIndex < 0 || rowIndex >= getRowCount() ||
        columnIndex < 0 || columnIndex >= getColumnCount()) {
      return false;
    }
    if (!isCellEditable(rowIndex, columnIndex)) {
      return false;
    }
    {
      final ElementEditor<T> editor = (ElementEditor<T>) getCellEditor(rowIndex, columnIndex);
      if (editor != null && editor.isCellEditable(e)) {
        editorComp = prepareEditor(editor, rowIndex, columnIndex);
        if (editorComp == null) {
          removeEditor();
          return false;
        }
        final CellBounds bounds = computeEditorBounds(rowIndex, columnIndex, e);
        if (bounds == null) {
          removeEditor();
          return false;
        }
        editorComp.setBounds(bounds.bounds);
        add(editorComp);
        editorComp.validate();
        // The editor receives the indent from computeTreeCellBounds, which is 0 for non-tree
        // columns.
        editor.setViewportX(bounds.indent);
        editorComp.repaint();

        setCellEditor(editor);
        setEditingRow(rowIndex);
        setEditingColumn(columnIndex);
        // Registering the table as listener sends the editor's stop and cancel events to
        // editingStopped and editingCanceled, which clear activeEditor.
        editor.addCellEditorListener(this);
        return true;
      }
      return false;
    }
  }
  /**
   * With resizing off, every column is resizable. In subsequent-columns mode, every column except
   * the last view column is, because the last one's width is always the remainder (see
   * onColumnResized). Must run again whenever columns move or change visibility, because which
   * column is last can change.
   */
  private void updateColumnResizable() {
    final int resizeMode = getAutoResizeMode();
    final TableColumnModel columnModel = getColumnModel();
    final int columnCount = columnModel.getColumnCount();
    for (int i = 0; i < columnCount; i++) {
      final TableColumn column = columnModel.getColumn(i);
      final boolean resizable;
      if (resizeMode == AUTO_RESIZE_OFF) {
        resizable = true;
      } else if (resizeMode == AUTO_RESIZE_SUBSEQUENT_COLUMNS) {
        resizable = i != columnCount - 1;
      } else {
        throw new UnexpectedTypeException(resizeMode);
      }
      column.setResizable(resizable);
    }
  }
  @Override
  public void editingCanceled(final ChangeEvent event) {
    super.editingCanceled(event);
    activeEditor = null;
  }

  @Override
  public void editingStopped(final @Nullable ChangeEvent e) {
    super.editingStopped(e);
    activeEditor = null;
  }

  /**
   * Casts to the shared selection model installed by setMultiSelection. Any other selection model
   * set on the table would fail here.
   */
  final @NotNull TreeSelection getTreeSelection() {
    final TreeSelection selection = (TreeSelection) getSelectionModel();
    if (selection == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return selection;
  }

  /**
   * All selection goes through the tree selection model by row, ignoring the column. JTable's own
   * column selection and autoscroll handling are not run.
   */
  @SuppressWarnings("MethodOverridesPrivateMethodOfSuperclass")
  @Override
  public void changeSelection(final int rowIndex, final int columnIndex, final boolean toggle, final boolean extend) {
    getTreeSelection().select(rowIndex, toggle, extend);
  }
  /**
   * Column additions, removals, moves and margin changes trigger a revalidate. A move also
   * refreshes resizability, since the last column may have changed.
   */
  private final class ColumnListener implements TableColumnModelListener {
    @Override
    public void columnAdded(final TableColumnModelEvent e) {
      revalidate();
    }

    @Override
    public void columnRemoved(final TableColumnModelEvent e) {
      revalidate();
    }

    @Override
    public void columnMoved(final TableColumnModelEvent e) {
      updateColumnResizable();
      revalidate();
    }

    @Override
    public void columnMarginChanged(final ChangeEvent e) {
      revalidate();
    }

    @Override
    public void columnSelectionChanged(final ListSelectionEvent e) {
    }
  }
  /**
   * A JTree used only as a state and layout engine inside the table. Validation, painting, repaint
   * requests, focus listeners, drop target and transfer handler are all turned off. The
   * ComponentHost methods that throw here are not supported for this host.
   */
  final class RowTree extends JTree implements ComponentHost {
    public RowTree() {
      // Starts with no model. setModels later installs a TreeModelAdapter.
      super((TreeModel) null);
      setRootVisible(false);
      setShowsRootHandles(true);
      // Single selection holds only until setMultiSelection replaces the model with a
      // TreeSelection.
      getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
      setRequestFocusEnabled(false);
    }
    @Override
    public void expandPath(TreePath path) {
      // Counts every expansion made during a batch, even of already expanded paths. endBatch then
      // sends one combined event.
      if (isBatching()) {
        pendingRefresh++;
      }
      super.expandPath(path);
    }
    @Override
    public final TreePath getNextMatch(final String prefix, final int startingRow, final Position.Bias bias) {
      // Always null, so the tree has no prefix type-ahead search.
      return null;
    }
    @Override
    public Enumeration<TreePath> getExpandedDescendants(final TreePath parent) {
      // While a batch is open, callers see no expanded descendants. Outside batches, JTree's own
      // answer is returned.
      return isBatching() ? NO_EXPANDED_PATHS : super.getExpandedDescendants(parent);
    }
    @Override
    public void hostInit() { }
    @Override
    public void hostDispose() { }
    @Override
    public void hostValidate() {
      throw new UnsupportedOperationException();
    }
    @Override
    public final void validate() { }
    @Override
    public void hostInvalidate() {
      throw new UnsupportedOperationException();
    }
    @Override
    public final void invalidate() { }
    @Override
    public void hostRevalidate() {
      throw new UnsupportedOperationException();
    }
    @Override
    public final void revalidate() { }
    @Override
    public void hostPaintBorder(Graphics g) {
      throw new UnsupportedOperationException();
    }
    @Override
    protected void paintBorder(Graphics g) { }
    @Override
    public void hostPaintChildren(Graphics g) {
      throw new UnsupportedOperationException();
    }
    @Override
    protected final void paintChildren(Graphics g) { }
    @Override
    public void hostRepaint() {
      throw new UnsupportedOperationException();
    }
    @Override
    public final void repaint() { }
    @Override
    public void hostRepaint(final Rectangle r) {
      throw new UnsupportedOperationException();
    }
    @Override
    public final void repaint(final Rectangle r) { }
    @Override
    public void hostRepaint(final long tm, final int x, final int y, final int width, final int height) {
      throw new UnsupportedOperationException();
    }
    @Override
    public final void repaint(final long tm, final int x, final int y, final int width, final int height) { }
    @Override
    public DropTarget hostGetDropTarget() {
      throw new UnsupportedOperationException();
    }
    @Override
    public DropTarget getDropTarget() {
      return null;
    }
    @Override
    public void hostAddPropertyChangeListener(final PropertyChangeListener listener) { }
    @Override
    public void hostRemovePropertyChangeListener(final PropertyChangeListener listener) { }
    @Override
    public void firePropertyFlags(final String propertyName, final boolean oldValue, final boolean newValue) { }
    @Override
    public void firePropertyValues(final String propertyName, final Object oldValue, final Object newValue) { }
    /**
     * Only these four properties reach listeners, including the installed tree UI. All other JTree
     * property changes are dropped.
     */
    @Override
    protected final void firePropertyChange(final String propertyName, final Object oldValue, final Object newValue) {
      if ("cellRenderer".equals(propertyName) || "leadSelectionPath".equals(propertyName) || "selectionModel".equals(propertyName)
              || "model".equals(propertyName)) {
        super.firePropertyChange(propertyName, oldValue, newValue);
      }
    }
    @Override
    public void setBounds(int x, int y, int width, int height) {
      // Whatever bounds are asked for, the tree is placed at y 0 with the table's full height, so
      // tree row bounds share the table's y coordinates.
      super.setBounds(x, 0, width, TreeTable.this.getHeight());
    }
    /**
     * Focus listeners are ignored, as the table takes focus instead.
     */
    @Override
    public final void addFocusListener(FocusListener l) { }
    @Override
    public final void removeFocusListener(FocusListener l) { }

    @Override
    public TransferHandler getTransferHandler() {
      return null;
    }

    @Override
    public final void setTransferHandler(final TransferHandler newHandler) { }
  }

  /**
   * Shared empty result handed out by RowTree while batching.
   */
  private static final Enumeration<TreePath> NO_EXPANDED_PATHS = Collections.emptyEnumeration();
  public final @Nullable String getEmptyText() {
    return emptyText;
  }
  /**
   * Fires an "emptyText" property change only when the text actually changes, null included.
   */
  public void setEmptyText(final @Nullable String text) {
    final String oldText = emptyText;
    if (Objects.equals(oldText, text)) {
      return;
    }
    emptyText = text;
    firePropertyChange("emptyText", oldText, text);
  }

  public final @NotNull ReportName getMenuProvider() {
    final ReportName menuProvider = this.menuProvider;
    if (menuProvider == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return menuProvider;
  }
  /**
   * Rejects null, so getMenuProvider's state check fails only if this was never called.
   */
  public final void setMenuProvider(final @NotNull ReportName menuProvider) {
    if (menuProvider == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    this.menuProvider = menuProvider;
  }
  /**
   * Stops editing, captures view and tree state, runs the change, and restores that state. The
   * hover is then recomputed at the last mouse point, because rows may have moved under it.
   */
  public final void runAndRelayout(final @NotNull Runnable runnable) {
    if (runnable == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    editingStopped(null);
    final UpdateBatch<T> state = new UpdateBatch<T>(this, false);
    runnable.run();
    state.apply();
    if (hoverState != null) {
      updateHover(hoverState.point, false);
    }
  }
  /**
   * Only the tree part of the batch is applied, with its table set to the source, so the state
   * comes from the other table. The row restorer created with it is not applied.
   */
  public final void copyStateFrom(final @NotNull TreeTable<T> source) {
    if (source == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    editingStopped(null);
    final UpdateBatch<T> update = new UpdateBatch<T>(this, false);
    final TreeUpdate<T> treeState = update.treeUpdate;
    treeState.table = source;
    treeState.apply();
  }


  @SuppressWarnings("OverlyNestedMethod")
  public final void applyUpdate(final @NotNull NodeFilter<T> update) {
    if (update == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    runAndRelayout(new Runnable() {
      @SuppressWarnings("OverlyNestedMethod")
      @Override
      public void run() {
        treeModel.applyUpdate(update);
      }
    });
  }
  /**
   * The parent must be a JViewport and its parent a TreeScrollPane, or the casts throw. When the
   * table has not been added, the result is null.
   */
  final @Nullable TreeScrollPane getTreeScrollPane() {
    final JViewport parent = (JViewport) getParent();
    return parent != null ? (TreeScrollPane) parent.getParent() : null;
  }
  /**
   * Throws unless the table sits in a TreeScrollPane. Hidden columns are then restored from
   * settings, and a single root is expanded. All content widths are measured again and the columns
   * laid out once.
   */
  @Override
  public void addNotify() {
    if (getTreeScrollPane() == null) {
      throw new IllegalStateException("TreeTable should be added only into TreeTableScrollPane");
    }
    final String creationTrace = creationTraces.remove(this);
    if (creationTrace != null) {
      //noinspection UseOfSystemOutOrSystemErr
      System.out.println("****** warning *******: table without a popup menu is shown; it was created at:\n" + creationTrace);
    }
    super.addNotify();
    final StringArraySetting settings = getColumnSettings();
    if (settings != null) {
      final String[] hiddenColumns = settings.getValues();
      // Hiding works by model index, so going from the last column down is unaffected by earlier
      // removals.
      for (int i = tableModel.getColumnCount() - 1; i >= 0; i--) {
        if (ArrayUtils.contains(hiddenColumns, tableModel.getColumn(i).myName)) {
          setColumnVisible(i, false);
        }
      }
    }

    final T[] rootElements = treeModel.getRoots();
    if (rootElements.length == 1) {
      // Expanding the only root can shift rows, so the selected paths are saved first and set
      // again afterwards.
      final ArrayList<TreePath> selectedPaths = getSelectedPaths();
      expandObject(rootElements[0]);
      setSelectedPaths(selectedPaths.toArray(new TreePath[0]));
    }

    refreshRenderers();
    doLayout();
  }
  /**
   * Stops editing and saves hidden-column settings before removal, while the ancestor chain that
   * builds the settings key is still in place.
   */
  @Override
  public void removeNotify() {
    editingStopped(null);
    eventRouter.removeNotify();
    saveColumnSettings();
    super.removeNotify();
  }
  /**
   * Stores a horizontal content offset on the column's renderer, then repaints a full-height strip
   * under that column's header bounds.
   */
  final void setColumnAlignment(final int modelIndex, final int offset) {
    editingStopped(null);
    renderers.get(modelIndex).setOffset(offset);
    final SortableTableHeader header = getTreeTableHeader();
    final Rectangle headerBounds = header.getHeaderBounds(modelIndex);
    repaint(headerBounds.x, 0, headerBounds.width, getHeight());
  }
  public void setColumnSort(int modelIndex, final @NotNull SortOrder sortOrder) {
    if (sortOrder == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 2));
    }
    sortColumn(modelIndex, sortOrder);
  }
  public final void applyInitialSort() {
    final ColumnDefinition<T> sortColumn = tableModel.getSortColumn();
    if (sortColumn != null) {
      setColumnSort(sortColumn.getIndex(), sortColumn.getSortOrder());
    }
  }
  /**
   * The expanded leaf paths, the selected paths, and whether exactly row 0 was selected are all
   * captured before the comparator changes. Expansion is replayed inside a selection update, then
   * the selection is restored. When only row 0 was selected, the new row 0 is selected rather than
   * following the old object.
   */
  protected void sortColumn(final int modelIndex, final @NotNull SortOrder sortOrder) {
    if (sortOrder == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 2));
    }
    // Indices outside the column range throw rather than being clamped.
    if (modelIndex < 0 || modelIndex >= tableModel.getColumnCount()) {
      throw new UnexpectedTypeException(modelIndex);
    }
    final ColumnDefinition<T> columnDefinition = tableModel.getColumn(modelIndex);
    final ArrayList<TreePath> leafPaths = getExpandedLeafPaths();
    final ArrayList<TreePath> selectedPaths = getSelectedPaths();
    final int[] selectedRows = getSelectedRows();
    final boolean rootSelected = selectedRows.length == 1 && selectedRows[0] == 0;
    final TreeSelection selectionModel = getTreeSelection();
    selectionModel.beginUpdate();
    getTreeTableHeader().setSortOrder(modelIndex, sortOrder);
    treeModel.setComparator(createComparator(columnDefinition, sortOrder));
    expandPaths(leafPaths);
    selectionModel.endUpdate();
    if (rootSelected) {
      selectRow(0);
    } else {
      setSelectedPaths(selectedPaths.toArray(new TreePath[0]));
    }
    SwingUtils.refreshTable(this);
  }
  /**
   * A column with no comparator, or UNSORTED, yields a comparator that ranks all elements equal.
   * Otherwise TableMarker elements are grouped apart from the others in both directions, and DESC
   * reverses only the column comparison, not the grouping. When the column differs from
   * getSortColumn's and that column is visible and has a comparator, its comparator breaks ties.
   * Example: sorting by size with name as the current column puts equal sizes in name order.
   */
  private @NotNull Comparator<? super T> createComparator(final @NotNull ColumnDefinition<T> columnDefinition, final @NotNull SortOrder sortOrder) {
    if (columnDefinition == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    if (sortOrder == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 2));
    }
    final Comparator<? super T> baseComparator = columnDefinition.getComparator();
    final Comparator<T> comparator;
    if (baseComparator == null || sortOrder == SortOrder.UNSORTED) {
      comparator = new Comparator<T>() {
        @Override
        public int compare(final T x, final T y) {
          return 0;
        }
      };
    } else {
      if (sortOrder == SortOrder.ASC) {
        comparator = new Comparator<T>() {
          @Override
          public int compare(final T x, final T y) {
            final int group = compareGroups(x, y);
            if (group != 0) return group;

            return baseComparator.compare(x, y);
          }
        };
      } else if (sortOrder == SortOrder.DESC) {
        comparator = new Comparator<T>() {
          @Override
          public int compare(final T x, final T y) {
            final int group = compareGroups(x, y);
            if (group != 0) return group;

            return -baseComparator.compare(x, y);
          }
        };
      } else {
        throw new UnexpectedTypeException(sortOrder);
      }
    }
    final ColumnDefinition<T> currentSortColumn = getSortColumn();
    final Comparator<? super T> currentComparator = getCurrentComparator(currentSortColumn);
    return columnDefinition == currentSortColumn || currentComparator == null ? comparator : new CompositeComparator<T>(comparator, currentComparator);
  }
  /**
   * A hidden column, a missing column or a column without a comparator all give null, so no
   * tie-breaker is added.
   */
  private @Nullable Comparator<? super T> getCurrentComparator(final @Nullable ColumnDefinition<T> columnDefinition) {
    if (columnDefinition == null) {
      return null;
    }
    return isColumnVisible(columnDefinition) ? columnDefinition.getComparator() : null;
  }
  /**
   * Each element gets flag 1 if it is a TableMarker and 0 otherwise, and the two flags are
   * compared with MathUtil.compare. Two markers or two ordinary elements tie and fall through to
   * the column comparator.
   */
  private int compareGroups(final T x, final T y) {
    return MathUtil.compare(x instanceof TableMarker ? 1 : 0, y instanceof TableMarker ? 1 : 0);
  }
  public final int getSortedColumn() {
    return getTreeTableHeader().sortedColumn;
  }
  public final SortOrder getColumnSortOrder(final int modelIndex) {
    return getTreeTableHeader().sortOrders.get(modelIndex);
  }
  /**
   * Called while JTable is being constructed, so the header exists before this class's constructor
   * body runs.
   */
  @Override
  protected final JTableHeader createDefaultTableHeader() {
    return new SortableTableHeader<T>(this);
  }
  public final @NotNull SortableTableHeader<T> getTreeTableHeader() {
    final SortableTableHeader<T> header = (SortableTableHeader<T>) getTableHeader();
    if (header == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return header;
  }
  /**
   * True only in the tree column. x is turned into tree coordinates by removing the cell's x,
   * adding the renderer offset and removing the left padding. y is passed unchanged, since the
   * tree spans the table from y 0 with the same row height. Example: x 130, cell x 100, offset 0,
   * padding 4 gives 26.
   */
  final boolean isExpandControlHit(final int row, final int modelIndex, final int viewIndex, final int x, final int y) {
    if (modelIndex != getTreeColumnIndex()) {
      return false;
    }
    final int rowX = x - getCellRect(row, viewIndex, true).x + renderers.get(modelIndex).getOffset() - BaseCellRenderer.PADDING.left;
    try {
      final TreePath treePath = tree.getPathForRow(row);
      final BasicTreeUI ui = (BasicTreeUI) tree.getUI();
      // Calls BasicTreeUI's protected isLocationInExpandControl by reflection. A non-Basic UI, a
      // reflection error or a null path all fall through to false.
      final MethodInvoker m = new MethodInvoker(BasicTreeUI.class,
          "isLocationInExpandControl", TreePath.class, int.class, int.class);
      return (Boolean) m.invoke(ui, treePath, rowX, y);
    } catch (Exception ignored) { }
    return false;
  }
  @SuppressWarnings("ConstantConditions")
  @Override
  protected void processKeyEvent(final KeyEvent e) {
    // The event router gets the key first
    eventRouter.processKeyEvent(e);
    if (e.isConsumed()) {
      return;
    }
    final int keyCode = e.getKeyCode();
    // Page keys always go to the table, whose scroll actions are bound in the constructor.
    if (keyCode == KeyEvent.VK_PAGE_UP || keyCode == KeyEvent.VK_PAGE_DOWN) {
      super.processKeyEvent(e);
      return;
    }

    final KeyStroke keyStroke = KeyStroke.getKeyStroke(keyCode, e.getModifiersEx());
    final InputMap tableInputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    if (tableInputMap == null) {
      Assertions.fail();
    }
    final Action copyAction = TransferHandler.getCopyAction();
    if (copyAction == null) {
      Assertions.fail();
    }
    final InputMap treeInputMap = tree.getInputMap();
    if (treeInputMap == null) {
      Assertions.fail();
    }
    // The table keeps the stroke when the tree has no binding for it, or when the table's binding
    // names the copy action, so copying uses CopyHandler. Every other stroke the tree binds, such
    // as arrows or Enter, is sent to the tree.
    if (treeInputMap.get(keyStroke) == null || copyAction.getValue(Action.NAME).equals(tableInputMap.get(keyStroke))) {
      super.processKeyEvent(e);
    } else {
      tree.dispatchEvent(e);
    }
  }
  /**
   * The cell's bounds are taken before hoverState is cleared, so the old cell can still be
   * repainted.
   */
  private void clearHover() {
    if (hoverState == null) {
      return;
    }
    final Rectangle bounds = hoverState.getCellBounds();
    hoverState = null;
    repaint(bounds);
  }
  /**
   * Rebuilds the hovered cell, asks its clickable renderer which item index lies under the point,
   * and stores a HoverCell when the index is not -1. The cursor turns into a hand over an item,
   * and both the new and the old cell are repainted. Only when click is true does it return the
   * click task that the component build left in the context.
   */
  private @Nullable Task updateHover(final @NotNull Point point, final boolean click) {
    if (point == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    final CellContext<T> context = new CellContext<T>();
    if (click) {
      context.clickMode = true;
    }
    final HitResult<T> hitResult = hitTest(point, context);
    if (hitResult == null) {
      clearHover();
      return null;
    }
    //noinspection TypeMayBeWeakened
    final ClickableRenderer<TreeTable<?>, ? super T> renderer = hitResult.cellRenderer.getRenderer();
    final HoverCell old = hoverState;
    final HoverCell hover;
    if (renderer != null) {
      final int index = renderer.hoverIndexAt(hitResult.pointX, hitResult.pointY);
      hover = index != -1 ? new HoverCell(renderer, hitResult.rowIndex, hitResult.modelColumn, index, point) : null;
    } else {
      hover = null;
    }
    hoverState = hover;
    setCursor(hover != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    if (hover != null) {
      repaint(hover.getCellBounds());
    }
    if (old != null) {
      repaint(old.getCellBounds());
    }
    return click ? context.clickTask : null;
  }

  /**
   * Snapshot of the hovered clickable item. point lets runAndRelayout recompute the hover after
   * rows change.
   */
  private final class HoverCell {
    public final @NotNull ClickableRenderer<TreeTable<?>, ? super T> renderer;
    public final int row;
    public final int modelColumn;
    public final int index;
    public final @NotNull Point point;
    //noinspection WeakerAccess
    private HoverCell(final @NotNull ClickableRenderer<TreeTable<?>, ? super T> renderer, final int row, final int modelColumn, final int index,
                      final @NotNull Point point) {
      if (renderer == null) {
        throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
      }
      if (point == null) {
        throw new IllegalArgumentException(String.format("Parameter %d must not be null", 5));
      }
      this.renderer = renderer;
      if (row < 0) {
        Assertions.fail();
      }
      this.row = row;
      if (modelColumn < 0) {
        Assertions.fail();
      }
      this.modelColumn = modelColumn;
      if (index < 0) {
        Assertions.fail();
      }
      this.index = index;
      this.point = point;
    }
    @NotNull Rectangle getCellBounds() {
      final Rectangle cellRect = TreeTable.this.getCellRect(row, modelColumn, true);
      if (cellRect == null) {
        throw new IllegalStateException(String.format("Method must not return null"));
      }
      return cellRect;
    }
  }
  /**
   * Runs in a fixed order: hover update, expand control, double-click filter, clickable item, then
   * selection and editing. Events outside any cell go straight to JTable. Left presses on a
   * non-editable cell stop editing and return without reaching JTable, so only this method changes
   * the selection.
   */
  @SuppressWarnings("MethodOverridesPrivateMethodOfSuperclass")
  @Override
  protected void processMouseEvent(final MouseEvent event) {
    final int eventId = event.getID();
    // Only a left press with a click count of exactly 2 counts here. This is the only case in
    // which updateHover returns a click task.
    final boolean doubleClick = event.getClickCount() == 2 && eventId == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON1;
    final Point point = event.getPoint();
    final Task clickTask = updateHover(point, doubleClick);
    if (eventId == MouseEvent.MOUSE_EXITED) {
      setHoverRow(-1);
    }
    final int rowIndex = rowAtPoint(point);
    if (rowIndex == -1) {
      super.processMouseEvent(event);
      return;
    }
    final int viewColumn = columnAtPoint(point);
    if (viewColumn == -1) {
      super.processMouseEvent(event);
      return;
    }
    final int modelColumn = convertColumnIndexToModel(viewColumn);
    {
      final boolean expandControl = isExpandControlHit(rowIndex, modelColumn, viewColumn, event.getX(), event.getY());
      // Every event on the expand control is consumed. Only a left press toggles the node;
      // releases and clicks are swallowed so nothing else reacts to them.
      if (expandControl) {
        if (eventId == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON1) {
          // consume expand/collapse control events even in non-editable cells
          final TreePath path = tree.getPathForRow(rowIndex);
          if (tree.isExpanded(path)) {
            tree.collapsePath(path);
          } else {
            tree.expandPath(path);
          }
          event.consume();
        } else {
          event.consume();
        }
        return;
      }
    }

    if (doubleClick && isDoubleClickFiltered()) {
      event.consume();
      return;
    }

    {
      final TreePath path = tree.getPathForRow(rowIndex);
      if (path == null) {
        Assertions.fail();
      }
      if (tree.getPathBounds(path) == null) {
        Assertions.fail();
      }
    }

    // A left release over a clickable item runs that item's click with the stored index and ends
    // handling. The release never reaches editing or JTable.
    if (hoverState != null && eventId == MouseEvent.MOUSE_RELEASED && event.getButton() == MouseEvent.BUTTON1) {
      final T element = getRowObject(rowIndex);
      if (element == null) {
        return;
      }
      hoverState.renderer.onClick(this, element, hoverState.index);
      return;
    }

    boolean editable = isCellEditable(rowIndex, viewColumn);
    if (eventId == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON1) {
      SwingUtils.requestFocus(this);
      if (event.getClickCount() == 1) {
        changeSelection(rowIndex, 0, event.isControlDown(), event.isShiftDown());
      } else if (event.getClickCount() % 2 == 0 && !editable) {
        if (clickTask != null) {
          clickTask.run();
        } else {
          final TreePath path = tree.getPathForRow(rowIndex);
          if (tree.isExpanded(path)) {
            tree.collapsePath(path);
          } else {
            tree.expandPath(path);
          }
        }
      }
      if (editable) {
        if (editCellAt(rowIndex, viewColumn, event)) {
          // The editor has just been added as a child. If the deepest component under the press is
          // the table itself, the press did not land on the editor and is left unconsumed.
          final Component target = SwingUtilities.getDeepestComponentAt(this, event.getX(), event.getY());
          if (target == null) {
            Assertions.fail();
          }
          if (target == this) {
            return;
          }
          target.dispatchEvent(SwingUtilities.convertMouseEvent(this, event, target));
          // Remembered so that a drag that moves the selection can cancel this editor.
          activeEditor = cellEditor;
          event.consume();
        }
      } else {
        editingStopped(null);
        return;
      }
    } else if (eventId == MouseEvent.MOUSE_RELEASED && event.getButton() == MouseEvent.BUTTON1) {
      // The release goes to the editor component under the pointer, so buttons or text fields
      // inside an editor get a complete press and release pair.
      if (isEditing()) {
        // forward mouse action to the editor on mouse-up
        final Component target = SwingUtilities.getDeepestComponentAt(this, event.getX(), event.getY());
        if (target == this) {
          // do not stop active editing
          return;
        }
        if (target == null) {
          return;
        }
        target.dispatchEvent(SwingUtilities.convertMouseEvent(this, event, target));
        event.consume();
      }
    } else if (eventId == MouseEvent.MOUSE_CLICKED && event.getButton() == MouseEvent.BUTTON1) {
      // Clicks on editable cells are consumed, since the press already opened and fed the editor.
      if (editable) {
        event.consume();
        return;
      }
      super.processMouseEvent(event);
    } else {
      super.processMouseEvent(event);
    }
  }
  /**
   * Updates the hover state and hover row on every motion. Drags that start on an expand control
   * are dropped, so they never extend the selection. When a drag changes the selected row, any
   * forwarded editor is cancelled and the table is refreshed.
   */
  @SuppressWarnings("MethodOverridesPrivateMethodOfSuperclass")
  @Override
  protected void processMouseMotionEvent(final @NotNull MouseEvent event) {
    if (event == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    updateHover(event.getPoint(), false);
    final int row = rowAtPoint(event.getPoint());
    setHoverRow(row);
    if (row == -1) {
      super.processMouseMotionEvent(event);
      return;
    }
    final int view = columnAtPoint(event.getPoint());
    if (view == -1) {
      super.processMouseMotionEvent(event);
      return;
    }
    final int model = convertColumnIndexToModel(view);
    if (event.getID() == MouseEvent.MOUSE_DRAGGED && isExpandControlHit(row, model, view, event.getX(), event.getY())) {
      return;
    }
    if (event.getID() == MouseEvent.MOUSE_DRAGGED) {
      final int previousRow = getSelectedRow();
      super.processMouseMotionEvent(event);
      if (previousRow != getSelectedRow()) {
        if (activeEditor != null) {
          activeEditor.cancelCellEditing();
        }
        SwingUtils.refreshTable(this);
      }
    } else {
      super.processMouseMotionEvent(event);
    }
  }
  /**
   * Reports false while painting. A table UI that checks isEditing for each painted cell, as
   * BasicTableUI does, then paints the renderer there instead of resizing the editor to the full
   * cell, which keeps the narrower bounds from computeEditorBounds.
   */
  @Override
  public boolean isEditing() {
    return paintDepth == 0 && super.isEditing();
  }
  @Override
  public void paint(Graphics g) {
    // The finally block keeps the depth balanced even when painting throws, since a stuck count
    // would hide editing for good.
    paintDepth++;
    try {
      super.paint(g);
    } finally {
      paintDepth--;
    }
  }
  @SuppressWarnings("MethodDoesntCallSuperMethod")
  @Override
  protected void paintComponent(Graphics g) {
    paintDepth++;
    try {
      super.paintComponent(g);
    } finally {
      paintDepth--;
    }
  }
  /**
   * Weak keys let tables that are never shown be collected along with their traces.
   */
  @SuppressWarnings("CollectionWithoutInitialCapacity")
  public static final @NotNull WeakHashMap<TreeTable<?>, String> creationTraces = new WeakHashMap<TreeTable<?>, String>();
  /**
   * The tree column gets a TreeColumnRenderer and every other column a ComponentCellRenderer, both
   * built from the column's value getter. An editor is installed only when the definition has a
   * cellRenderer: auto-width in the tree column, fixed-width elsewhere. info.tableColumn must
   * already be set.
   */
  private void configureColumn(final int index) {
    final ColumnDefinition<T> info = tableModel.getColumn(index);
    final TableColumn tableColumn = info.tableColumn;
    final BaseCellRenderer<T> cellRenderer = index != treeColumnIndex
            ? new ComponentCellRenderer<T>(TreeTable.this, info.valueGetter)
            : new TreeColumnRenderer<T>(TreeTable.this, info.valueGetter);
    renderers.set(index, cellRenderer);
    tableColumn.setCellRenderer(cellRenderer);
    if (info.cellRenderer != null) {
      if (index == treeColumnIndex) {
        tableColumn.setCellEditor(new AutoWidthCellEditor<T>(TreeTable.this, info.cellRenderer));
      } else {
        tableColumn.setCellEditor(new FixedWidthCellEditor<T>(TreeTable.this, info.cellRenderer, index));
      }
    } else {
      tableColumn.setCellEditor(null);
    }
  }
  /**
   * Writes the thread name, id and daemon flag on the first line, then the current stack through
   * Diagnostics.appendStackTrace with 1 as its last argument.
   */
  private static @NotNull String captureCreationStack() {
    final StackTraceElement[] stackTrace = new Exception().getStackTrace();
    final StringBuilder sb = new StringBuilder();
    final Thread thread = Thread.currentThread();
    sb.append("Thread \"");
    sb.append(thread.getName());
    sb.append("\" #");
    sb.append(thread.getId());
    if (thread.isDaemon()) {
      sb.append(" daemon");
    }
    sb.append("\n");
    Diagnostics.appendStackTrace(sb, stackTrace, 1);
    final String result = sb.toString();
    if (result == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return result;
  }
  /**
   * Reads column 0 of the table model and lets the tree model turn it into an element. The result
   * may be null.
   */
  public final @Nullable T getRowObject(final int rowIndex) {
    final Object object = getModel().getValueAt(rowIndex, 0);
    return treeModel.toElement(object);
  }

  /**
   * Delegates to the hidden tree. Since table and tree rows share indices, the result is also a
   * table row, or -1 when the path is not shown.
   */
  public final int getRowForPath(final @NotNull TreePath path) {
    if (path == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    return tree.getRowForPath(path);
  }

  /**
   * Throws when the tree model cannot give a path for the row's element.
   */
  public final @NotNull TreePath getPathForRow(final int rowIndex) {
    final T rowObject = getRowObject(rowIndex);
    final TreePath path = treeModel.getPath(rowObject);
    if (path == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return path;
  }
  /**
   * Paths come out in the same order as the selected rows.
   */
  private @NotNull ArrayList<TreePath> getSelectedPaths() {
    final ArrayList<? extends T> selectedObjects = getSelectedObjects();
    final ArrayList<TreePath> selectedPaths = new ArrayList<TreePath>(selectedObjects.size());
    for (int i = 0, size = selectedObjects.size(); i < size; i++) {
      selectedPaths.add(treeModel.getPath(selectedObjects.get(i)));
    }
    if (selectedPaths == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return selectedPaths;
  }

  /**
   * Selected rows at or past the current row count are skipped, so a selection that outlives
   * shrinking rows does not fail. Rows whose element is null are dropped.
   */
  public final @NotNull ArrayList<? extends T> getSelectedObjects() {
    EventThreadGuard.checkOffEventThread();
    final int[] selectedRows = getSelectedRows();
    final ArrayList<T> result = new ArrayList<T>(selectedRows.length);
    final int rowCount = getRowCount();
    for (final int row : selectedRows) {
      if (row < 0) {
        Assertions.fail();
      }
      if (row < rowCount) {
        final T element = getRowObject(row);
        if (element != null) {
          result.add(element);
        }
      }
    }
    if (result == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return result;
  }
  /**
   * Returns null both when nothing is selected and when more than one row is.
   */
  public @Nullable T getSelectedObject() {
    final ArrayList<? extends T> result = getSelectedObjects();
    return result.size() == 1 ? result.get(0) : null;
  }
  public @NotNull T requireSelectedObject() {
    final T result = getSelectedObject();
    if (result == null) {
      Assertions.fail();
    }
    //noinspection ConstantConditions
    if (result == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return result;
  }
  /**
   * The row must not be negative. A row with no tree path leaves the selection unchanged.
   */
  public void selectRow(final int row) {
    if (row < 0) {
      Assertions.fail();
    }
    final TreePath path = tree.getPathForRow(row);
    if (path != null) {
      setSelectedPaths(new TreePath[]{path});
    }
  }
  public final void selectObject(final @Nullable T object) {
    setSelectedPaths(new TreePath[]{treeModel.getPath(object)});
  }
  /**
   * A path is kept when it or one of its ancestors currently has a row, and the original path is
   * stored, not the ancestor. Example: for A/B/C with A expanded and B collapsed, C has no row but
   * B does, so C is kept. When nothing is kept, the selection is untouched, yet the lead still
   * becomes the first given path.
   */
  private void setSelectedPaths(final @NotNull TreePath[] paths) {
    if (paths == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    Assertions.requireNoNulls(paths);
    TreeSelection selectionModel = getTreeSelection();
    final ArrayList<TreePath> selectable = new ArrayList<TreePath>(paths.length);
    for (final TreePath path : paths) {
      TreePath p = path;
      while (p != null) {
        if (tree.getRowForPath(p) != -1) {
          selectable.add(path);
          break;
        }
        p = p.getParentPath();
      }
    }
    if (!selectable.isEmpty()) {
      selectionModel.setSelectionPaths(selectable.toArray(new TreePath[0]));
    }
    if (paths.length > 0) {
      tree.setLeadSelectionPath(paths[0]);
    }
  }
  public final boolean isObjectExpanded(final @Nullable T object) {
    return tree.isExpanded(treeModel.getPath(object));
  }

  public final boolean isPathExpanded(final @NotNull TreePath path) {
    if (path == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    return tree.isExpanded(path);
  }
  /**
   * Walks expanded paths depth-first from the root and collects those with no expanded child, the
   * deepest expanded nodes. Expanding these later restores the whole expanded set, because
   * expanding a path in a JTree also expands its ancestors. A collapsed root gives an empty list.
   */
  final @NotNull ArrayList<TreePath> getExpandedLeafPaths() {
    final ArrayList<TreePath> result = new ArrayList<TreePath>();
    final ArrayList<TreePath> stack = new ArrayList<TreePath>();
    stack.add(treeModel.getRootPath());
    while (!stack.isEmpty()) {
      final TreePath treePath = stack.remove(stack.size() - 1);
      if (!tree.isExpanded(treePath)) {
        continue;
      }
      boolean hasExpandedChildren = false;
      final T element = treeModel.getElement(treePath);
      for (final T child : treeModel.getChildren(element)) {
        final TreePath childPath = treePath.pathByAddingChild(child);
        if (tree.isExpanded(childPath)) {
          stack.add(childPath);
          hasExpandedChildren = true;
        }
      }
      if (!hasExpandedChildren) {
        result.add(treePath);
      }
    }
    if (result == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return result;
  }
  /**
   * Does nothing when already expanded. A leaf expands its parent through expandObjects, and a
   * tree-expanded event is then fired for the object's own path.
   */
  public final void expandObject(final @Nullable T object) {
    final TreePath path = treeModel.getPath(object);
    if (isPathExpanded(path)) {
      return;
    }
    final ArrayList<T> objects = new ArrayList<T>(1);
    objects.add(object);
    expandObjects(objects.toArray(treeModel.elementArray));
    tree.fireTreeExpanded(path);
  }
  /**
   * Nulls are skipped, and a leaf expands its parent instead. The batch merges all the expansions
   * into one root-path event.
   */
  @SafeVarargs
  public final void expandObjects(final @NotNull T... array) {
    if (array == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    beginBatch();
    try {
      for (final T element : array) {
        if (element != null) {
          final TreePath path = treeModel.getPath(treeModel.isLeaf(element) ? treeModel.getParent(element) : element);
          if (!isPathExpanded(path)) {
            tree.expandPath(path);
          }
        }
      }
    } finally {
      endBatch();
    }
  }
  /**
   * Starts from the null object, which the tree model treats as the parent of the top elements
   * (see hasExpandableRoot).
   */
  public void expandTwoLevels() {
    expandToDepth(null, 2);
  }
  @SuppressWarnings({"WeakerAccess", "unused"})
  public void expandAll() {
    expandToDepth(null, Integer.MAX_VALUE);
  }
  /**
   * All paths are expanded inside one batch, so listeners see a single event.
   */
  @SuppressWarnings({"ConstantConditions", "UseOfObsoleteCollectionType"})
  private void expandPaths(final @NotNull ArrayList<TreePath> paths) {
    if (paths == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    beginBatch();
    try {
      paths.forEach(tree::expandPath);
    } finally {
      endBatch();
    }
  }
  /**
   * Returns true when the object has children. A node is expanded explicitly only when none of its
   * children expanded further, since expanding a descendant already opens it. Example, depth 2
   * from null: each top element with children has only depth-0 children, so it is expanded and
   * returns true. The top call then skips expanding the root path.
   */
  public final boolean expandToDepth(final @Nullable T object, final int depth) {
    if (depth < 0) {
      Assertions.fail();
    }
    // The batch opens before the early returns, so the finally block balances it on every path.
    beginBatch();
    try {
      if (depth == 0) {
        return false;
      }
      final T[] array = treeModel.getChildren(object);
      if (array.length == 0) {
        return false;
      }
      boolean expanded = false;
      for (final T child : array) {
        expanded |= expandToDepth(child, depth - 1);
      }
      if (!expanded) {
        tree.expandPath(treeModel.getPath(object));
      }
      return true;
    } finally {
      endBatch();
    }
  }
  boolean isBatching() {
    return batchDepth > 0;
  }
  final void beginBatch() {
    if (batchDepth < 0) {
      Assertions.fail();
    }
    batchDepth++;
  }
  /**
   * Only the outermost endBatch with counted expansions fires, once, on the root path. Example:
   * expandObjects with five elements counts five expansions and produces one event.
   */
  final void endBatch() {
    batchDepth--;
    if (batchDepth < 0) {
      Assertions.fail();
    }
    if (batchDepth == 0 && pendingRefresh > 0) {
      pendingRefresh = 0;
      tree.fireTreeExpanded(treeModel.getRootPath());
    }
  }

  public final void collapseObject(final @NotNull T object) {
    if (object == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    tree.collapsePath(treeModel.getPath(object));
  }
  /**
   * Collapses every deepest expanded path and all its ancestors, then expands the hidden root
   * again so the top-level rows stay visible.
   */
  public final void collapseAll() {
    EventThreadGuard.checkOffEventThread();
    getExpandedLeafPaths().forEach(path -> {
      for (TreePath p = path; p != null; p = p.getParentPath()) {
        tree.collapsePath(p);
      }
    });
    tree.expandPath(treeModel.getRootPath());
  }
  /**
   * Hidden root handles always give false. Otherwise it is true when any top-level element is not
   * a leaf.
   */
  public boolean hasExpandableRoot() {
    if (!tree.getShowsRootHandles()) return false;
    for (final T rootObject : treeModel.getChildren(null)) {
      if (!treeModel.isLeaf(rootObject)) return true;
    }
    return false;
  }
  public final boolean isBlocked() {
    return blockDepth > 0;
  }
  final void blockUpdates() {
    blockDepth++;
  }
  final void unblockUpdates() {
    blockDepth--;
  }
  /**
   * False during any blocked section or open expansion batch.
   */
  public final boolean canUpdate() {
    return !isBlocked() && !isBatching();
  }
  public final void clearModel() {
    EventThreadGuard.checkOffEventThread();
    runAndRelayout(treeModel::reload);
  }
  /**
   * tree is null while the superclass constructor runs this. The table takes the Tree colors and
   * font, then the row height is recomputed for that font.
   */
  @Override
  public final void updateUI() {
    super.updateUI();
    if (tree != null) {
      tree.updateUI();
    }
    LookAndFeel.installColorsAndFont(this, "Tree.background", "Tree.foreground", "Tree.font");
    updateRowHeight();
  }
  /**
   * Row height is the font height plus 4. Example: a font 16 pixels high gives 20-pixel rows.
   */
  private void updateRowHeight() {
    final Font font = getFont();
    if (font == null) {
      Assertions.fail();
    }
    //noinspection ConstantConditions
    setRowHeight(getFontMetrics(font).getHeight() + 2 + 2);
  }

  /**
   * Keeps the tree's row height equal to the table's, which row sharing and the unchanged y in
   * isExpandControlHit rely on. tree is null during the superclass constructor.
   */
  @Override
  public final void setRowHeight(final int rowHeight) {
    super.setRowHeight(rowHeight);
    if (tree != null && tree.getRowHeight() != rowHeight) {
      //noinspection WrongConstant
      tree.setRowHeight(getRowHeight());
    }
  }

  public final void setTreeLinesVisible(final boolean value) {
    TreeStyles.treeLinesVisible.apply(tree, value);
  }
  public void setExpandIcon(final @NotNull Icon value) {
    if (value == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    TreeStyles.expandIcon.apply(tree, value);
  }
  public void setCollapseIcon(final @NotNull Icon value) {
    if (value == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    TreeStyles.collapseIcon.apply(tree, value);
  }
  /**
   * Shows vertical lines with a 1-pixel gap between columns and no gap between rows.
   */
  public void setupGrid() {
    setShowVerticalLines(true);
    setIntercellSpacing(new Dimension(1, 0));
  }
  public final @NotNull JTree getTree() {
    final RowTree tree = this.tree;
    if (tree == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return tree;
  }

  @SuppressWarnings({"MethodMayBeStatic", "EmptyMethod"})
  protected void onUpdate(final @NotNull ActionGroup actions) {
    if (actions == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
  }

  public final @NotNull ColumnModel<T> getTableModel() {
    final ColumnModel<T> model = this.tableModel;
    if (model == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return model;
  }
  /**
   * Maps a view position to its definition through the TableColumn's model index.
   */
  public final @NotNull ColumnDefinition<T> getColumnByView(int index) {
    final int i = columnModel.getColumn(index).getModelIndex();
    final ColumnDefinition<T> column = tableModel.getColumn(i);
    if (column == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return column;
  }
  public final @NotNull ColumnDefinition<T> getColumnByModel(int index) {
    final ColumnDefinition<T> column = tableModel.getColumn(index);
    if (column == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return column;
  }

  public final @NotNull ArrayList<? extends ColumnDefinition<T>> getColumns() {
    final ArrayList<? extends ColumnDefinition<T>> columns = tableModel.getColumns();
    if (columns == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return columns;
  }
  /**
   * Definitions in current view order. CopyHandler uses this order for copied text.
   */
  public final @NotNull List<ColumnDefinition<T>> getVisibleColumns() {
    final TableColumnModel viewModel = getColumnModel();
    final int count = viewModel.getColumnCount();
    final ColumnModel<T> modelModel = getTableModel();
    final ArrayList<ColumnDefinition<T>> result = new ArrayList<ColumnDefinition<T>>(count);
    for (int i = 0; i < count; i++) {
      final TableColumn column = viewModel.getColumn(i);
      result.add(modelModel.getColumn(column.getModelIndex()));
    }
    if (result == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return result;
  }
  /**
   * Returns the definition at treeColumnIndex, which is the tree column, or null when that index
   * is negative.
   */
  public final @Nullable ColumnDefinition<T> getSortColumn() {
    final int treeColumnIndex = this.treeColumnIndex;
    return treeColumnIndex >= 0 ? tableModel.getColumn(treeColumnIndex) : null;
  }
  public final int getTreeColumnIndex() {
    return treeColumnIndex;
  }
  /**
   * Both the new and the old tree column are reconfigured, so each gets the right renderer and
   * editor. The old index must be a valid model column. Widths are then measured again, the
   * columns laid out, and the table repainted.
   */
  public final void setTreeColumnIndex(final int modelIndex) {
    if (treeColumnIndex == modelIndex) {
      return;
    }
    final int oldIndex = treeColumnIndex;
    treeColumnIndex = modelIndex;
    configureColumn(modelIndex);
    configureColumn(oldIndex);
    refreshRenderers();
    doLayout();
    repaint();
  }

  public final boolean isColumnVisible(final @Nullable ColumnDefinition<T> column) {
    return column != null && isModelColumnVisible(column.getIndex());
  }
  public final boolean isModelColumnVisible(final int modelIndex) {
    return convertColumnIndexToView(modelIndex) >= 0;
  }
  /**
   * A column being shown goes back right after the nearest visible column with a lower model
   * index, or first when none is visible. Example: showing model column 2 while column 1 sits at
   * view 0 puts it at view 1. The resizable flags are refreshed afterwards because the last column
   * may change.
   */
  public final void setColumnVisible(final int modelIndex, final boolean visible) {
    if (isModelColumnVisible(modelIndex) == visible) {
      return;
    }
    final ColumnDefinition<T> info = tableModel.getColumn(modelIndex);
    if (info.tableColumn == null) {
      Assertions.fail();
    }
    final int viewIndex = convertColumnIndexToView(modelIndex);
    if (visible) {
      if (viewIndex == -1) {
        int after = -1;
        for (int i = 0; i < modelIndex; i++) {
          if (isModelColumnVisible(i)) {
            after = i;
          }
        }
        addColumn(info.tableColumn);
        final int newViewIndex = after == -1 ? 0 : convertColumnIndexToView(after) + 1;
        moveColumn(getColumnCount() - 1, newViewIndex);
      }
    } else {
      if (viewIndex != -1) {
        removeColumn(info.tableColumn);
      }
    }
    updateColumnResizable();
  }
  public final boolean isZebra() {
    return zebraEnabled;
  }
  public final void setZebra(final boolean zebraEnabled) {
    this.zebraEnabled = zebraEnabled;
  }
  /**
   * With zebra off, every row uses row 0's color. The hover flag comes from hoverRow.
   */
  public final Color getRowBackground(final int row, final boolean selected) {
    return Theme.rowColors.getColor(zebraEnabled ? row : 0, selected, row == hoverRow);
  }
  public final int getHoverRow() {
    return hoverRow;
  }
  /**
   * Both the old and the new row are repainted so the highlight moves. Out-of-range rows,
   * including -1, are skipped by repaintRow.
   */
  public final void setHoverRow(final int row) {
    final int oldRow = hoverRow;
    if (oldRow == row) {
      return;
    }
    hoverRow = row;
    repaintRow(oldRow);
    repaintRow(row);
  }
  private void repaintRow(final int row) {
    if (row < 0 || row >= getRowCount()) {
      return;
    }
    final Rectangle cellRect = getCellRect(row, 0, true);
    repaint(0, cellRect.y, getWidth(), cellRect.height);
  }
  public final @NotNull EventRouter<T> getEventRouter() {
    final EventRouter<T> router = this.eventRouter;
    if (router == null) {
      throw new IllegalStateException(String.format("Method must not return null"));
    }
    return router;
  }
  /**
   * Builds the key from "hidden-columns", then the names of the table's named ancestors from
   * outermost to innermost, then the configured path, each added with StringUtils.append and a "."
   * separator. Example: with ancestors named outer and inner and path grid, the parts are added in
   * the order outer, inner, grid. Returns null until setColumnSettingsKey is called.
   */
  public final @Nullable StringArraySetting getColumnSettings() {
    final Pair<SettingsRegistry, String> columnSettingsKey = this.columnSettingsKey;
    if (columnSettingsKey == null) {
      return null;
    }
    ArrayList<String> pathParts = new ArrayList<String>();
    pathParts.add(columnSettingsKey.getSecond());
    Component component = getParent();
    while (component instanceof JComponent) {
      final String name = TreeTable.getComponentName((JComponent) component);
      if (name != null) {
        pathParts.add(name);
      }
      component = component.getParent();
    }
    final StringBuilder sb = ThreadLocalBuffers.getThreadStringBuilder();
    sb.append("hidden-columns");
    for (int i = pathParts.size() - 1; i >= 0; i--) {
      StringUtils.append(sb, pathParts.get(i), ".");
    }
    return new StringArraySetting(columnSettingsKey.getFirst(), sb.toString());
  }

  public final void setColumnSettingsKey(final @NotNull SettingsRegistry registry, final @NotNull String path) {
    if (registry == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
    }
    if (path == null) {
      throw new IllegalArgumentException(String.format("Parameter %d must not be null", 2));
    }
    columnSettingsKey = new Pair<SettingsRegistry, String>(registry, path);
  }

  /**
   * Stores only columns whose definition says visible but that are currently hidden. Columns
   * hidden by definition are never written. The list fully replaces the previous value.
   */
  public void saveColumnSettings() {
    final StringArraySetting settings = getColumnSettings();
    if (settings == null) return;
    final ArrayList<? extends ColumnDefinition<T>> columns = tableModel.getColumns();
    final ArrayList<String> hiddenColumns = new ArrayList<String>(columns.size());
    for (ColumnDefinition<T> column : columns) {
      if (column.visible && !isColumnVisible(column)) {
        hiddenColumns.add(column.myName);
      }
    }
    settings.setValueList(hiddenColumns);
  }

  /**
   * Result of hitTest: the cell's component factory, the cell it was built for, the point inside
   * the renderer's content area, and the laid-out component size.
   */
  private static final class HitResult<T> {
    public final @NotNull CellEditorFactory<? super T> cellRenderer;
    public final int rowIndex;
    public final int modelColumn;
    public final int pointX;
    public final int pointY;
    public final int width;
    public final int height;

    public HitResult(final @NotNull CellEditorFactory<? super T> cellRenderer, final int rowIndex, final int modelColumn, final int pointX, final int pointY,
                     final int width, final int height) {
      if (cellRenderer == null) {
        throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
      }
      this.cellRenderer = cellRenderer;
      this.rowIndex = rowIndex;
      this.modelColumn = modelColumn;
      this.pointX = pointX;
      this.pointY = pointY;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * Copies only when exactly one row is selected. Each visible column's value is formatted as a
   * CSV cell, and the cells are joined with spaces.
   */
  private final class CopyHandler extends CopyTextAction.StringTransferHandler {
    @SuppressWarnings("ConstantConditions")
    @Override
    protected @Nullable String getTransferText() {
      final T object = getSelectedObject();
      if (object == null) return null;
      final StringBuilder sb = new StringBuilder();
      for (final ColumnDefinition<T> column : getVisibleColumns()) {
        StringUtils.append(sb, ExportUtils.formatCell(object, column, ExportFormat.CSV), ' ');
      }
      return sb.toString();
    }
  }

  /**
   * Uses secondary only when primary reports a tie.
   */
  private static final class CompositeComparator<T> implements Comparator<T> {
    private final @NotNull Comparator<? super T> primary;
    private final @NotNull Comparator<? super T> secondary;

    public CompositeComparator(final @NotNull Comparator<? super T> primary, final @NotNull Comparator<? super T> secondary) {
      if (primary == null) {
        throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
      }
      if (secondary == null) {
        throw new IllegalArgumentException(String.format("Parameter %d must not be null", 2));
      }
      this.primary = primary;
      this.secondary = secondary;
    }

    @Override
    public int compare(final T x, final T y) {
      final int result = primary.compare(x, y);
      return result != 0 ? result : secondary.compare(x, y);
    }
  }

  /**
   * Pairs an expanded-state restorer with a tree update. apply runs the restorer first and the
   * tree update second.
   */
  private static final class UpdateBatch<T> {
    private final @NotNull ExpandedStateRestorer<T> rowUpdate;
    private final @NotNull TreeUpdate<T> treeUpdate;

    public UpdateBatch(final @NotNull TreeTable<T> table, final boolean saveState) {
      if (table == null) {
        throw new IllegalArgumentException(String.format("Parameter %d must not be null", 1));
      }
      rowUpdate = new ExpandedStateRestorer<T>(table, saveState);
      treeUpdate = new TreeUpdate<T>(table);
    }
    public void apply() {
      rowUpdate.restoreView();
      treeUpdate.apply();
    }
  }
}
