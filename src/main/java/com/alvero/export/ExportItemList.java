/*
 * Holds the tree tables chosen for export in insertion order; getItems hands out the live list,
 * not a copy.
 */
package com.alvero.export;

import com.alvero.ak.table.TreeTable;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public class ExportItemList {
  private final ArrayList<TreeTable<?>> items = new ArrayList();

  public void add(@NotNull TreeTable<?> table) {
    this.items.add(table);
  }

  @NotNull
  public ArrayList<TreeTable<?>> getItems() {
    return this.items;
  }
}
