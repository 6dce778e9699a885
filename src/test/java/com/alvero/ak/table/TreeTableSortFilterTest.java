package com.alvero.ak.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Builds small two-level trees of Item in a TreeTable through ItemModel, then drives sorting,
 * expansion, collapse, filtering and search, reading the visible rows back as names. Every test
 * body runs inside SwingUtilities.invokeAndWait, so the table calls happen on the Swing event
 * thread. An assertion that fails there comes back to JUnit wrapped in an
 * InvocationTargetException from invokeAndWait.
 */
class TreeTableSortFilterTest {
  /**
   * Tree node: the name is what the Name column shows and sorts by, and the size is what the Size
   * column sorts by. Children come from the varargs, so a leaf has an empty array.
   */
  private static final class Item {
    final String name;
    final int size;
    final Item[] children;

    Item(String name, int size, Item... children) {
      this.name = name;
      this.size = size;
      this.children = children;
    }
  }

  private static final class ItemModel extends AbstractTreeModel<Item> {
    private final Item[] roots;

    ItemModel(Item... roots) {
      // The constructor gets an empty array, and the rows the tests see come from the roots that
      // getElements returns.
      super(new Item[0]);
      this.roots = roots;
      addColumn(new ColumnDefinition<>("Name", Comparator.comparing((Item i) -> i.name), context -> {
        // For a searchable cell the renderer also attaches a full-text search action built from
        // the name, which is what lets startSearch in the last test match b1.
        if (context.searchable) context.searchAction = FullTextSearchAction.fromText(context.value.name);
        return new JLabel(context.value.name);
      }));
      // Size is added as the sorted column, with ColumnType.VALUE. The first test relies on it
      // being the initial sort, in descending order.
      addSortedColumn(new ColumnDefinition<>("Size", Comparator.comparingInt((Item i) -> i.size),
                                             context -> new JLabel(String.valueOf(context.value.size)), "Size", ColumnType.VALUE));
    }

    @Override
    protected Item[] getElements() {
      return roots;
    }

    @Override
    protected Item[] childrenOf(Item parent) {
      return parent.children;
    }
  }

  /**
   * Returns the names of the visible rows, top to bottom. Collapsed children and filtered-out rows
   * are left out.
   */
  private static List<String> rows(TreeTable<Item> table) {
    List<String> names = new ArrayList<>();
    for (int row = 0; row < table.getRowCount(); row++) {
      names.add(table.getRowObject(row).name);
    }
    return names;
  }

  private static TreeTable<Item> table() {
    // Sizes are a=10, b=20 and c=5 at the root, and b2=2, b1=30 under b. Sorting by size in
    // descending order puts b first among the roots and b1 before b2 inside b.
    Item b = new Item("b", 20, new Item("b2", 2), new Item("b1", 30));
    return new TreeTableBuilder<Item>().withProvider(new ItemModel(new Item("a", 10), b, new Item("c", 5))).withName("empty").build();
  }

  @Test
  void sortsByTheChosenColumnAndKeepsChildrenUnderTheirParent() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      TreeTable<Item> table = table();
      // Size is the sort column, a value column, so it starts descending.
      assertEquals(List.of("b", "a", "c"), rows(table));
      // After the initial sort row 0 is b, so this expands b and its children appear directly
      // below it.
      table.expandObject(table.getRowObject(0));
      assertEquals(List.of("b", "b1", "b2", "a", "c"), rows(table));

      // Column 0 is Name. Ascending order gives a, b, c at the root and b1, b2 inside b, and the
      // children stay directly under b.
      table.setColumnSort(0, SortOrder.ASC);
      assertEquals(List.of("a", "b", "b1", "b2", "c"), rows(table));
      // Descending order reverses both levels: c, b, a at the root and b2, b1 inside b.
      table.setColumnSort(0, SortOrder.DESC);
      assertEquals(List.of("c", "b", "b2", "b1", "a"), rows(table));
    });
  }

  @Test
  void sortKeepsEveryRowOfAMultiRowSelection() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      TreeTable<Item> table = table();
      table.setMultiSelection(true);
      // Rows 0 and 1 are b and a in the initial order by size.
      table.setRowSelectionInterval(0, 1);
      assertEquals(List.of("b", "a", "c"), rows(table));

      table.setColumnSort(0, SortOrder.ASC);
      // b and a were selected; after the sort they are the first two rows, and both stay selected.
      assertEquals(List.of("a", "b", "c"), rows(table));
      assertArrayEquals(new int[]{0, 1}, table.getSelectedRows());
    });
  }

  @Test
  void collapseAllAlsoClosesTheParentsOfExpandedRows() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      Item q = new Item("q", 2, new Item("r", 1));
      // p (size 3) holds q (size 2), which holds r (size 1), and s (size 1) is a second root.
      TreeTable<Item> table = new TreeTableBuilder<Item>().withProvider(new ItemModel(new Item("p", 3, q), new Item("s", 1))).withName("empty").build();
      table.expandObject(table.getRowObject(0));
      // Once p is open, row 1 is q, so both levels end up expanded.
      table.expandObject(table.getRowObject(1));
      assertEquals(List.of("p", "q", "r", "s"), rows(table));

      // q is still expanded inside p, yet after collapseAll only the roots p and s are visible.
      table.collapseAll();
      assertEquals(List.of("p", "s"), rows(table));
    });
  }

  @Test
  void filterHidesRowsAndKeepsExpansionAndSelection() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      TreeTable<Item> table = table();
      table.expandObject(table.getRowObject(0));
      // With b expanded, row 1 is b1, its largest child.
      table.selectRow(1);
      assertEquals("b1", table.getSelectedObject().name);

      // Keeps only items of size 10 or more. c (5) and b2 (2) are hidden, while b (20) stays, so
      // b1 (30) is still shown under it and stays selected.
      table.applyUpdate(item -> item.size >= 10);
      assertEquals(List.of("b", "b1", "a"), rows(table));
      assertEquals("b1", table.getSelectedObject().name);

      // An accept-all filter brings every row back. b is still expanded, so its children reappear
      // in their sorted places.
      table.applyUpdate(item -> true);
      assertEquals(List.of("b", "b1", "b2", "a", "c"), rows(table));
      assertTrue(table.isObjectExpanded(table.getRowObject(0)));
    });
  }

  @Test
  void searchSelectsAMatchAndNarrowsTheRowsUntilItEnds() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      TreeTable<Item> table = table();
      table.expandObject(table.getRowObject(0));
      // With EXISTING_NARROWED registered, the search below leaves only the match b1 and its
      // parent b visible, instead of all rows.
      table.addEventListener(FilterOptions.EXISTING_NARROWED);

      table.getEventRouter().startSearch("b1");
      assertEquals(List.of("b", "b1"), rows(table));
      assertEquals("b1", table.getSelectedObject().name);

      // Ending the search restores every row and keeps the match selected.
      table.getEventRouter().stopSearch();
      assertEquals(List.of("b", "b1", "b2", "a", "c"), rows(table));
      assertEquals("b1", table.getSelectedObject().name);
    });
  }
}
