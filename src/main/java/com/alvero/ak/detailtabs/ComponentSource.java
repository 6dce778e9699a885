/*
 * Supplies the upper component and its tree table to a details pane. getWrappedComponent passes
 * the component and the implementing class to usage-statistics registration and returns the
 * result.
 */
package com.alvero.ak.detailtabs;

import com.alvero.statistics.UsageStatistics;
import com.alvero.ak.table.TreeTable;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface ComponentSource<T> {
  @NotNull JComponent getComponent();

  @NotNull
  default JComponent getWrappedComponent() {
    return UsageStatistics.registerComponentClass(getComponent(), getClass());
  }

  @NotNull
  TreeTable<T> getTreeTable();
}
