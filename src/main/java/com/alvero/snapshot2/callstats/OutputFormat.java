package com.alvero.snapshot2.callstats;

import com.alvero.snapshot2.EventTable;
import com.alvero.ui.Icons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * How an event group is shown in a call tree: the icon and full name of its event table.
 */
public final class OutputFormat {
  @NotNull
  private final EventTable table;

  public OutputFormat(@NotNull EventTable table) {
    this.table = table;
  }

  @NotNull
  public Icon getIcon(@NotNull Icons icons) {
    return table.getIcon(icons);
  }

  @NotNull
  public String getText() {
    return table.getFullName();
  }
}
