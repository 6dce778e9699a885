/*
 * Key events from the table drive a search session whose state is searchText, which is null while
 * idle, plus the filter and expanded keys saved when the session opens. Typing a first character
 * or calling startSearch saves that state, and stopSearch restores the filter and clears it. Each
 * change of text goes through setSearchText, which may swap the tree model's filter for
 * narrowingFilter and then calls findMatch, which walks either the visible rows or the whole model
 * through findInModel and collectAll. matches renders each visible column's cell off screen and
 * reads back its text. The inner Dispatcher lets cells read the hover row and the current text
 * while they paint.
 */
package com.alvero.ak.table;

import com.alvero.ui.TextBuilder;
import com.alvero.ui.laf.theme.Theme;
import com.alvero.ui.layout.LayoutHost;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.tree.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The type-to-search of a tree table. Typing starts a search; the text is matched against what
 * the visible columns show of each row (or the text a cell offers as its searchAction), and the
 * first matching row from the selection on is selected. Up and Down go to the previous or next
 * match, Backspace edits, Escape, Enter or leaving the table end the search. FilterOptions tell
 * whether only loaded rows or the whole model are searched, and whether rows that do not match
 * are hidden meanwhile.
 */
public final class EventRouter<T> {
  /**
   * Bounds the recursion of collectAll and narrowingFilter: a node is only expanded into its
   * children while its depth is at most 32.
   */
  private static final int MAX_DEPTH = 32;

  private final @NotNull TreeTable<T> table;
  public final @NotNull Dispatcher dispatcher = new Dispatcher();
  /**
   * By default only loaded rows are searched and no rows are hidden; addEventListener replaces
   * these options.
   */
  private @NotNull FilterOptions options = new FilterOptions(ScopeMode.EXISTING, NarrowDownMode.DO_NOT_NARROW_DOWN);
  /**
   * Null means no search is running; an empty string means the search is open with no text typed
   * yet, and isSearching is then already true.
   */
  private @Nullable String searchText;
  /**
   * Saved once when a search opens, so that stopSearch and an emptied text can put the filter
   * back, and so narrowingFilter knows which rows were expanded. The expanded set holds model
   * keys, not nodes.
   */
  private @Nullable NodeFilter<T> filterBeforeSearch;
  private @Nullable HashSet<Object> expandedBeforeSearch;
  private final @NotNull JLabel searchLabel = new JLabel();

