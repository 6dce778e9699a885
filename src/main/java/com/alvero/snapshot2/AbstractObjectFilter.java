/*
 * Base of the snapshot row filters: a subclass decides per row in matches, and this class widens
 * that decision into a cached selection and derived indexes. computeSelection runs once until
 * computed is cleared. For every matching row of a child table it collects the rows reached by
 * HierarchyTree.walkForeignKeys, then counts per table the rows that match or were collected.
 * contains, getReferenceCount and computeIndices all rely on that selection, and computeIndices
 * also caches the contained rows in database order plus per-table index lists. A subclass that
 * changes its criteria must reset computed, cachedIndices and indicesByTable together.
 */
package com.alvero.snapshot2;

import com.alvero.collections.primitive.IdentityMap;
import com.alvero.collections.primitive.IndexMap;
import com.alvero.collections.primitive.IntList;
import com.alvero.collections.primitive.IntSet;
import com.alvero.util.Assertions;
import com.alvero.util.ObjectUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractObjectFilter {
  @NotNull
  protected final SnapshotDatabase myDb;
  /**
   * Rows collected from foreign-key walks; cleared and rebuilt on each run of computeSelection.
   */
  private final IntSet selection = new IntSet();
  private final IdentityMap<EventTable> referenceCounts = new IdentityMap<>();
  protected boolean computed;
  private ColumnAggregates cursor;
  @Nullable
  protected int[] cachedIndices;

  /**
   * Per-table lists of contained row indices, in the slot given by EventTable.myIndex, so a table
   * index of 128 or more would overflow the array; filled only by computeIndices.
   */
  @NotNull
  protected final IntList[] indicesByTable = new IntList[128];

  protected AbstractObjectFilter(@NotNull SnapshotDatabase db) {
    this.myDb = db;
  }

  /**
   * A row is contained when it matches directly or was reached from a matching child row; the
   * selection is built first so that the second test sees complete data.
   */
  final boolean contains(int index) {
    computeSelection();
    if (matches(index)) return true;
    return selection.contains(index);
  }

  protected abstract boolean matches(int i);

  /**
   * Before filling, every per-table slot must be empty; a slot left from an earlier fill while
   * cachedIndices is null trips Assertions.fail.
   */
  private int[] computeIndices() {
    if (cachedIndices == null) {
      for (IntList indexList : indicesByTable) {
        if (indexList != null) {
          Assertions.fail();
        }
      }

      final IndexMap rowIndex = myDb.rowIndex;
      IntList actualIndices = new IntList();
      // Walking sortedRows keeps database order, so cachedIndices lists the contained rows in the
      // same order as the unfiltered result of getIndices.
      for (int row : myDb.sortedRows) {
        if (contains(row)) {
          actualIndices.add(row);
          int indexIfTopLevel = rowIndex.get(row);
          EventTable table = myDb.getTableOrFail(indexIfTopLevel);
          int tableIndex = table.myIndex;
          IntList indexList = indicesByTable[tableIndex];
          if (indexList == null) {
            indexList = new IntList();
            indicesByTable[tableIndex] = indexList;
          }
          indexList.add(indexIfTopLevel);
        }
      }

      cachedIndices = actualIndices.toArray();
    }
    return cachedIndices;
  }

  @NotNull
  IntList indicesOf(@NotNull EventTable table) {
    computeIndices();

    // A table with no contained rows yields the shared IntList.EMPTY instead of null.
    return ObjectUtil.orDefault(indicesByTable[table.myIndex], IntList.EMPTY);
  }

  /**
   * A null filter means no filtering: all of the database's sorted rows are returned.
   */
  public static int[] getIndices(@NotNull SnapshotDatabase db, @Nullable AbstractObjectFilter filter) {
    return filter != null ? filter.computeIndices() : db.sortedRows;
  }

  public static boolean hasAnyReferenceIn(@NotNull EventTable table, @Nullable AbstractObjectFilter filter) {
    if (filter == null) {
      return true;
    }

    // Stops at the first contained row; a table with no rows yields false.
    RowIterator sequence = table.myDb.getRowSequence(table);
    while (sequence.hasNext()) {
      int address = sequence.nextRow();
      if (filter.contains(address)) {
        return true;
      }
    }
    return false;
  }

  private void computeSelection() {
    if (computed) {
      return;
    }

    selection.clear();
    for (EventTable table : myDb.getTables()) {
      // Top-level tables start no foreign-key walk; their rows can still match directly in the
      // counting pass below.
      if (table.getParent() == null) {
        continue;
      }

      RowIterator sequence = myDb.getRowSequence(table);
      while (sequence.hasNext()) {
        int address = sequence.nextRow();
        if (!matches(address)) {
          continue;
        }

        int index = myDb.rowIndex.get(address);
        HierarchyTree.walkForeignKeys(myDb, table, index, selection);
      }
    }

    referenceCounts.clear();
    for (EventTable table : myDb.getTables()) {
      RowIterator sequence = myDb.getRowSequence(table);
      while (sequence.hasNext()) {
        int address = sequence.nextRow();
        if (matches(address) || selection.contains(address)) {
          referenceCounts.add(table, 1);
        }
      }
    }

    computed = true;
  }

  public final int getReferenceCount(@NotNull EventTable table) {
    computeSelection();
    return referenceCounts.get(table);
  }

  /**
   * One ColumnAggregates per filter, created on first use and kept afterwards.
   */
  final ColumnAggregates getCursor() {
    if (cursor == null) {
      cursor = new ColumnAggregates(myDb, this);
    }
    return cursor;
  }

  /**
   * Both bounds are inclusive: for the range 10..20, times 10 and 20 match but 21 does not.
   */
  protected static boolean inRange(long rangeStart, long rangeEnd, long time) {
    return time >= rangeStart && time <= rangeEnd;
  }

  public abstract ThreadFilter toRanges();
}
