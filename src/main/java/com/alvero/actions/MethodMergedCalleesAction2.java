/*
 * Concrete merged-callees toolbar action: MergedCalleesActionBase gates it by mode and opens the
 * tab, and this class adds label, description, shortcut and selection checks.
 */
package com.alvero.actions;

import com.alvero.ak.context.DataAccessors;
import com.alvero.ak.context.DataContext;

import org.jetbrains.annotations.NotNull;

public final class MethodMergedCalleesAction2 extends MergedCalleesActionBase {
  public MethodMergedCalleesAction2() {
    setText2("Method Merged Callees{C}");
    setDescription("View merged callees of the selected method in a new tab (available when snapshot has recorded allocations)");
    setAcceleratorText("control M");
  }

  @Override
  public void enableForSelection(@NotNull DataContext dataContext) {
    // Enabled only with no selected record, a snapshot present, and a leaf method to root the
    // callee tree.
    setEnabled(DataAccessors.findSelectedRecord(dataContext) == null && DataAccessors.findSnapshot(dataContext) != null && DataAccessors.findLeafValue(dataContext) != null);
  }
}