  EventRouter(final @NotNull TreeTable<T> table) {
    this.table = table;
    searchLabel.setOpaque(true);
    table.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(final FocusEvent e) {
        // A temporary focus loss keeps the search; only a permanent one ends it.
        if (!e.isTemporary()) stopSearch();
      }
    });
  }

  public void addEventListener(final @NotNull FilterOptions options) {
    this.options = options;
  }

  public @NotNull FilterOptions getOptions() {
    return options;
  }

  public boolean isSearching() {
    return searchText != null;
  }

  public @Nullable String getSearchText() {
    return searchText;
  }

  void processKeyEvent(final @NotNull KeyEvent e) {
    if (e.getID() == KeyEvent.KEY_TYPED) {
      final char c = e.getKeyChar();
      final boolean plain = (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK | InputEvent.META_DOWN_MASK)) == 0;
      // Without Ctrl, Alt or Meta, a printable character is appended. Whitespace cannot start a
      // search, but once searching it is appended, so "a b" can be typed.
      if (plain && c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c) && (isSearching() || !Character.isWhitespace(c))) {
        setSearchText((searchText != null ? searchText : "") + c, false);
        e.consume();
      } else if (isSearching()) {
        // While searching, other typed characters are consumed so they do not also act on the
        // table.
        e.consume();
      }
      return;
    }
    // Key presses only matter during a search; otherwise they pass on untouched.
    if (e.getID() != KeyEvent.KEY_PRESSED || !isSearching()) {
      return;
    }
    final String text = searchText != null ? searchText : "";
    switch (e.getKeyCode()) {
      case KeyEvent.VK_BACK_SPACE:
        // Backspace on an empty text keeps the search open rather than ending it.
        setSearchText(text.isEmpty() ? "" : text.substring(0, text.length() - 1), false);
        e.consume();
        break;
      case KeyEvent.VK_DOWN:
        // Down from selected row 4 starts looking at row 5. With no selection the row is -1, so
        // the search starts at row 0.
        findMatch(table.getSelectedRow() + 1, 1);
        e.consume();
        break;
      case KeyEvent.VK_UP:
        // With no selection Up starts at -2, which findMatch wraps: with 10 rows it looks at row 8
        // first.
        findMatch(table.getSelectedRow() - 1, -1);
        e.consume();
        break;
      case KeyEvent.VK_ESCAPE:
      case KeyEvent.VK_ENTER:
        stopSearch();
        e.consume();
        break;
      case KeyEvent.VK_SHIFT:
      case KeyEvent.VK_CONTROL:
      case KeyEvent.VK_ALT:
      case KeyEvent.VK_META:
        break;
      default:
        // A key that types a character goes on searching; any other key ends the search.
        if (e.getKeyChar() == KeyEvent.CHAR_UNDEFINED || Character.isISOControl(e.getKeyChar())) {
          stopSearch();
        }
        break;
    }
  }

  /**
   * Opens the search with the given text; an empty text shows the search field only.
   */
  public void startSearch(final @NotNull String text) {
    // A second call during a running search keeps the state saved by the first, so stopSearch
    // still restores the filter from before the search.
    if (!isSearching()) {
      filterBeforeSearch = table.getTreeModel().getFilter();
      expandedBeforeSearch = collectExpandedKeys();
    }
    // True tells setSearchText that the state has already been saved.
    setSearchText(text, true);
  }

  public void stopSearch() {
    if (!isSearching()) return;
    searchText = null;
    hideLabel();
    // Only NARROW_DOWN mode replaced the filter, so only it restores one; a saved null filter
    // becomes accept-all.
    if (options.narrowDown == NarrowDownMode.NARROW_DOWN) {
      table.applyUpdate(filterOrAll(filterBeforeSearch));
    }
    filterBeforeSearch = null;
    expandedBeforeSearch = null;
    table.repaint();
  }

  void removeNotify() {
    stopSearch();
  }

  private void setSearchText(final @NotNull String text, final boolean fromStart) {
    // Here the first typed character opens the search and saves the state.
    if (!isSearching() && !fromStart) {
      filterBeforeSearch = table.getTreeModel().getFilter();
      expandedBeforeSearch = collectExpandedKeys();
    }
    searchText = text;
    if (options.narrowDown == NarrowDownMode.NARROW_DOWN) {
      table.applyUpdate(text.isEmpty() ? filterOrAll(filterBeforeSearch) : narrowingFilter(text));
    }
    // The search starts at the selected row itself, so that row stays selected while it still
    // matches. An empty text counts as found, so the label keeps its normal color.
    final boolean found = text.isEmpty() || findMatch(Math.max(0, table.getSelectedRow()), 1);
    showLabel(text, found);
    table.repaint();
  }

  private static <T> @NotNull NodeFilter<T> filterOrAll(final @Nullable NodeFilter<T> filter) {
    return filter != null ? filter : element -> true;
  }

  /**
   * Selects the first matching row from the given row on in the given direction, wrapping
   * around. Searching the whole model loads and expands what it has to.
   */
  private boolean findMatch(final int fromRow, final int direction) {
    final String text = searchText;
    if (text == null || text.isEmpty()) return false;
    if (options.scope == ScopeMode.ALL) {
      final T selected = table.getSelectedObject();
      // After a typed change, fromRow equals the selected row and the selected element is kept if
      // it still matches. Up and Down pass a different row, so they always move on through
      // findInModel.
      final T match = fromRow == table.getSelectedRow() && selected != null && matches(selected, text)
                      ? selected : findInModel(text, direction);
      if (match == null) return false;
      // Expanding before selecting makes the element's row exist in the tree.
      table.expandObjects(match);
      table.selectObject(match);
      scrollToSelection();
      return true;
    }
    final int count = table.getRowCount();
    for (int i = 0; i < count; i++) {
      // Each row is tried once, wrapping: with 5 rows, fromRow 3 and direction 1 visit rows 3, 4,
      // 0, 1, 2.
      final int row = Math.floorMod(fromRow + i * direction, count);
      final T element = table.getRowObject(row);
      if (element != null && matches(element, text)) {
        table.selectRow(row);
        scrollToSelection();
        return true;
      }
    }
    return false;
  }

  /**
   * Walks the whole model in display order, starting after the selected element.
   */
  private @Nullable T findInModel(final @NotNull String text, final int direction) {
    final ArrayList<T> all = new ArrayList<>();
    collectAll(null, 0, all);
    if (all.isEmpty()) return null;
    final T selected = table.getSelectedObject();
    // When nothing is selected the index is -1, so with direction 1 the walk starts at index 0.
    // The selected element itself is checked last, at i equal to the size.
    final int start = selected != null ? all.indexOf(selected) : -1;
    for (int i = 1; i <= all.size(); i++) {
      final T element = all.get(Math.floorMod(start + i * direction, all.size()));
      if (matches(element, text)) return element;
    }
    return null;
  }

  /**
   * Pre-order walk, each node followed by its subtree, which matches the order in which rows are
   * shown.
   */
  private void collectAll(final @Nullable T parent, final int depth, final @NotNull ArrayList<T> result) {
    if (depth > MAX_DEPTH) return;
    for (final T child : table.getTreeModel().getChildren(parent)) {
      result.add(child);
      collectAll(child, depth + 1, result);
    }
  }

  private void scrollToSelection() {
    final int row = table.getSelectedRow();
    if (row >= 0) table.scrollRectToVisible(table.getCellRect(row, 0, true));
  }

  /**
   * Keeps the rows that match, and the rows above them; below an unexpanded row only the whole
   * model search looks.
   */
  private @NotNull NodeFilter<T> narrowingFilter(final @NotNull String text) {
    final NodeFilter<T> base = filterBeforeSearch;
    final HashSet<Object> expanded = expandedBeforeSearch;
    return new NodeFilter<T>() {
      @Override
      public boolean accept(final @NotNull T element) {
        // A row must also pass the filter from before the search, so narrowing never shows a row
        // that filter had hidden.
        return (base == null || base.accept(element)) && keep(element, 0);
      }

      private boolean keep(final @NotNull T element, final int depth) {
        if (matches(element, text)) return true;
        final TreeModel2<T> model = table.getTreeModel();
        // In EXISTING scope the walk only goes below rows whose key was expanded when the search
        // opened; the scope is read each time the filter runs.
        if (depth > MAX_DEPTH || options.scope != ScopeMode.ALL && (expanded == null || !expanded.contains(model.getKey(element)))) {
          return false;
        }
        for (final T child : model.getChildren(element)) {
          if (keep(child, depth + 1)) return true;
        }
        return false;
      }
    };
  }

  private @NotNull HashSet<Object> collectExpandedKeys() {
    final HashSet<Object> keys = new HashSet<>();
    final TreeModel2<T> model = table.getTreeModel();
    // Every node on each path getExpandedLeafPaths returns is added, so ancestors of expanded rows
    // count as expanded too.
    for (final TreePath path : table.getExpandedLeafPaths()) {
      for (final Object node : path.getPath()) {
        final T element = model.toElement(node);
        if (element != null) keys.add(model.getKey(element));
      }
    }
    return keys;
  }

  /**
   * True when the text occurs, ignoring case, in what a visible column shows for the element.
   */
  boolean matches(final @NotNull T element, final @NotNull String text) {
    // Both sides are lowercased with Locale.ROOT, so the match does not depend on the default
    // locale.
    final String pattern = text.toLowerCase(Locale.ROOT);
    for (final ColumnDefinition<T> column : table.getVisibleColumns()) {
      final CellContext<T> context = new CellContext<>();
      // A fresh context per column, with row -1 and no dispatcher, leaves linkable false, so hover
      // state cannot change the collected text.
      context.set(element, false, -1, null);
      context.searchable = true;
      final CellEditorFactory<? super T> factory = column.valueGetter;
      factory.collect(context);
      final String shown;
      // Text comes from the offered searchAction first, then from a TextBuilder factory, then from
      // an EmptyCell's text builder; any other factory adds nothing.
      if (context.searchAction != null) {
        shown = context.searchAction.getText();
      } else if (factory instanceof TextBuilder) {
        shown = ((TextBuilder)factory).getText();
      } else if (factory instanceof EmptyCell) {
        shown = ((EmptyCell<?>)factory).textBuilder.getText();
      } else {
        shown = null;
      }
      if (shown != null && shown.toLowerCase(Locale.ROOT).contains(pattern)) return true;
    }
    return false;
  }

  private void showLabel(final @NotNull String text, final boolean found) {
    // The search itself still runs while the table is off screen; only the label is skipped.
    if (!table.isShowing()) return;
    searchLabel.setText("Search: " + text);
    searchLabel.setForeground(found ? Theme.palette.textColor : Theme.ERROR_COLOR);
    searchLabel.setBackground(Theme.balloon.background);
    searchLabel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(Theme.BORDER_COLOR),
                                                             BorderFactory.createEmptyBorder(2, 6, 2, 6)));
    final LayoutHost host = LayoutHost.of(table);
    // The label is added to the host once; later calls only move and recolor it.
    if (searchLabel.getParent() != host) host.addOverlay(searchLabel);
    final Rectangle visible = table.getVisibleRect();
    final Point at = host.convertPoint(table, visible.x, visible.y);
    final Dimension size = searchLabel.getPreferredSize();
    // The label sits just above the visible top-left corner, clamped to the host's top edge: a
    // visible top at y 10 and a 20 pixel label give y 0.
    searchLabel.setBounds(at.x, Math.max(0, at.y - size.height), size.width, size.height);
    searchLabel.setVisible(true);
    host.repaint();
  }

  private void hideLabel() {
    // The label is removed from its parent rather than hidden, and showLabel adds it again on the
    // next search.
    if (searchLabel.getParent() != null) {
      final java.awt.Container parent = searchLabel.getParent();
      parent.remove(searchLabel);
      parent.repaint();
    }
  }

  /**
   * What the table's cells may ask about the table while they are rendered.
   */
  public final class Dispatcher {
    /**
     * CellContext.set uses this to mark the row under the pointer as linkable.
     */
    public boolean isHoverRow(final int row) {
      return table.getHoverRow() == row;
    }

    public @Nullable String getSearchText() {
      return searchText;
    }
  }
}
